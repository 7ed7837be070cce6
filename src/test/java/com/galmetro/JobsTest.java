/*
 * Each test plays a script through the example game in a child process, using TestSupport.play,
 * against a local AnkiConnect server on the sample collection. Script lines run in order, and
 * "wait" lines give background requests and timers time to finish before the next key or "render".
 * Each test then checks the printed transcript, the texts of the named rendered frames, the saved
 * config/galmetro.json, or a card's state read back from the server with cardsInfo. Anki queue
 * values follow Anki's meanings: 0 is new, 2 is review, −1 is suspended and −3 is manually buried.
 */
package com.galmetro;

import static com.galmetro.TestSupport.config;
import static com.galmetro.TestSupport.play;
import static com.galmetro.TestSupport.scroll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galmetro.TestSupport.Anki;
import com.galmetro.TestSupport.Session;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test for each job in JOBS.md, played through the example game and the AnkiConnect stand-in. */
class JobsTest {
    /**
     * This is a fresh folder for each test, but runs inside one test share it, and play rewrites
     * the config only when one is given.
     */
    @TempDir
    Path dir;

    /**
     * Frame entries read "x,y: text", so matching the suffix ignores position but needs the whole
     * drawn string; "6,8: Japanese" matches "Japanese" but not "Japan".
     */
    private static boolean shows(List<String> frame, String text) {
        return frame.stream().anyMatch(t -> t.endsWith(": " + text));
    }

    @Test
    void job01StartWritesDefaultsAndLogsUrl() throws Exception {
        // With a null config no file is written, so the game starts on its defaults and writes
        // them out, which the second assertion reads.
        Session s = play(dir, null);
        assertTrue(s.out().contains("GalmeTro initialized. AnkiConnect URL: http://127.0.0.1:8765"), s.out());
        assertTrue(s.config().contains("\"autoPopupIntervalSeconds\": 300"), s.config());
    }

