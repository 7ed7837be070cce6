// Stand-in for Anki with its AnkiConnect add-on: a small working replacement server, not Anki.
//
// Serves a collection read from a JSON file (nothing is written back) over AnkiConnect's protocol:
// POST {"action", "version", "params"} -> {"result", "error"}, for just the actions the mod sends.
//
// Its scheduler: Again keeps or puts the card in learning, due in a minute; Hard puts it in
// learning, due in ten minutes; Good and Easy make it a review card due in one and four days, or,
// when it already is a review card, in two and four times its interval.
//
// Usage: AnkiConnectStandIn COLLECTION.json [--port N] [--review DECK]
// The media folder is media/ beside the collection file. --review opens Anki's reviewer on DECK.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

public final class AnkiConnectStandIn {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final int NEW = 0;
    private static final int LEARNING = 1;
    private static final int REVIEW = 2;
    private static final int SUSPENDED = -1;
    private static final int BURIED = -3;
    private static final long MINUTE = 60;
    private static final long DAY = 86_400;

    private final List<String> decks = new ArrayList<>();
    private final TreeMap<Long, Card> cards = new TreeMap<>();
    private final Path mediaDir;
    private final Deque<Snapshot> undo = new ArrayDeque<>();
    private final String reviewDeck;
    private Long reviewerCard;
    private boolean answerShown;
    private HttpServer server;

    private static final class Card {
        long id;
        String deck;
        String question;
        String answer;
        Map<String, String> fields;
        int queue;
        int interval;
        long due;
        int flags;

        Card copy() {
            Card c = new Card();
            c.id = id;
            c.deck = deck;
            c.question = question;
            c.answer = answer;
            c.fields = fields;
            c.queue = queue;
            c.interval = interval;
            c.due = due;
            c.flags = flags;
            return c;
        }
    }

    private record Snapshot(Map<Long, Card> cards, Long reviewerCard, boolean answerShown) {}

    public AnkiConnectStandIn(Path collection, String reviewDeck) throws IOException {
        this.mediaDir = collection.toAbsolutePath().getParent().resolve("media");
        this.reviewDeck = reviewDeck;
        JsonObject json = GSON.fromJson(Files.readString(collection), JsonObject.class);
        json.getAsJsonArray("decks").forEach(d -> decks.add(d.getAsString()));
        long now = now();
        for (JsonElement e : json.getAsJsonArray("cards")) {
            JsonObject o = e.getAsJsonObject();
            Card c = new Card();
            c.id = o.get("id").getAsLong();
            c.deck = o.get("deck").getAsString();
            c.question = o.get("question").getAsString();
            c.answer = o.get("answer").getAsString();
            c.fields = new LinkedHashMap<>();
            if (o.has("fields")) {
                o.getAsJsonObject("fields").entrySet().forEach(f -> c.fields.put(f.getKey(), f.getValue().getAsString()));
            }
            c.queue = o.has("queue") ? o.get("queue").getAsInt() : NEW;
            c.interval = o.has("interval") ? o.get("interval").getAsInt() : 0;
            // Every card's due is kept in epoch seconds, and cardsInfo reports it that way. In
            // Anki, due is a position for new cards and a day number for review cards, and it is
            // in seconds only for learning cards.
            c.due = now + (o.has("dueInMinutes") ? o.get("dueInMinutes").getAsLong() * MINUTE : 0);
            c.flags = o.has("flags") ? o.get("flags").getAsInt() : 0;
            cards.put(c.id, c);
        }
    }

