package com.beldavia.chionanthus;

import com.beldavia.Amaranthus;
import com.beldavia.chionanthus.config.ConfigReloadHandler;
import com.beldavia.chionanthus.config.ConfigWatcher;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chionanthus - Minecraft Network Optimization Mod
 * 
 * <p>Configuration: config/chionanthus.cfg
 * 
 * <p>Loads the configuration on startup and, if enabled, watches the file
 * for changes and hot-reloads it.
 */
public class Chionanthus implements ModInitializer {
    /** Mod identifier */
    public static final String MOD_ID = "chionanthus";
    
    /** Logger for the mod */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    /** Global configuration instance with volatile visibility */
    public static volatile ModConfig CONFIG;
    
    /** Config watcher for hot-reload */
    private static ConfigWatcher configWatcher;

    /**
     * Runs once at mod startup. Every later change to CONFIG comes from the watcher's debounce
     * thread, which is why the field is volatile.
     */
    @Override
    public void onInitialize() {
        LOGGER.info("Initializing Chionanthus...");

        // Load configuration using Amaranthus
        Path configPath = Path.of("config", "chionanthus.cfg");
        // This initial load is not checked by ConfigWatcher's validation. Only reloaded files are
        // rejected for out-of-range values.
        CONFIG = Amaranthus.load(configPath, ModConfig.class);
        
        // Save the loaded configuration back to disk
        Amaranthus.save(CONFIG, configPath);
        
        // Start config watcher for hot-reload
        if (CONFIG.debug.enableHotReload) {
            // The watcher starts after the save above, so the startup write to the file does not
            // trigger a reload.
            LOGGER.info("Hot-reload enabled, starting configuration watcher...");
            configWatcher = new ConfigWatcher(configPath, ModConfig.class, CONFIG);
            // CONFIG is read before the handler runs, because the handler is what replaces it with
            // newConfig.
            configWatcher.registerListener(newConfig -> ConfigReloadHandler.onConfigReload(CONFIG, newConfig));
            configWatcher.start();
        } else {
            LOGGER.info("Hot-reload disabled");
        }
        
        // Register shutdown hook to stop the watcher
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // configWatcher stays null when hot-reload is off, hence the check.
            if (configWatcher != null) {
                LOGGER.info("Shutting down configuration watcher...");
                configWatcher.close();
            }
        }, "Chionanthus-Shutdown"));
    }
}
