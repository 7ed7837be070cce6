// Stand-in for Fabric API: a plain replacement of the members the mod calls, not the real class.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Keeps the attached HUD elements in order; the host draws them every frame. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    public static Map<Identifier, HudElement> elements() {
        return ELEMENTS;
    }
}
