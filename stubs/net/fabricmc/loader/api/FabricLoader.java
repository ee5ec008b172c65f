// Stand-in for Fabric Loader's FabricLoader (not served here): the config folder is config/ under the
// game directory that the stand-in client (net.minecraft.class_310) was started in.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.minecraft.class_310;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> class_310.method_1551().gameDir.resolve("config");
    }

    Path getConfigDir();
}
