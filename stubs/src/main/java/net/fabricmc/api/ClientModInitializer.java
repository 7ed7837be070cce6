// Stand-in for Fabric Loader: a plain replacement of the members the mod calls, not the real class.
package net.fabricmc.api;

/** The "client" entrypoint of fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
