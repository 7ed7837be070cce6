/*
 * Exercises AnkiConnectClient against the sample collection and against throwaway HttpServers.
 * Every server is made reachable by rewriting the shared ModConfig URL through useAnki, so the
 * client always talks to the server set up most recently. The tests check returned values, the
 * requests sent when a fallback is needed, and how getStatus changes on network, HTTP, parse and
 * AnkiConnect errors.
 */
package com.galmetro.anki;

import static com.galmetro.TestSupport.useAnki;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galmetro.TestSupport.Anki;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class AnkiConnectClientTest {
    /**
     * JUnit's default lifecycle gives each test method a new instance, so each test gets its own
     * client.
     */
    private final AnkiConnectClient client = new AnkiConnectClient();

    /** A test-only AnkiConnect: answers each request with handler(request) and HTTP status 200. */
    private static HttpServer fake(int status, Function<JsonObject, String> handler) throws Exception {
        // Port 0 takes a free port, bound to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request is parsed so that a handler can branch on its action.
            JsonObject req = new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            byte[] body = handler.apply(req).getBytes(StandardCharsets.UTF_8);
            // The given status is sent, not always 200, and the body length becomes the content
            // length.
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // This repoints the shared config at this server; the caller must stop it.
        useAnki("http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Test
    void reviewSessionAgainstTheStandIn() throws Exception {
        try (Anki anki = Anki.start("Japanese")) {
            useAnki(anki.url());
            assertEquals(List.of("Default", "Empty", "Japanese", "Japanese::Verbs", "Spanish"), client.deckNames().get());
            AnkiCard first = client.nextDueCard("Japanese").get().orElseThrow();
            assertEquals("to eat", first.fields().get("Meaning"));
            AnkiCard shown = client.currentReviewerCard().get().orElseThrow();
            assertEquals(first.cardId(), shown.cardId());
            // The reviewer supplies one label for each answer button.
            assertEquals(List.of("<1m", "<10m", "6d", "12d"), shown.nextReviews());
            // The reviewer shows this card, so the answer goes through guiShowAnswer and guiAnswerCard.
            assertTrue(client.answerVisibleCard(first.cardId(), 3).get());
            // Once the shown card is answered, the next card comes from the deck, and it is 2002.
            AnkiCard second = client.currentOrNextCard("Japanese").get().orElseThrow();
            assertEquals(2002, second.cardId());
            // A card that the reviewer is not showing can still be answered, and it moves to the
            // review queue.
            assertTrue(client.answerVisibleCard(2101, 3).get());
            assertEquals(2, anki.card(2101).get("queue").getAsInt());
            assertTrue(client.suspendCard(2002).get());
            assertTrue(client.buryCard(3001).get());
            assertTrue(client.setCardFlag(3004, 2).get());
            assertEquals(2, anki.card(3004).get("flags").getAsInt());
            // Undo reverses the most recent change first: the flag, then the bury of card 3001,
            // then the suspend of card 2002.
            assertTrue(client.guiUndo().get());
            assertEquals(0, anki.card(3004).get("flags").getAsInt());
            assertTrue(client.guiUndo().get() && client.guiUndo().get());
            assertEquals(0, anki.card(2002).get("queue").getAsInt());
            byte[] mp3 = client.retrieveMediaFile("taberu.mp3").get().orElseThrow();
            assertEquals(2700, mp3.length);
            // A missing file gives an empty Optional, not a failed future.
            assertTrue(client.retrieveMediaFile("missing.mp3").get().isEmpty());
        }
    }

    @Test
    void failedRequestsGiveEmptyResultsAndSetTheStatus() throws Exception {
        // Nothing listens on port 1, so the connection fails, the result is an empty list and the
        // status is ERROR.
        useAnki("http://127.0.0.1:1");
        assertEquals(List.of(), client.deckNames().get());
        assertEquals(ConnectionStatus.ERROR, client.getStatus());

        HttpServer server = fake(500, req -> "{}");
        assertTrue(client.nextDueCard("Default").get().isEmpty());
        assertEquals(ConnectionStatus.ERROR, client.getStatus());
        server.stop(0);

        server = fake(200, req -> "not json {");
        assertFalse(client.answerCard(1, 3).get());
        assertEquals(ConnectionStatus.ERROR, client.getStatus());
        server.stop(0);

        // A well-formed reply that carries an AnkiConnect error gives empty or false results, but
        // the status stays CONNECTED.
        server = fake(200, req -> "{\"result\": null, \"error\": \"collection is not available\"}");
        assertTrue(client.currentOrNextCard("Default").get().isEmpty());
        assertFalse(client.guiUndo().get());
        assertEquals(ConnectionStatus.CONNECTED, client.getStatus());
        server.stop(0);

        // The space makes the URL unparsable; the call still completes with an empty result
        // instead of throwing.
        useAnki("http://bad host:8765");
        assertTrue(client.nextDueCard("Default").get().isEmpty());
        assertEquals(ConnectionStatus.ERROR, client.getStatus());
    }

    @Test
    void strictDeckRefreshSaysWhatWentWrong() throws Exception {
        useAnki("http://127.0.0.1:1");
        // A null draft falls back to the saved URL, and each failure surfaces as the future's
        // exception message.
        assertEquals("No response — check URL and that Anki is running with AnkiConnect.", refreshError(null));
        HttpServer server = fake(200, req -> "{\"result\": null, \"error\": \"collection is not available\"}");
        assertEquals("collection is not available", refreshError(null));
        server.stop(0);
        // A result that is an object instead of a list is rejected.
        server = fake(200, req -> "{\"result\": {}, \"error\": null}");
        assertEquals("Unexpected response from AnkiConnect.", refreshError(null));
        server.stop(0);
        // The draft URL's surrounding spaces are trimmed before use.
        try (Anki anki = Anki.start(null)) {
            // The URL typed in the settings box wins over the saved one.
            assertEquals(5, client.deckNamesForSettingsStrict(" " + anki.url() + " ").get().size());
        }
    }

    private String refreshError(String draftUrl) {
        // get() wraps the failure in an ExecutionException, so its cause holds the message.
        ExecutionException e = assertThrows(ExecutionException.class, () -> client.deckNamesForSettingsStrict(draftUrl).get());
        return e.getCause().getMessage();
    }

    @Test
    void buryAndFlagFallBackToSetSpecificValueOfCard() throws Exception {
        List<String> sent = new ArrayList<>();
        // Every other action is refused, so bury and flag succeed only through the
        // setSpecificValueOfCard fallback; each params object is recorded.
        HttpServer server = fake(200, req -> {
            String action = req.get("action").getAsString();
            if (!action.equals("setSpecificValueOfCard")) return "{\"result\": null, \"error\": \"unsupported action\"}";
            sent.add(req.get("params").toString());
            return "{\"result\": [true], \"error\": null}";
        });
        assertTrue(client.buryCard(7).get());
        assertTrue(client.setCardFlag(7, 9).get());
        // Values go out as strings. Bury writes queue −2 with warning_check on, and flag 9 is
        // capped to 7.
        assertEquals(List.of(
                "{\"card\":7,\"keys\":[\"queue\"],\"newValues\":[\"-2\"],\"warning_check\":true}",
                "{\"card\":7,\"keys\":[\"flags\"],\"newValues\":[\"7\"],\"warning_check\":false}"), sent);
        server.stop(0);
    }

    @Test
    void setSpecificValueOfCardResultShapes() throws Exception {
        // Only a bare true, [true] and [[true, ...]] count as success; every other shape,
        // including null and an empty list, counts as failure.
        String[] results = {"true", "[true]", "[[true, \"ok\"]]", "false", "[[false, \"no\"]]", "[\"x\"]", "[]", "null"};
        Boolean[] expected = {true, true, true, false, false, false, false, false};
        Boolean[] got = new Boolean[results.length];
        for (int i = 0; i < results.length; i++) {
            // The lambda needs an effectively final copy, since i changes.
            String result = results[i];
            // setFlag always reports false here, which forces the fallback whose result shape is
            // under test.
            HttpServer server = fake(200, req -> req.get("action").getAsString().equals("setFlag")
                    ? "{\"result\": false, \"error\": null}"
                    : "{\"result\": " + result + ", \"error\": null}");
            got[i] = client.setCardFlag(7, 1).get();
            server.stop(0);
        }
        assertArrayEquals(expected, got, Arrays.toString(results));
    }
}
