// Stand-in for the game (Minecraft): a plain replacement of the members the mod calls, not the real class.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Resources are assets/NAMESPACE/PATH on the classpath. */
public final class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        return Optional.ofNullable(ResourceManager.class.getClassLoader()
                .getResource("assets/" + id.namespace() + "/" + id.path())).map(Resource::new);
    }
}
