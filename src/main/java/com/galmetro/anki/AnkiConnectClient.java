package com.galmetro.anki;

import com.galmetro.GalmeTro;
import com.galmetro.config.ModConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Asynchronous JSON client for the AnkiConnect REST API.
 *
 * <p>Uses the JDK {@link HttpClient} (fully asynchronous) together with Gson.</p>
 */
public final class AnkiConnectClient {

    /** AnkiConnect protocol version required by the {@code version} field. */
    private static final int VERSION = 6;

    /**
     * These strings are sent verbatim as the AnkiConnect action name and must match its action
     * names exactly.
     */
    private static final String ACTION_DECK_NAMES = "deckNames";
    private static final String ACTION_FIND_CARDS = "findCards";
    private static final String ACTION_CARDS_INFO = "cardsInfo";
    private static final String ACTION_ANSWER_CARDS = "answerCards";
    private static final String ACTION_SUSPEND = "suspend";
    private static final String ACTION_BURY_CARDS = "buryCards";
    private static final String ACTION_SET_FLAG = "setFlag";
    private static final String ACTION_SET_SPECIFIC_VALUE_OF_CARD = "setSpecificValueOfCard";
    private static final String ACTION_GUI_CURRENT_CARD = "guiCurrentCard";
    private static final String ACTION_GUI_SHOW_ANSWER = "guiShowAnswer";
    private static final String ACTION_GUI_ANSWER_CARD = "guiAnswerCard";
    private static final String ACTION_GUI_UNDO = "guiUndo";
    private static final String ACTION_RETRIEVE_MEDIA_FILE = "retrieveMediaFile";

    /** Shared JSON parser — thread-safe, so one instance can serve all calls. */
    private static final Gson GSON = new Gson();
    /** Shared async HTTP client — thread-safe, reusing it enables connection pooling. */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Tracks reachability for the HUD. Read/written from any thread. */
    private final AtomicReference<ConnectionStatus> status =
            new AtomicReference<>(ConnectionStatus.DISCONNECTED);

    /**
     * Reflects the last finished request only; it stays DISCONNECTED until the first reply or
     * failure arrives.
     */
    public ConnectionStatus getStatus() {
        return status.get();
    }

    /**
     * Resolves the HTTP URI for AnkiConnect: the optional draft from the settings UI when
     * non-blank, otherwise the persisted config, otherwise the local default.
     *
     * @param draftConnectUrl optional URL from an open settings screen; ignored when blank
     */
    private static URI connectUri(String draftConnectUrl) {
        // Null and whitespace-only drafts are both treated as absent, so the order is draft, then
        // config, then the local default.
        String s = draftConnectUrl == null ? "" : draftConnectUrl.trim();
        if (s.isEmpty()) {
            String fromConfig = ModConfig.get().ankiConnectUrl;
            if (fromConfig != null && !fromConfig.trim().isEmpty()) {
                s = fromConfig.trim();
            } else {
                s = "http://127.0.0.1:8765";
            }
        }
        // URI.create throws IllegalArgumentException on a malformed string; both invoke wrappers
        // catch it and complete with null.
        return URI.create(s);
    }

    // ---------------------------------------------------------------------
    // Low-level request helpers
    // ---------------------------------------------------------------------

    /** Builds a POST request carrying the serialized JSON body. */
    private HttpRequest buildRequest(URI uri, JsonObject body) {
        return HttpRequest.newBuilder()
                .uri(uri)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
    }

