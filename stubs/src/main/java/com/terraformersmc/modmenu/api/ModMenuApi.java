// Stand-in for Mod Menu: a plain replacement of the members the mod calls, not the real class.
package com.terraformersmc.modmenu.api;

/** The "modmenu" entrypoint: gives the factory of the mod's settings screen. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
