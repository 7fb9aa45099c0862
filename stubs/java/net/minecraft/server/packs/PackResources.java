// Stand-in for Minecraft 1.20.1's PackResources, not the real class: reads files from a pack's root.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;

public interface PackResources extends AutoCloseable {
    /** The file at this path of the pack, or null when the pack has none. */
    InputStream getRootResource(String path) throws IOException;

    String packId();

    @Override
    default void close() {}
}
