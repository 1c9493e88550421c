// Stand-in for Fabric Loader's FabricLoader: the game's config folder is config/ under the working directory,
// or the folder that the system property fabric.configDir names (tests use a temporary one).
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        // Unlike Fabric Loader, this does not create the folder when it is missing.
        return Path.of(System.getProperty("fabric.configDir", "config")).toAbsolutePath();
    }
}
