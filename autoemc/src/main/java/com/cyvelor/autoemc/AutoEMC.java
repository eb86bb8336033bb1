/*
 * Mod entry point for the autoemc mod id. It registers the common config spec, then subscribes the
 * EMCAutoFiller class to NeoForge's game event bus.
 */
package com.cyvelor.autoemc;

import com.cyvelor.autoemc.config.AutoEMCConfig;
import com.cyvelor.autoemc.scanner.EMCAutoFiller;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("autoemc")
public class AutoEMC {
    public static final Logger LOGGER = LoggerFactory.getLogger("AutoEMC");

    public AutoEMC(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.COMMON, AutoEMCConfig.COMMON_SPEC);
        // Registering a class rather than an instance subscribes only its static event handlers.
        NeoForge.EVENT_BUS.register(EMCAutoFiller.class);
    }
}
