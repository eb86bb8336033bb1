// Stand-in for NeoForge's FMLPaths: the game directory is the current directory, config/ lies under it.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(Path.of("").toAbsolutePath()),
    CONFIGDIR(Path.of("").toAbsolutePath().resolve("config"));

    private final Path path;

    FMLPaths(Path path) {
        this.path = path;
    }

    public Path get() {
        return path;
    }
}
