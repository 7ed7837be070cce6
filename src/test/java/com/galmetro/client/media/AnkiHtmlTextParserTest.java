/*
 * Checks that AnkiHtmlTextParser.parse turns card HTML into plain text and a styled component, and
 * that it cuts text beyond a character cap.
 */
package com.galmetro.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import org.junit.jupiter.api.Test;

class AnkiHtmlTextParserTest {

    @Test
    void readingsBreaksEntitiesAndRemovedBlocks() {
        AnkiHtmlTextParser.ParsedText parsed = AnkiHtmlTextParser.parse(
                "<style>.a{}</style><script>x()</script><!-- a > b -->  <ruby>漢字<rt>かんじ</rt></ruby><br><br><br>"
                        + "<div>a &lt;b&gt; &amp; &#x41;&#66;&nbsp; c</div><img src=\"x.png\">d [sound:a.mp3]", 2500);
        // Style, script and comment blocks vanish, ruby becomes base[reading], the three breaks
        // give one newline, hex and decimal entities decode, runs of spaces collapse, the image is
        // dropped and the sound tag becomes 🔊.
        assertEquals("漢字[かんじ]\na <b> & AB c\nd 🔊", parsed.plainText());
        List<String> gray = new ArrayList<>();
        parsed.component().visit((text, style) -> {
            if (style == ChatFormatting.GRAY) gray.add(text);
        }, null);
        // Only the bracketed reading is styled GRAY.
        assertEquals(List.of("[かんじ]"), gray);
    }

    @Test
    void textPastTheCapIsCutWithAnEllipsis() {
        // The cap of 5 counts visible characters across tags, and the cut adds one ellipsis.
        assertEquals("abcde…", AnkiHtmlTextParser.parse("abcde<b>fghij</b>klm", 5).plainText());
    }
}
