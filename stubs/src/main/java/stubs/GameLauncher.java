// Stand-in game's launcher: does the part of Minecraft, Fabric Loader and Mod Menu on the stand-in
// classes in stubs/, and no more. It loads the mod from fabric.mod.json as the loader does, then
// reads commands from standard input, one a line, echoing each first:
//   join | leave | health N | key K | bind NAME K | wait S | modmenu
//   click X Y | scroll X Y D | type TEXT | esc | render FILE.png | quit
// Time passes only in `wait` (client ticks at 20 a second), so a piped run gives the same result.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public final class GameLauncher {
    private final Minecraft mc = Minecraft.getInstance();
    private final List<ModMenuApi> modMenu = new ArrayList<>();
    private int nextPlayerId = 1;
    private long nextTickNanos = System.nanoTime();

    public static void main(String[] args) throws Exception {
        GameLauncher game = new GameLauncher();
        game.loadMod();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("> " + line);
            if (line.trim().equals("quit")) break;
            try {
                game.run(line.trim());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        System.exit(0);
    }

    /** Creates the entrypoints named in fabric.mod.json and calls them as Fabric Loader does. */
    private void loadMod() throws Exception {
        JsonObject entrypoints;
        try (Reader r = new InputStreamReader(GameLauncher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = new Gson().fromJson(r, JsonObject.class).getAsJsonObject("entrypoints");
        }
        for (Object main : create(entrypoints, "main")) ((ModInitializer) main).onInitialize();
        for (Object client : create(entrypoints, "client")) ((ClientModInitializer) client).onInitializeClient();
        for (Object api : create(entrypoints, "modmenu")) modMenu.add((ModMenuApi) api);
    }

    private static List<Object> create(JsonObject entrypoints, String kind) throws Exception {
        List<Object> out = new ArrayList<>();
        if (entrypoints.has(kind)) {
            // Only plain class-name strings are read here. Fabric Loader also accepts an entry
            // written as an object with a value (and an optional adapter); such an entry fails in
            // getAsString here.
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                out.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return out;
    }

    private void run(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.split("\\s+");
        switch (w[0]) {
            case "", "#" -> { }
            case "join" -> {
                mc.player = new LocalPlayer(nextPlayerId++);
                mc.level = new ClientLevel();
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new ClientPacketListener(), new PacketSender() {}, mc);
            }
            // No disconnect event is fired here. Fabric calls the
            // ClientPlayConnectionEvents.DISCONNECT listeners when the client leaves a world.
            case "leave" -> {
                mc.player = null;
                mc.level = null;
                mc.setScreen(null);
            }
            case "health" -> mc.player.setHealth(Float.parseFloat(rest));
            case "key" -> {
                if (mc.screen != null) {
                    System.out.println("  (a screen is open: key mappings get no clicks)");
                    return;
                }
                int code = KeyMapping.keyCode(rest);
                KeyMappingHelper.mappings().stream().filter(m -> m.getKey() == code).forEach(KeyMapping::click);
            }
            case "bind" -> KeyMappingHelper.mappings().stream().filter(m -> m.getName().equals(a[0])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no key mapping " + a[0]))
                    .setKey(KeyMapping.keyCode(a[1]));
            case "wait" -> {
                long ticks = Math.round(Double.parseDouble(rest) * 20);
                for (long i = 0; i < ticks; i++) tick();
            }
            // The config screen gets a null parent. Mod Menu passes its own mod list screen, so
            // closing the config there returns to that list.
            case "modmenu" -> mc.setScreen(modMenu.getFirst().getModConfigScreenFactory().create(null));
            case "click" -> {
                MouseButtonEvent event = new MouseButtonEvent(Double.parseDouble(a[0]), Double.parseDouble(a[1]), 0);
                screen().mouseClicked(event, false);
                if (mc.screen != null) mc.screen.mouseReleased(event);
            }
            case "scroll" -> screen().mouseScrolled(Double.parseDouble(a[0]), Double.parseDouble(a[1]), 0, Double.parseDouble(a[2]));
            case "type" -> screen().typeText(rest);
            case "esc" -> screen().onClose();
            case "render" -> render(Path.of(rest));
            default -> System.out.println("  unknown command");
        }
    }

    private Screen screen() {
        if (mc.screen == null) throw new IllegalStateException("no screen is open");
        return mc.screen;
    }

    /** One client tick, 50 ms after the last: queued tasks, then the end-of-tick listeners. */
    private void tick() throws InterruptedException {
        nextTickNanos = Math.max(nextTickNanos + 50_000_000L, System.nanoTime());
        long sleep = nextTickNanos - System.nanoTime();
        if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
        mc.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /** One frame: the HUD elements, the open screen, then the toasts; saved as PNG, texts printed. */
    private void render(Path file) throws Exception {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        g.fill(0, 0, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, mc.level != null ? 0xFF6A8F4E : 0xFF2B2B2B);
        for (HudElement element : List.copyOf(HudElementRegistry.elements().values())) {
            element.extractRenderState(g, DeltaTracker.ZERO);
        }
        // The mouse is placed at -1,-1, so nothing shows as hovered. Minecraft passes the real
        // cursor position.
        if (mc.screen != null) mc.screen.extractRenderState(g, -1, -1, 0f);
        int y = 0;
        for (SystemToast toast : mc.getToastManager().shown()) {
            int x = Minecraft.GUI_WIDTH - 160;
            // A flat dark box is drawn here, where Minecraft draws the toast's background sprite.
            g.fill(x, y, x + 160, y + 32, 0xF0202020);
            g.text(mc.font, toast.title(), x + 8, y + 7, 0xFFFFFF00, false);
            g.text(mc.font, toast.subtitle(), x + 8, y + 18, 0xFFFFFFFF, false);
            y += 32;
        }
        if (file.getParent() != null) java.nio.file.Files.createDirectories(file.getParent());
        ImageIO.write(g.image(), "png", file.toFile());
        for (GuiGraphicsExtractor.DrawnText text : g.texts()) {
            System.out.println("  text " + text.x() + "," + text.y() + ": " + text.text());
        }
    }
}