    @Test
    void job02ConnectListsDecksAndJoinHidesDeckToast() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // After four scroll notches, the click at 150,110 is expected to start the deck
            // refresh whose toast line the transcript must hold.
            Session s = play(dir, config(anki.url(), ""), "wait 0.3", "modmenu", scroll(200, 100, 4),
                    "click 150 110", "wait 0.5", "esc", "join", "wait 0.1", "render joined.png");
            assertTrue(s.out().contains("connected. Decks: [Default, Empty, Japanese, Japanese::Verbs, Spanish]"), s.out());
            assertTrue(s.out().contains("[toast] Decks refreshed / 5 decks found"), s.out());
            // The toast raised on the settings screen must not still be drawn once the player is
            // in the world.
            assertFalse(shows(s.frame("joined.png"), "Decks refreshed"), s.out());
        }
    }

    @Test
    void job03IdlePillCountsDownInTheConfiguredCorner() throws Exception {
        try (Anki anki = Anki.start(null)) {
            Session s = play(dir, config(anki.url(), "\"hudCorner\": \"BOTTOM_RIGHT\", \"hudOffsetX\": 4, \"hudOffsetY\": 4"),
                    "render title.png", "join", "wait 0.3", "render idle.png");
            // 18 characters of 6 px plus 2 x 6 px padding: x = 427 - 120 - 4, text 6 px in.
            assertEquals(List.of("309,221: Anki: next in 5:00"), s.frame("idle.png"), s.out());
        }
    }

    @Test
    void job04AutomaticPopupShowsTheNextDueCard() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // With a 1 s interval, the frame at 0.5 s comes before the first popup and the frame
            // at 2.0 s comes after it; the popup must not be labelled as manual mode.
            Session s = play(dir, config(anki.url(), "\"autoPopupIntervalSeconds\": 1"), "join", "wait 0.5",
                    "render early.png", "wait 1.5", "render popup.png");
            assertFalse(shows(s.frame("early.png"), "What does HTML stand for?"), s.out());
            List<String> popup = s.frame("popup.png");
            assertTrue(shows(popup, "What does HTML stand for?") && !shows(popup, "Manual mode"), s.out());
        }
    }

    @Test
    void job05CardShowsFuriganaWordAndSentence() throws Exception {
        try (Anki anki = Anki.start(null)) {
            Session s = play(dir, config(anki.url(), "\"selectedDeck\": \"Japanese\", \"autoplayCardAudio\": false"),
                    "join", "key H", "wait 0.5", "render card.png");
            // The exact list allows no other text in the frame: deck, mode, the word with its
            // reading in brackets, an empty line and then the sentence.
            assertEquals(List.of("6,8: Japanese", "6,23: Manual mode", "6,38: 食[た]べる", "6,51: ",
                    "6,64: パンを食[た]べる。", "6,83: [R] to replay audio", "6,98: [F] to flip"), s.frame("card.png"), s.out());
        }
    }

    @Test
    void job06ManualSessionTogglesWithH() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // The second H ends the session, so only the idle countdown pill remains.
            Session s = play(dir, config(anki.url(), ""), "join", "key H", "wait 0.5", "render on.png",
                    "key H", "wait 0.1", "render off.png");
            assertTrue(shows(s.frame("on.png"), "Manual mode"), s.out());
            assertEquals(List.of("6,6: Anki: next in 5:00"), s.frame("off.png"), s.out());
        }
    }

    @Test
    void manualSessionMessages() throws Exception {
        // This server answers every request with the number 5 where a card is expected, so the
        // card fetch fails; port 0 takes a free port.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> {
            byte[] body = "{\"result\": 5, \"error\": null}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        try (Anki anki = Anki.start(null)) {
            // Each row holds a config and the chat line pressing H must print: mod off, a deck
            // name of only a space, a deck with no due cards, and an unusable reply.
            String[][] cases = {
                {config(anki.url(), "\"enabled\": false"), "GalmeTro is turned off in its settings."},
                {config(anki.url(), "\"selectedDeck\": \" \""), "No study deck selected."},
                {config(anki.url(), "\"selectedDeck\": \"Empty\""), "No due cards in Empty."},
                {config("http://127.0.0.1:" + broken.getAddress().getPort(), ""), "Could not fetch a card from Anki."}};
            for (String[] c : cases) {
                Session s = play(dir, c[0], "join", "key H", "wait 0.3");
                assertTrue(s.out().contains("[chat] " + c[1]), s.out());
            }
        } finally {
            broken.stop(0);
        }
    }

    @Test
    void job07FlipShowsBackAndReviewerIntervals() throws Exception {
        // Passing "Japanese" gives the server a current reviewer card, which is where the back's
        // interval labels come from.
        try (Anki anki = Anki.start("Japanese")) {
            Session s = play(dir, config(anki.url(), ""), "join", "key H", "wait 0.5", "key F", "wait 0.5", "render back.png");
            List<String> back = s.frame("back.png");
            assertTrue(shows(back, "to eat") && shows(back, "[1] Again <1m") && shows(back, "[3] Good 6d"), s.out());
            // split(...).length − 1 counts the matches; it works because the transcript goes on
            // after the last one, since split drops trailing empty strings.
            assertEquals(2, s.out().split("\\[audio] 14400 frames, 16000 Hz").length - 1, s.out());
        }
    }

    @Test
    void job08AnswerMovesToTheNextCard() throws Exception {
        try (Anki anki = Anki.start(null)) {
            Session s = play(dir, config(anki.url(), ""), "join", "key H", "wait 0.5", "key F", "wait 0.1",
                    "render shown.png", "key 3", "wait 0.5", "render next.png");
            assertTrue(shows(s.frame("shown.png"), "HyperText Markup Language"), s.out());
            assertTrue(shows(s.frame("next.png"), "Which note is this? 🔊"), s.out());
            // After Good, card 1001 is in the review queue.
            assertEquals(2, anki.card(1001).get("queue").getAsInt());
        }
    }

    @Test
    void job09UndoBringsTheAnsweredCardBack() throws Exception {
        try (Anki anki = Anki.start(null)) {
            Session s = play(dir, config(anki.url(), ""), "join", "key H", "wait 0.5", "key F", "wait 0.1",
                    "key 1", "wait 0.5", "key U", "wait 0.5", "render undone.png");
            assertTrue(shows(s.frame("undone.png"), "What does HTML stand for?"), s.out());
            // Again followed by undo returns card 1001 to the new queue on the server, not just on
            // screen.
            assertEquals(0, anki.card(1001).get("queue").getAsInt());
        }
    }

    @Test
    void job10SuspendBuryAndFlagOnceBound() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // J is pressed once before any binding. After binding, L flags the front, but J on the
            // unflipped card only warns. After F, J suspends card 1001, and K then buries card
            // 1002 once it has been flipped.
            Session s = play(dir, config(anki.url(), "\"autoplayCardAudio\": false"), "join", "key J",
                    "bind key.galmetro.suspend_card J", "bind key.galmetro.bury_card K", "bind key.galmetro.flag_card L",
                    "key H", "wait 0.5", "key L", "wait 0.3", "key J", "wait 0.3", "key F", "key J", "wait 0.5",
                    "key F", "key K", "wait 0.5", "render after.png");
            String out = s.out();
            // The flag message must come before the warning, which shows that flagging works on
            // the front while suspending needs the back.
            assertTrue(out.indexOf("[chat] Card flagged.") < out.indexOf("[chat] Flip the card first.")
                    && out.contains("[chat] Card suspended.") && out.contains("[chat] Card buried."), out);
            assertEquals(1, anki.card(1001).get("flags").getAsInt());
            assertEquals(-1, anki.card(1001).get("queue").getAsInt());
            assertEquals(-3, anki.card(1002).get("queue").getAsInt());
            assertTrue(shows(s.frame("after.png"), "Name the planets of the solar"), out);
        }
    }

    @Test
    void job11AudioPlaysAtTheConfiguredVolumeAndReplaysWithR() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // At 50 % volume, 19566 halves to 9783, and the regex allows 9782 or 9783 for
            // rounding.
            Session s = play(dir, config(anki.url(), "\"selectedDeck\": \"Japanese\", \"audioVolumePercent\": 50"),
                    "join", "key H", "wait 1", "key R", "wait 1");
            // The MP3's loudest sample is 19566 at full volume.
            assertEquals(2, s.out().split("\\[audio] 14400 frames, 16000 Hz, 1 ch, peak 978[23]\\b").length - 1, s.out());
            // A WAV plays through a Clip whose MASTER_GAIN the mod sets; chime.wav peaks at 16385.
            Session wav = play(dir, config(anki.url(), "\"selectedDeck\": \"Spanish\", \"audioVolumePercent\": 50"),
                    "join", "key H", "wait 1");
            // Half of 16385 is 8192.5, hence 8192 or 8193. (?s) lets .* span lines, and \n makes
            // the peak end its line.
            assertTrue(wav.out().matches("(?s).*\\[audio] 2400 frames, 8000 Hz, 1 ch, peak 819[23]\n.*"), wav.out());
        }
    }

    @Test
    void job12FullCardScreenOpensWithVAndClosesWithDone() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // The click at 200,195 is expected to hit Done.
            Session s = play(dir, config(anki.url(), ""), "join", "key H", "wait 0.5", "key V", "wait 0.1", "render full.png",
                    "click 200 195", "render closed.png");
            List<String> full = s.frame("full.png");
            assertTrue(shows(full, "Full card") && shows(full, "What does HTML stand for?")
                    && shows(full, "Esc or Done to close; [V] reopens it") && !shows(full, "Back"), s.out());
            assertFalse(shows(s.frame("closed.png"), "Full card"), s.out());
        }
    }

    @Test
    void job13DamagePausesAutomaticAndManualCards() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // Damage during the automatic popup hides it for the 1 s cooldown, and it then
            // returns. In a manual session damage shows the resume hint until H is pressed.
            Session s = play(dir, config(anki.url(), "\"autoPopupIntervalSeconds\": 1, \"combatCooldownSeconds\": 1"),
                    "join", "wait 1.5", "health 15", "wait 0.1", "render hurt.png", "wait 1.5", "render back.png",
                    "key H", "key H", "wait 0.5", "health 10", "wait 0.1", "render manual.png", "key H", "wait 0.1",
                    "render resumed.png");
            assertEquals(List.of("6,6: Anki: card returns in 0:01"), s.frame("hurt.png"), s.out());
            assertTrue(shows(s.frame("back.png"), "What does HTML stand for?"), s.out());
            assertEquals(List.of("6,6: Anki: press [H] to resume"), s.frame("manual.png"), s.out());
            assertTrue(shows(s.frame("resumed.png"), "Manual mode"), s.out());
        }
    }

    @Test
    void job14SettingsDoneSavesTheConfig() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // The click at 200,90 turns the mod off, and the click at 150,195 saves; the HUD then
            // reads "off".
            Session s = play(dir, config(anki.url(), ""), "join", "modmenu", "click 200 90", "click 150 195",
                    "render saved.png");
            assertTrue(s.config().contains("\"enabled\": false"), s.config());
            assertEquals(List.of("6,6: Anki: off"), s.frame("saved.png"), s.out());
        }
    }

    @Test
    void job15DeckPickerFiltersAndHandsTheDeckBack() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // The picker opens at 150,140, and Esc returns to settings. Reopened, the search box
            // at 100,70 filters the list. The click at 100,100 picks the first match, and Done at
            // 150,195 saves it.
            Session s = play(dir, config(anki.url(), ""), "wait 0.3", "modmenu", scroll(200, 100, 4), "click 150 140",
                    "esc", "render esc.png", "click 150 140", "click 100 70", "type zzz", "render none.png", "type jap",
                    "render jap.png", "click 100 100", "click 150 195");
            assertTrue(shows(s.frame("esc.png"), "GalmeTro Settings"), s.out());
            assertTrue(shows(s.frame("none.png"), "No matching decks"), s.out());
            List<String> jap = s.frame("jap.png");
            // "jap" matches "Japanese" and "Japanese::Verbs" despite the case difference, and
            // excludes "Spanish".
            assertTrue(shows(jap, "Japanese") && shows(jap, "Japanese::Verbs") && !shows(jap, "Spanish"), s.out());
            assertTrue(s.config().contains("\"selectedDeck\": \"Japanese\""), s.config());
        }
    }

    @Test
    void job16AppearanceEditsAndSavesTheSelectedColour() throws Exception {
        // The script opens the appearance screen, cycles the preset to Anki, types a colour into
        // the hex box at 350,210, saves at 140,195, reopens and leaves with Esc.
        Session s = play(dir, null, "modmenu", scroll(200, 100, 19), "click 150 135", "render opened.png",
                "click 100 125", "render preset.png", "click 350 210", "type #33CC99", "click 140 195",
                "click 150 135", "esc", "render esc.png");
        assertTrue(shows(s.frame("opened.png"), "#1A1A2E"), s.out());
        List<String> preset = s.frame("preset.png");
        assertTrue(shows(preset, "Preset: Anki") && shows(preset, "Preset applied: anki") && shows(preset, "#F5F7FA"), s.out());
        assertTrue(shows(s.frame("esc.png"), "GalmeTro Settings"), s.out());
        // The colour is stored without '#', in the same form as HsvColor.toHex.
        assertTrue(s.config().contains("\"panelFill\": \"33CC99\"") && s.config().contains("\"panelFillAlpha\": 242"), s.config());
    }

    @Test
    void job17DeckRefreshToastsReplaceEachOtherAndHide() throws Exception {
        try (Anki anki = Anki.start(null)) {
            // The unreachable URL on port 1 gives the failure toast. Refreshing again with the
            // real URL replaces that toast, and 4.5 s later the toast is gone.
            Session s = play(dir, config(anki.url(), ""), "modmenu", scroll(200, 100, 4), "click 150 80",
                    "type http://127.0.0.1:1", "click 150 110", "wait 0.5", "click 150 80", "type " + anki.url(),
                    "click 150 110", "wait 0.5", "render done.png", "wait 4.5", "render later.png");
            assertTrue(s.out().contains("[toast] Deck refresh failed / No response"), s.out());
            List<String> done = s.frame("done.png");
            assertTrue(shows(done, "Decks refreshed") && !shows(done, "Deck refresh failed"), s.out());
            assertFalse(shows(s.frame("later.png"), "Decks refreshed"), s.out());
        }
    }
}