    /**
     * Sends a JSON payload to the AnkiConnect endpoint, resolved as in {@link #connectUri(String)}
     * with an empty draft (use persisted config).
     *
     * @return the parsed JSON response, or {@code null} on any error (network, parse, etc.)
     */
    private CompletableFuture<JsonObject> invoke(JsonObject body) {
        try {
            // A bad URL is turned into the same null result as a network failure, so callers need
            // only one failure path.
            return invoke(connectUri(""), body);
        } catch (IllegalArgumentException e) {
            status.set(ConnectionStatus.ERROR);
            GalmeTro.LOGGER.warn("GalmeTro: invalid AnkiConnect URL", e);
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Like {@link #invoke(JsonObject)} but uses a draft URL from settings when non-blank. */
    private CompletableFuture<JsonObject> invokeConnect(String connectUrlHint, JsonObject body) {
        try {
            return invoke(connectUri(connectUrlHint == null ? "" : connectUrlHint), body);
        } catch (IllegalArgumentException e) {
            status.set(ConnectionStatus.ERROR);
            GalmeTro.LOGGER.warn("GalmeTro: invalid AnkiConnect URL", e);
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Sends a JSON payload to a specific AnkiConnect endpoint.
     */
    private CompletableFuture<JsonObject> invoke(URI uri, JsonObject body) {
        // The returned future always completes normally, with the parsed object or null, because
        // exceptionally also catches errors thrown inside thenApply.
        return HTTP.sendAsync(buildRequest(uri, body), HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> {
                    // Any non-2xx status sets ERROR and yields null, the same as no response at
                    // all.
                    if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                        status.set(ConnectionStatus.ERROR);
                        GalmeTro.LOGGER.warn("AnkiConnect returned HTTP {}", resp.statusCode());
                        return null;
                    }
                    try {
                        // An empty body parses to null in Gson, so status becomes CONNECTED while
                        // the caller still sees null.
                        JsonObject parsed = GSON.fromJson(resp.body(), JsonObject.class);
                        // CONNECTED means the server replied with JSON, even when that reply
                        // carries an RPC error.
                        status.set(ConnectionStatus.CONNECTED);
                        return parsed;
                    } catch (JsonSyntaxException e) {
                        status.set(ConnectionStatus.ERROR);
                        GalmeTro.LOGGER.warn("AnkiConnect response was not valid JSON: {}", e.getMessage());
                        return null;
                    }
                })
                .exceptionally(ex -> {
                    // Network-level failure (Anki not running, wrong port, ...) — not fatal for the game.
                    status.set(ConnectionStatus.ERROR);
                    GalmeTro.LOGGER.warn("AnkiConnect request failed: {}", ex.getMessage());
                    return null;
                });
    }

    /** Convenience check for the {@code error} field in an AnkiConnect response. */
    private boolean hasError(JsonObject resp) {
        // Null counts as an error, so code that checks hasError first can then dereference resp.
        if (resp == null) return true;
        JsonElement err = resp.get("error");
        // A JSON null "error" member means success; only a non-null value is an error.
        return err != null && !err.isJsonNull();
    }

    // ---------------------------------------------------------------------
    // High-level API
    // ---------------------------------------------------------------------

    /**
     * Queries the connection and lists available decks (used for connection status).
     *
     * <p><strong>Note:</strong> empty result does <em>not</em> imply AnkiConnect is broken — an
     * existing collection may contain zero decks. Use {@link #deckNamesForSettingsStrict(String)}
     * when you need strict error handling (e.g. Settings deck refresh).</p>
     */
    public CompletableFuture<List<String>> deckNames() {
        return deckNamesInner(false, null);
    }

    /**
     * Like {@link #deckNames()} but throws {@link IllegalStateException} with a user-facing message
     * when the request fails, returns an RPC {@code error} payload, or the response shape is wrong.
     * Still returns an empty list when the collection genuinely has no decks.
     *
     * @param draftConnectUrlFromBox URL present in the settings field, or {@code null}/blank to use config
     */
    public CompletableFuture<List<String>> deckNamesForSettingsStrict(String draftConnectUrlFromBox) {
        return deckNamesInner(true, draftConnectUrlFromBox);
    }

    private CompletableFuture<List<String>> deckNamesInner(boolean strict, String draftConnectUrlFromBox) {
        JsonObject req = new JsonObject();
        req.addProperty("action", ACTION_DECK_NAMES);
        req.addProperty("version", VERSION);

        String trimmedDraft = draftConnectUrlFromBox == null ? "" : draftConnectUrlFromBox.trim();
        // A blank draft becomes null, which makes invokeConnect fall back to the persisted config.
        final String connectHint = trimmedDraft.isEmpty() ? null : trimmedDraft;

        return invokeConnect(connectHint, req).thenApply(resp -> {
            if (resp == null) {
                // Throwing inside thenApply completes the future exceptionally, with the
                // IllegalStateException wrapped in a CompletionException.
                if (strict) {
                    throw new IllegalStateException(
                            "No response — check URL and that Anki is running with AnkiConnect.");
                }
                GalmeTro.LOGGER.warn("GalmeTro: deckNames got no response (Anki closed or wrong URL?).");
                // In lenient mode a failure looks the same as a collection with no decks.
                return List.<String>of();
            }
            if (hasError(resp)) {
                String msg = ankiRpcErrorMessage(resp).orElse("AnkiConnect error");
                GalmeTro.LOGGER.warn("GalmeTro: {}", msg);
                if (strict) {
                    throw new IllegalStateException(msg);
                }
                return List.<String>of();
            }

            JsonElement result = resp.get("result");
            if (result == null || !result.isJsonArray()) {
                GalmeTro.LOGGER.warn("GalmeTro: unexpected deckNames payload: {}", resp);
                if (strict) {
                    throw new IllegalStateException("Unexpected response from AnkiConnect.");
                }
                return List.<String>of();
            }

            List<String> names = new ArrayList<>();
            for (JsonElement e : result.getAsJsonArray()) {
                names.add(e.getAsString());
            }
            return names;
        });
    }

    /**
     * Primitive errors yield their text; objects and arrays are serialized as JSON. Any exception
     * here yields empty instead of being thrown.
     */
    private static Optional<String> ankiRpcErrorMessage(JsonObject resp) {
        try {
            JsonElement errEl = resp.get("error");
            if (errEl == null || errEl.isJsonNull()) {
                return Optional.empty();
            }
            return Optional.of(errEl.isJsonPrimitive() ? errEl.getAsString() : errEl.toString());
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Parses a card object from AnkiConnect, tolerating missing optional members.
     * Returns {@link Optional#empty()} when {@code card} is {@code null}.
     */
    private static Optional<AnkiCard> parseCard(JsonObject card, String fallbackDeck) {
        if (card == null) return Optional.empty();
        // A missing cardId becomes 0, so a card parsed without one cannot be matched against a
        // real id later.
        long cardId = card.has("cardId") ? card.get("cardId").getAsLong() : 0L;
        String front = card.has("question") ? card.get("question").getAsString() : "";
        String back = card.has("answer") ? card.get("answer").getAsString() : "";
        // The fallback deck is used only when the reply has no deckName.
        String deck = card.has("deckName") ? card.get("deckName").getAsString() : fallbackDeck;
        List<Integer> buttons = new ArrayList<>();
        JsonElement buttonsElement = card.get("buttons");
        if (buttonsElement != null && buttonsElement.isJsonArray()) {
            for (JsonElement button : buttonsElement.getAsJsonArray()) {
                // Non-numeric entries are dropped rather than failing the whole card.
                if (button != null && button.isJsonPrimitive()
                        && button.getAsJsonPrimitive().isNumber()) {
                    buttons.add(button.getAsInt());
                }
            }
        }
        List<String> nextReviews = new ArrayList<>();
        JsonElement nextReviewsElement = card.get("nextReviews");
        if (nextReviewsElement != null && nextReviewsElement.isJsonArray()) {
            for (JsonElement review : nextReviewsElement.getAsJsonArray()) {
                // JSON nulls are skipped, so this list can be shorter than the array sent.
                if (review != null && !review.isJsonNull()) {
                    nextReviews.add(review.getAsString());
                }
            }
        }
        Map<String, String> fields = new LinkedHashMap<>();
        JsonElement fieldsElement = card.get("fields");
        if (fieldsElement != null && fieldsElement.isJsonObject()) {
            // Each field arrives as an object whose "value" member holds the content; other
            // members are ignored. The LinkedHashMap keeps the response order.
            for (Map.Entry<String, JsonElement> entry : fieldsElement.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (value != null && value.isJsonObject()) {
                    JsonElement rawValue = value.getAsJsonObject().get("value");
                    if (rawValue != null && !rawValue.isJsonNull()) {
                        fields.put(entry.getKey(), rawValue.getAsString());
                    }
                }
            }
        }
        // Collections are copied into unmodifiable forms, so the card cannot be changed through
        // the lists built here.
        return Optional.of(new AnkiCard(cardId, front, back, deck,
                Collections.unmodifiableMap(new LinkedHashMap<>(fields)),
                List.copyOf(buttons), List.copyOf(nextReviews)));
    }

    /**
     * Anki {@code findCards} query for the study session: the given deck, excluding
     * suspended/buried cards and restricted to new/learning/review-due cards.
     */
    private static String buildStudyQueueQuery(String trimmedDeck) {
        // Example: deck a"b becomes deck:"a\"b". Inside the quoted term, a space or colon in the
        // name is taken literally.
        String escapedDeck = escapeForAnkiSearchQuotes(trimmedDeck);
        return "(deck:\"" + escapedDeck + "\" -is:suspended -is:buried) (is:new OR is:learn OR is:due)";
    }

    private static String escapeForAnkiSearchQuotes(String raw) {
        // Backslashes must be doubled before quotes are escaped; otherwise the backslash added for
        // each quote would be doubled too.
        return raw.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Fetches the next card due from the given deck: {@code findCards} with the session query, then
     * {@code cardsInfo} for the first id.
     */
    public CompletableFuture<Optional<AnkiCard>> nextDueCard(String deckName) {
        // A null or blank deck returns empty without any request.
        String trimmed = deckName == null ? "" : deckName.trim();
        if (trimmed.isEmpty()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Step 1 — findCards returns card ids matching the study-queue search.
        JsonObject findReq = new JsonObject();
        findReq.addProperty("action", ACTION_FIND_CARDS);
        findReq.addProperty("version", VERSION);
        JsonObject findParams = new JsonObject();
        String browseQuery = buildStudyQueueQuery(trimmed);
        findParams.addProperty("query", browseQuery);
        findReq.add("params", findParams);

        return invoke(findReq).thenCompose(resp -> {
            // hasError also covers a null reply, so resp is non-null below.
            if (hasError(resp)) {
                return CompletableFuture.completedFuture(Optional.<AnkiCard>empty());
            }
            JsonArray ids = resp.getAsJsonArray("result");
            if (ids.size() == 0) {
                GalmeTro.LOGGER.info("GalmeTro: findCards returned 0 candidates for [{}]", browseQuery);
                return CompletableFuture.completedFuture(Optional.<AnkiCard>empty());
            }
            // Only the first id in findCards order is used; the rest are ignored.
            long cardId = ids.get(0).getAsLong();

            // Step 2 — cardsInfo returns full details for the selected card.
            JsonObject infoReq = new JsonObject();
            infoReq.addProperty("action", ACTION_CARDS_INFO);
            infoReq.addProperty("version", VERSION);
            JsonObject infoParams = new JsonObject();
            JsonArray cardIds = new JsonArray();
            cardIds.add(cardId);
            infoParams.add("cards", cardIds);
            infoReq.add("params", infoParams);

            return invoke(infoReq).thenApply(infoResp -> {
                if (hasError(infoResp)) {
                    return Optional.<AnkiCard>empty();
                }
                JsonArray results = infoResp.getAsJsonArray("result");
                if (results.size() == 0) {
                    return Optional.<AnkiCard>empty();
                }
                JsonObject card = results.get(0).getAsJsonObject();
                // The fallback is the untrimmed deckName as passed by the caller.
                return parseCard(card, deckName);
            });
        });
    }

    /**
     * Anki's current reviewer card, queried through the GUI API. This is the same card shown in
     * the desktop Reviewer and bypasses the {@link #nextDueCard(String)} search logic.
     */
    public CompletableFuture<Optional<AnkiCard>> currentReviewerCard() {
        JsonObject req = new JsonObject();
        req.addProperty("action", ACTION_GUI_CURRENT_CARD);
        req.addProperty("version", VERSION);
        return invoke(req).thenApply(resp -> {
            if (hasError(resp)) {
                return Optional.<AnkiCard>empty();
            }
            JsonElement result = resp.get("result");
            // A null result means Anki has no reviewer card open; that is not an error.
            if (result == null || result.isJsonNull() || !result.isJsonObject()) {
                return Optional.<AnkiCard>empty();
            }
            // The fallback is "", so the deck is blank when the reply has no deckName.
            return parseCard(result.getAsJsonObject(), "");
        });
    }

    /**
     * Prefers the exact card visible in Anki, then falls back to the mod's normal deck query
     * when Anki has no reviewer card available.
     */
    public CompletableFuture<Optional<AnkiCard>> currentOrNextCard(String deckName) {
        return currentOrNextCardWithSource(deckName).thenApply(CardFetchResult::card);
    }

    /**
     * Like {@link #currentOrNextCard(String)} but records whether the card came from Anki's
     * active reviewer.
     */
    public CompletableFuture<CardFetchResult> currentOrNextCardWithSource(String deckName) {
        // nextDueCard runs only when Anki shows no reviewer card, and fromReviewer records which
        // path supplied the card.
        return currentReviewerCard().thenCompose(current -> {
            if (current.isPresent()) {
                return CompletableFuture.completedFuture(new CardFetchResult(current, true));
            }
            return nextDueCard(deckName)
                    .thenApply(card -> new CardFetchResult(card, false));
        });
    }

    public CompletableFuture<Boolean> guiShowAnswer() {
        JsonObject req = new JsonObject();
        req.addProperty("action", ACTION_GUI_SHOW_ANSWER);
        req.addProperty("version", VERSION);
        // Only a literal true result counts as shown; errors, null and malformed replies all give
        // false.
        return invoke(req).thenApply(this::booleanResult);
    }

    public CompletableFuture<Boolean> guiAnswerCard(int ease) {
        JsonObject req = new JsonObject();
        req.addProperty("action", ACTION_GUI_ANSWER_CARD);
        req.addProperty("version", VERSION);
        JsonObject params = new JsonObject();
        params.addProperty("ease", ease);
        req.add("params", params);
        return invoke(req).thenApply(this::booleanResult);
    }

    public CompletableFuture<Boolean> guiUndo() {
        JsonObject req = new JsonObject();
        req.addProperty("action", ACTION_GUI_UNDO);
        req.addProperty("version", VERSION);
        // Uses the lenient check: a missing or non-boolean result still counts as success.
        return invoke(req).thenApply(this::successResult);
    }

    /**
     * Answers a card. If it is the active Anki reviewer card, the answer is revealed with
     * {@code guiShowAnswer} and then answered through the GUI; otherwise {@code answerCards} is used.
     */
    public CompletableFuture<Boolean> answerVisibleCard(long cardId, int ease) {
        return currentReviewerCard().thenCompose(current -> {
            // The GUI path is taken only when the active reviewer card is the same card; otherwise
            // answerCards acts on it directly.
            if (current.isPresent() && current.get().cardId() == cardId) {
                // The answer side must be showing before Anki accepts a GUI answer, so
                // guiAnswerCard waits for guiShowAnswer and is skipped when that returns false.
                return guiShowAnswer().thenCompose(shown -> {
                    if (!shown) {
                        return CompletableFuture.completedFuture(false);
                    }
                    return guiAnswerCard(ease);
                });
            }
            return answerCard(cardId, ease);
        });
    }

    /** Suspends a card via AnkiConnect. */
    public CompletableFuture<Boolean> suspendCard(long cardId) {
        JsonObject req = cardListRequest(ACTION_SUSPEND, cardId);
        return invoke(req).thenApply(this::booleanResult);
    }

    /**
     * Buries the card via {@code buryCards}. When that fails, falls back to setting the card's
     * queue to {@code -2} through {@code setSpecificValueOfCard}.
     */
    public CompletableFuture<Boolean> buryCard(long cardId) {
        JsonObject req = cardListRequest(ACTION_BURY_CARDS, cardId);
        return invoke(req).thenCompose(resp -> {
            // A failed or null reply falls through to the fallback. The message is logged only
            // when an RPC error exists.
            if (!hasError(resp) && successResult(resp)) {
                return CompletableFuture.completedFuture(true);
            }
            ankiRpcErrorMessage(resp).ifPresent(msg ->
                    GalmeTro.LOGGER.warn("GalmeTro: buryCards failed, falling back to queue=-2: {}", msg));
            // Here warning_check is true, unlike the flag fallback.
            return setSpecificCardValue(cardId, "queue", "-2", true);
        });
    }

    /**
     * Sets one of AnkiConnect's flag colors; the value is clamped to 0..7.
     *
     * <p>When {@code setFlag} fails, falls back to {@code setSpecificValueOfCard}, which writes
     * the clamped value to the raw {@code flags} field directly.</p>
     */
    public CompletableFuture<Boolean> setCardFlag(long cardId, int flag) {
        JsonObject req = new JsonObject();
        req.addProperty("action", ACTION_SET_FLAG);
        req.addProperty("version", VERSION);
        JsonObject params = new JsonObject();
        // Example: 9 is sent as 7 and -1 as 0.
        params.addProperty("flag", Math.max(0, Math.min(7, flag)));
        JsonArray cards = new JsonArray();
        cards.add(cardId);
        params.add("cards", cards);
        req.add("params", params);

        // This must equal the value sent above, so both paths write the same flag.
        final int normalizedFlag = Math.max(0, Math.min(7, flag));
        return invoke(req).thenCompose(resp -> {
            if (!hasError(resp) && successResult(resp)) {
                return CompletableFuture.completedFuture(true);
            }
            ankiRpcErrorMessage(resp).ifPresent(msg ->
                    GalmeTro.LOGGER.warn("GalmeTro: setFlag failed, falling back to setSpecificValueOfCard: {}", msg));
            // Here warning_check is false, unlike the bury fallback.
            return setSpecificCardValue(cardId, "flags", Integer.toString(normalizedFlag), false);
        });
    }

    private CompletableFuture<Boolean> setSpecificCardValue(long cardId, String key,
            String value, boolean warningCheck) {
        JsonObject req = new JsonObject();
        req.addProperty("action", ACTION_SET_SPECIFIC_VALUE_OF_CARD);
        req.addProperty("version", VERSION);
        JsonObject params = new JsonObject();
        // keys and newValues are parallel arrays, each holding one entry, for a single card.
        params.addProperty("card", cardId);
        JsonArray keys = new JsonArray();
        keys.add(key);
        JsonArray values = new JsonArray();
        values.add(value);
        params.add("keys", keys);
        params.add("newValues", values);
        params.addProperty("warning_check", warningCheck);
        req.add("params", params);
        return invoke(req).thenApply(this::specificValueResult);
    }

    /** Downloads AnkiConnect media payload for a filename referenced by card HTML. */
    public CompletableFuture<Optional<byte[]>> retrieveMediaFile(String filename) {
        // Null or blank names return empty without a request.
        if (filename == null || filename.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        JsonObject req = new JsonObject();
        req.addProperty("action", ACTION_RETRIEVE_MEDIA_FILE);
        req.addProperty("version", VERSION);
        JsonObject params = new JsonObject();
        params.addProperty("filename", filename);
        req.add("params", params);
        return invoke(req).thenApply(resp -> {
            if (hasError(resp)) {
                return Optional.<byte[]>empty();
            }
            JsonElement result = resp.get("result");
            if (result == null || result.isJsonNull() || !result.isJsonPrimitive()) {
                return Optional.<byte[]>empty();
            }
            JsonPrimitive primitive = result.getAsJsonPrimitive();
            if (!primitive.isString()) {
                return Optional.<byte[]>empty();
            }
            try {
                // The basic decoder rejects any character outside the Base64 alphabet, including
                // line breaks, and throws IllegalArgumentException.
                byte[] bytes = Base64.getDecoder().decode(primitive.getAsString());
                return Optional.of(bytes);
            } catch (IllegalArgumentException e) {
                GalmeTro.LOGGER.warn("GalmeTro: media file was not valid base64: {}", filename);
                return Optional.<byte[]>empty();
            }
        });
    }

    /**
     * fromReviewer is true only when the card came from guiCurrentCard.
     */
    public record CardFetchResult(Optional<AnkiCard> card, boolean fromReviewer) {}

    /** Sends {@code answerCards} for a single card. */
    public CompletableFuture<Boolean> answerCard(long cardId, int ease) {
        JsonObject req = new JsonObject();
        req.addProperty("action", ACTION_ANSWER_CARDS);
        req.addProperty("version", VERSION);

        JsonObject params = new JsonObject();
        JsonArray answers = new JsonArray();
        JsonObject answer = new JsonObject();
        answer.addProperty("cardId", cardId);
        answer.addProperty("ease", ease);
        answers.add(answer);
        params.add("answers", answers);
        req.add("params", params);

        return invoke(req).thenApply(resp -> {
            if (hasError(resp)) return false;
            JsonElement result = resp.get("result");
            // The response result is an array of booleans, one per answer.
            if (result != null && result.isJsonArray()) {
                JsonArray arr = result.getAsJsonArray();
                // Only the first boolean is read, matching the single answer sent. An empty array
                // means failure.
                return arr.size() > 0 && arr.get(0).getAsBoolean();
            }
            return false;
        });
    }

    /**
     * Builds a small AnkiConnect request whose params are {@code {"cards": [cardId]}}.
     *
     * <p>Both suspension and burying use the same shape, only the action name changes.</p>
     */
    private JsonObject cardListRequest(String actionName, long cardId) {
        JsonObject req = new JsonObject();
        req.addProperty("action", actionName);
        req.addProperty("version", VERSION);
        JsonObject params = new JsonObject();
        JsonArray cards = new JsonArray();
        cards.add(cardId);
        params.add("cards", cards);
        req.add("params", params);
        return req;
    }

    /**
     * Some AnkiConnect actions return a single boolean. {@code false}, RPC {@code error}, and
     * malformed replies are all treated as "not done" so callers can decide whether to fall back.
     */
    private boolean booleanResult(JsonObject resp) {
        if (hasError(resp)) return false;
        JsonElement result = resp.get("result");
        // A string primitive is read via Boolean.parseBoolean, so "true" passes and a number such
        // as 1 gives false.
        return result != null && result.isJsonPrimitive() && result.getAsBoolean();
    }

    /**
     * Treats {@code result: false} as failure; a missing or null {@code result} without an RPC
     * {@code error}, or any non-boolean result, counts as success.
     */
    private boolean successResult(JsonObject resp) {
        if (hasError(resp)) return false;
        JsonElement result = resp.get("result");
        // Lenient by design: no result and no error still counts as done.
        if (result == null || result.isJsonNull()) return true;
        // Examples: false gives false; true, "ok", 1, {} and [] all give true.
        return !result.isJsonPrimitive() || !result.getAsJsonPrimitive().isBoolean()
                || result.getAsBoolean();
    }

    /**
     * Interprets a {@code setSpecificValueOfCard} result given either as a boolean or as an array
     * whose first element (or first nested element) is a boolean.
     */
    private boolean specificValueResult(JsonObject resp) {
        if (hasError(resp)) {
            ankiRpcErrorMessage(resp).ifPresent(msg ->
                    GalmeTro.LOGGER.warn("GalmeTro: setSpecificValueOfCard failed: {}", msg));
            return false;
        }
        JsonElement result = resp.get("result");
        // Unlike successResult, a missing result here counts as failure.
        if (result == null || result.isJsonNull()) return false;
        if (result.isJsonPrimitive() && result.getAsJsonPrimitive().isBoolean()) {
            return result.getAsBoolean();
        }
        if (!result.isJsonArray()) return false;

        JsonArray arr = result.getAsJsonArray();
        if (arr.isEmpty()) return false;
        // Examples: true gives true; [true] gives true; [[false, "msg"]] gives false; ["x"] gives
        // false.
        JsonElement first = arr.get(0);
        if (first.isJsonPrimitive() && first.getAsJsonPrimitive().isBoolean()) {
            return first.getAsBoolean();
        }
        if (first.isJsonArray() && !first.getAsJsonArray().isEmpty()) {
            JsonElement status = first.getAsJsonArray().get(0);
            return status.isJsonPrimitive() && status.getAsJsonPrimitive().isBoolean()
                    && status.getAsBoolean();
        }
        return false;
    }
}