    /** Listens on 127.0.0.1 at port (0 takes a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8765;
        String review = null;
        Path collection = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--review" -> review = args[++i];
                default -> collection = Path.of(args[i]);
            }
        }
        if (collection == null) {
            System.err.println("usage: AnkiConnectStandIn COLLECTION.json [--port N] [--review DECK]");
            System.exit(2);
        }
        int bound = new AnkiConnectStandIn(collection, review).start(port);
        System.out.println("AnkiConnect stand-in listening on http://127.0.0.1:" + bound
                + (review != null ? ", reviewer open on " + review : ""));
    }

    private void exchange(HttpExchange ex) throws IOException {
        JsonObject reply = new JsonObject();
        String action = "?";
        JsonObject params = new JsonObject();
        try {
            JsonObject req = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            // The request's version and any API key are ignored, so every reply carries both
            // result and error; AnkiConnect sends the bare result when version is 4 or lower, and
            // it checks the key when one is set.
            action = req.has("action") ? req.get("action").getAsString() : "?";
            if (req.has("params") && req.get("params").isJsonObject()) params = req.getAsJsonObject("params");
            reply.add("result", handle(action, params));
            reply.add("error", JsonNull.INSTANCE);
        } catch (RuntimeException e) {
            reply.add("result", JsonNull.INSTANCE);
            reply.addProperty("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        String shown = reply.get("error").isJsonNull() ? "-> " + reply.get("result") : "-> error: " + reply.get("error").getAsString();
        System.out.println("[anki] " + action + " " + params + " " + (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown));
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonElement handle(String action, JsonObject p) {
        return switch (action) {
            case "deckNames" -> GSON.toJsonTree(decks);
            case "findCards" -> {
                Predicate<Card> query = new QueryParser(text(p, "query"), now()).parse();
                JsonArray ids = new JsonArray();
                cards.values().stream().filter(query).forEach(c -> ids.add(c.id));
                yield ids;
            }
            case "cardsInfo" -> {
                JsonArray out = new JsonArray();
                for (JsonElement id : array(p, "cards")) {
                    Card c = cards.get(id.getAsLong());
                    out.add(c == null ? new JsonObject() : info(c));
                }
                yield out;
            }
            case "answerCards" -> {
                JsonArray answers = array(p, "answers");
                remember();
                JsonArray out = new JsonArray();
                for (JsonElement a : answers) {
                    JsonObject o = a.getAsJsonObject();
                    Card c = cards.get(o.get("cardId").getAsLong());
                    int ease = o.get("ease").getAsInt();
                    out.add(c != null && ease >= 1 && ease <= 4 && schedule(c, ease));
                }
                yield out;
            }
            case "suspend" -> setQueue(array(p, "cards"), SUSPENDED);
            case "buryCards" -> setQueue(array(p, "cards"), BURIED);
            case "setFlag" -> {
                JsonArray ids = array(p, "cards");
                int flag = (int) number(p, "flag");
                if (flag < 0 || flag > 7) throw new IllegalArgumentException("flag must be 0..7");
                remember();
                boolean all = true;
                for (JsonElement id : ids) {
                    Card c = cards.get(id.getAsLong());
                    if (c == null) all = false;
                    else c.flags = flag;
                }
                yield new JsonPrimitive(all);
            }
            case "setSpecificValueOfCard" -> {
                Card c = cards.get(number(p, "card"));
                if (c == null) throw new IllegalArgumentException("card was not found: " + p.get("card"));
                JsonArray keys = array(p, "keys");
                JsonArray values = array(p, "newValues");
                if (keys.size() != values.size()) throw new IllegalArgumentException("keys and newValues differ in length");
                remember();
                JsonArray out = new JsonArray();
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i).getAsString();
                    int value = Integer.parseInt(values.get(i).getAsString());
                    switch (key) {
                        case "queue" -> c.queue = value;
                        case "flags" -> c.flags = value;
                        default -> {
                            out.add(false);
                            continue;
                        }
                    }
                    out.add(true);
                }
                yield out;
            }
            case "guiCurrentCard" -> {
                Card c = reviewerCard();
                if (c == null) yield JsonNull.INSTANCE;
                JsonObject o = info(c);
                o.add("buttons", GSON.toJsonTree(List.of(1, 2, 3, 4)));
                JsonArray next = new JsonArray();
                for (int ease = 1; ease <= 4; ease++) next.add(label(c.copy(), ease));
                o.add("nextReviews", next);
                yield o;
            }
            case "guiShowAnswer" -> {
                if (reviewerCard() == null) yield new JsonPrimitive(false);
                answerShown = true;
                yield new JsonPrimitive(true);
            }
            case "guiAnswerCard" -> {
                int ease = (int) number(p, "ease");
                Card c = reviewerCard();
                if (c == null || !answerShown || ease < 1 || ease > 4) yield new JsonPrimitive(false);
                remember();
                schedule(c, ease);
                reviewerCard = null;
                answerShown = false;
                reviewerCard();
                yield new JsonPrimitive(true);
            }
            case "guiUndo" -> {
                Snapshot s = undo.poll();
                if (s == null) yield new JsonPrimitive(false);
                cards.clear();
                cards.putAll(s.cards());
                reviewerCard = s.reviewerCard();
                answerShown = s.answerShown();
                yield new JsonPrimitive(true);
            }
            case "retrieveMediaFile" -> {
                String name = text(p, "filename");
                Path file = mediaDir.resolve(name).normalize();
                if (!file.startsWith(mediaDir) || !Files.isRegularFile(file)) yield new JsonPrimitive(false);
                try {
                    yield new JsonPrimitive(Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + name, e);
                }
            }
            default -> throw new IllegalArgumentException("unsupported action");
        };
    }

    private JsonElement setQueue(JsonArray ids, int queue) {
        remember();
        boolean changed = false;
        for (JsonElement id : ids) {
            Card c = cards.get(id.getAsLong());
            if (c != null && c.queue != queue) {
                c.queue = queue;
                changed = true;
            }
        }
        return new JsonPrimitive(changed);
    }

    /** Keeps the state before a change, for guiUndo. */
    private void remember() {
        Map<Long, Card> copy = new TreeMap<>();
        cards.forEach((id, c) -> copy.put(id, c.copy()));
        undo.push(new Snapshot(copy, reviewerCard, answerShown));
    }

