package com.galmetro;

import com.galmetro.config.ModConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AnkiConnectStandIn;

/** Starts the AnkiConnect stand-in and runs the example game on a script, as a player would. */
public final class TestSupport {
    public static final Path COLLECTION = Path.of(System.getProperty("basedir", ".."), "stubs/anki/collection.json");

    private TestSupport() {
    }

    /** The AnkiConnect stand-in on the sample collection, on a free port; stop it when done. */
    public record Anki(AnkiConnectStandIn server, String url) implements AutoCloseable {
        public static Anki start(String reviewDeck) {
            try {
                AnkiConnectStandIn server = new AnkiConnectStandIn(COLLECTION, reviewDeck);
                return new Anki(server, "http://127.0.0.1:" + server.start(0));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** One AnkiConnect request, answered as {"result", "error"}. */
        public JsonObject post(String action, String params) throws Exception {
            String body = "{\"action\":\"" + action + "\",\"version\":6,\"params\":" + params + "}";
            HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            return new Gson().fromJson(resp.body(), JsonObject.class);
        }

        /** The card as AnkiConnect's cardsInfo gives it. */
        public JsonObject card(long id) throws Exception {
            return post("cardsInfo", "{\"cards\":[" + id + "]}").getAsJsonArray("result").get(0).getAsJsonObject();
        }

        @Override
        public void close() {
            server.stop();
        }
    }

    /** Points this JVM's mod config at the given AnkiConnect URL. */
    public static void useAnki(String url) {
        ModConfig.get().ankiConnectUrl = url;
    }

    /**
     * Runs the example (stubs.GameLauncher) in a folder of its own whose config/galmetro.json
     * holds configJson, feeds it the script's lines and returns what it printed.
     */
    public static Session play(Path dir, String configJson, String... script) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        if (configJson != null) Files.writeString(dir.resolve("config/galmetro.json"), configJson);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process game = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubs.GameLauncher")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        game.getOutputStream().write((String.join("\n", script) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!game.waitFor(60, TimeUnit.SECONDS)) game.destroyForcibly();
        return new Session(out, dir);
    }

    /** The transcript of a run, and the folder it ran in. */
    public record Session(String out, Path dir) {
        /** The texts of the frame that `render name` drew, in drawing order. */
        public List<String> frame(String name) {
            String after = out.substring(out.indexOf("> render " + name) + 1);
            int end = after.indexOf("\n> ");
            return after.substring(after.indexOf('\n') + 1, end < 0 ? after.length() : end).lines()
                    .filter(l -> l.startsWith("  text ")).map(l -> l.substring(7)).toList();
        }

        public String config() throws IOException {
            return Files.readString(dir.resolve("config/galmetro.json"));
        }
    }

    /** A config pointing at url, with extra members such as "selectedDeck": "Japanese". */
    public static String config(String url, String extra) {
        return "{\"ankiConnectUrl\": \"" + url + "\"" + (extra.isEmpty() ? "" : ", " + extra) + "}";
    }

    public static String scroll(int x, int y, int notches) {
        return String.join("\n", java.util.Collections.nCopies(notches, "scroll " + x + " " + y + " -1"));
    }
}
