// Stand-in for Fabric Loader: a plain replacement of the members the mod calls, not the real class.
package net.fabricmc.api;

/** The "main" entrypoint of fabric.mod.json. */
public interface ModInitializer {
    void onInitialize();
}
