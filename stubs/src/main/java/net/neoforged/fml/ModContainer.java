// Stand-in for NeoForge's ModContainer: a loaded mod and the configs it registers.
package net.neoforged.fml;

import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    /** Loads the spec from config/MODID-TYPE.toml, corrected and written back. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }
}
