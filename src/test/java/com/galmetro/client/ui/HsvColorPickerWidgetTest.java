/*
 * Checks that HsvColorPickerWidget gives back the same hex after a round trip through its hue,
 * saturation and value, grays, black and white included.
 */
package com.galmetro.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class HsvColorPickerWidgetTest {

    @Test
    void setFromHexGivesTheSameColourBack() {
        HsvColorPickerWidget picker = new HsvColorPickerWidget(Minecraft.getInstance(), 0, 0, null);
        for (String hex : new String[] {"808080", "000000", "FFFFFF", "FF0000", "00FF00", "0000FF", "3366CC", "1A1A2E", "FFAA00"}) {
            picker.setFromHex(hex);
            assertEquals(hex, picker.currentHex());
        }
        // Releases what the picker holds once the loop is done.
        picker.dispose();
    }
}