    /** Applies an answer; returns false for a suspended or buried card. */
    private boolean schedule(Card c, int ease) {
        if (c.queue < 0) return false;
        long now = now();
        switch (ease) {
            case 1 -> {
                c.queue = LEARNING;
                c.due = now + MINUTE;
            }
            case 2 -> {
                c.queue = LEARNING;
                c.due = now + 10 * MINUTE;
            }
            default -> {
                boolean review = c.queue == REVIEW;
                c.interval = ease == 3 ? (review ? c.interval * 2 : 1) : (review ? c.interval * 4 : 4);
                c.queue = REVIEW;
                // A review card here becomes due at an exact second. Anki counts review due dates
                // in whole days, starting from its daily rollover hour.
                c.due = now + c.interval * DAY;
            }
        }
        return true;
    }

    private String label(Card c, int ease) {
        schedule(c, ease);
        long seconds = c.due - now();
        return seconds < DAY ? "<" + Math.max(1, seconds / MINUTE) + "m" : seconds / DAY + "d";
    }

    /** The reviewer's card: the one shown, else the first card due in the review deck. */
    private Card reviewerCard() {
        if (reviewDeck == null) return null;
        Predicate<Card> due = QueryParser.studyable(reviewDeck, now());
        Card shown = reviewerCard == null ? null : cards.get(reviewerCard);
        if (shown == null || !due.test(shown)) {
            // Picks the due or new card with the lowest id. Anki's scheduler instead orders
            // learning, review and new cards by its own queue rules and deck options.
            shown = cards.values().stream().filter(due).findFirst().orElse(null);
            reviewerCard = shown == null ? null : shown.id;
            answerShown = false;
        }
        return shown;
    }

    private static JsonObject info(Card c) {
        JsonObject o = new JsonObject();
        o.addProperty("cardId", c.id);
        o.addProperty("deckName", c.deck);
        o.addProperty("question", c.question);
        o.addProperty("answer", c.answer);
        JsonObject fields = new JsonObject();
        int order = 0;
        for (Map.Entry<String, String> f : c.fields.entrySet()) {
            JsonObject field = new JsonObject();
            field.addProperty("value", f.getValue());
            field.addProperty("order", order++);
            fields.add(f.getKey(), field);
        }
        o.add("fields", fields);
        o.addProperty("queue", c.queue);
        o.addProperty("interval", c.interval);
        o.addProperty("due", c.due);
        o.addProperty("flags", c.flags);
        return o;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonElement param(JsonObject p, String name) {
        JsonElement e = p.get(name);
        if (e == null || e.isJsonNull()) throw new IllegalArgumentException("missing parameter: " + name);
        return e;
    }

    private static String text(JsonObject p, String name) {
        JsonElement e = param(p, name);
        if (!e.isJsonPrimitive()) throw new IllegalArgumentException(name + " must be a string");
        return e.getAsString();
    }

    private static long number(JsonObject p, String name) {
        try {
            return param(p, name).getAsLong();
        } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException e) {
            throw new IllegalArgumentException(name + " must be a number");
        }
    }

