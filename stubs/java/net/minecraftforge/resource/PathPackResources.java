// Stand-in for Forge 47's PathPackResources, not the real class: a pack that is a folder on disk.
package net.minecraftforge.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.PackResources;

public class PathPackResources implements PackResources {
    private final String packId;
    private final boolean builtin;
    private final Path source;

    public PathPackResources(String packId, boolean builtin, Path source) {
        this.packId = packId;
        this.builtin = builtin;
        this.source = source;
    }

    @Override
    public InputStream getRootResource(String path) throws IOException {
        Path file = source.resolve(path);
        return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
    }

    @Override
    public String packId() { return packId; }
}
