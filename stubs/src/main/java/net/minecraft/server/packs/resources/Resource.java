// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A file of a loaded resource pack; here, one found on the classpath. */
public record Resource(URL url) {
    public InputStream open() throws IOException {
        return url.openStream();
    }
}