    private static JsonArray array(JsonObject p, String name) {
        JsonElement e = param(p, name);
        if (!e.isJsonArray()) throw new IllegalArgumentException(name + " must be a list");
        return e.getAsJsonArray();
    }

    /**
     * Anki's search language, as far as the mod uses it: terms side by side (AND), OR, a leading
     * - (NOT), parentheses, deck:"name" (subdecks name::child count as in it), is:new, is:learn,
     * is:due, is:suspended and is:buried.
     */
    private static final class QueryParser {
        private final String s;
        private final long now;
        private int i;

        QueryParser(String s, long now) {
            this.s = s;
            this.now = now;
        }

        static Predicate<Card> studyable(String deck, long now) {
            return inDeck(deck).and(c -> c.queue >= 0).and(c -> c.queue == NEW || c.due <= now);
        }

        Predicate<Card> parse() {
            Predicate<Card> p = or();
            skipSpaces();
            if (i < s.length()) throw error();
            return p;
        }

        private Predicate<Card> or() {
            Predicate<Card> p = and();
            while (keyword("OR")) p = p.or(and());
            return p;
        }

        private Predicate<Card> and() {
            Predicate<Card> p = unary();
            while (true) {
                skipSpaces();
                if (i >= s.length() || s.charAt(i) == ')' || peekKeyword("OR")) return p;
                p = p.and(unary());
            }
        }

        private Predicate<Card> unary() {
            skipSpaces();
            if (i >= s.length()) throw error();
            if (s.charAt(i) == '-') {
                i++;
                return unary().negate();
            }
            if (s.charAt(i) == '(') {
                i++;
                Predicate<Card> p = or();
                skipSpaces();
                if (i >= s.length() || s.charAt(i) != ')') throw error();
                i++;
                return p;
            }
            return term();
        }

        private Predicate<Card> term() {
            // A word without a colon is an invalid search here. Anki searches the note text for
            // such a word.
            int colon = s.indexOf(':', i);
            if (colon < 0) throw error();
            String key = s.substring(i, colon).toLowerCase(Locale.ROOT);
            i = colon + 1;
            String value = value();
            if (key.equals("deck")) return inDeck(value);
            if (!key.equals("is")) throw error();
            return switch (value.toLowerCase(Locale.ROOT)) {
                case "new" -> c -> c.queue == NEW;
                case "learn" -> c -> c.queue == LEARNING;
                case "due" -> c -> (c.queue == LEARNING || c.queue == REVIEW) && c.due <= now;
                case "suspended" -> c -> c.queue == SUSPENDED;
                case "buried" -> c -> c.queue == -2 || c.queue == BURIED;
                default -> throw error();
            };
        }

        private String value() {
            StringBuilder out = new StringBuilder();
            if (i < s.length() && s.charAt(i) == '"') {
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
                    out.append(s.charAt(i++));
                }
                if (i >= s.length()) throw error();
                i++;
            } else {
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != ')') out.append(s.charAt(i++));
            }
            if (out.isEmpty()) throw error();
            return out.toString();
        }

        /**
         * The name is matched literally, so a * is not a wildcard here, as it is in Anki's deck:
         * search.
         */
        private static Predicate<Card> inDeck(String deck) {
            String name = deck.toLowerCase(Locale.ROOT);
            return c -> {
                String d = c.deck.toLowerCase(Locale.ROOT);
                return d.equals(name) || d.startsWith(name + "::");
            };
        }

        private boolean peekKeyword(String word) {
            return s.startsWith(word, i) && (i + word.length() == s.length() || Character.isWhitespace(s.charAt(i + word.length())));
        }

        private boolean keyword(String word) {
            skipSpaces();
            if (!peekKeyword(word)) return false;
            i += word.length();
            return true;
        }

        private void skipSpaces() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("invalid search: " + s);
        }
    }
}
