// Stand-in for Forge 47's FMLPaths, not the real class: the game folder the host chooses and its config folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static Path gameDir = Path.of("run");

    /** Host: sets the game folder before any mod class is loaded. */
    public static void loadAbsolutePaths(Path gameDirectory) {
        gameDir = gameDirectory.toAbsolutePath().normalize();
    }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
