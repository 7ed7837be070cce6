/*
 * Checks that CardScheduler's countdown to the next popup advances on client end ticks while no
 * screen is open and holds while one is. The Minecraft instance is shared, so the test closes its
 * screen again before ending.
 */
package com.galmetro.client.scheduler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galmetro.anki.AnkiCard;
import com.galmetro.client.screen.FullCardScreen;
import com.galmetro.config.ModConfig;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class CardSchedulerTest {

    /**
     * Fires the end-tick event twice, 400 ms apart, so the scheduler sees that much time pass,
     * then reads the time left.
     */
    private static long afterTwoTicks(Minecraft mc) throws InterruptedException {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        Thread.sleep(400);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        return CardScheduler.millisUntilNextCard();
    }

    @Test
    void timerPausesWhileAScreenIsOpen() throws Exception {
        ModConfig.get().autoPopupIntervalSeconds = 300;
        Minecraft mc = Minecraft.getInstance();
        CardScheduler.register();
        long running = afterTwoTicks(mc);
        // 300 s is 300000 ms, so below 299650 means at least 350 of the 400 ms were counted.
        assertTrue(running < 299_650, "running: " + running);
        mc.setScreen(new FullCardScreen(new AnkiCard(1, "front", "back", "Deck"), false));
        long before = CardScheduler.millisUntilNextCard();
        long paused = afterTwoTicks(mc);
        // Closing the screen keeps the shared instance clean for other tests.
        mc.setScreen(null);
        // Less than 150 ms counted over the 400 ms with a card screen open shows the timer paused.
        assertTrue(before - paused < 150, before + " then " + paused);
    }
}
