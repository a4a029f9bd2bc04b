package com.beldavia.chionanthus.config;

import com.beldavia.chionanthus.Chionanthus;
import com.beldavia.chionanthus.ModConfig;
import com.beldavia.chionanthus.network.ConnectionMetrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles runtime configuration changes for hot-reload support.
 * 
 * <p>This handler swaps in the new configuration and logs detected changes.
 * 
 * <h2>Hot-Reloadable Settings</h2>
 * <ul>
 * <li>debug.enableMetrics - Metrics are reset when disabled</li>
 * <li>debug.metricsInterval - Applied to next logging cycle</li>
 * <li>networking.maxPacketSize</li>
 * <li>networking.compressionLevel</li>
 * </ul>
 * 
 * <h2>Not Applied Immediately</h2>
 * <ul>
 * <li>debug.enableHotReload - Disabling takes effect after restart</li>
 * <li>networking.flushConsolidation - Requires reconnection</li>
 * </ul>
 */
public class ConfigReloadHandler {
    
    /**
     * This logger is named after the class rather than the mod, so messages carry the
     * "[Chionanthus]" prefix by hand.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigReloadHandler.class);
    
    /**
     * Called when configuration changes are detected.
     * 
     * <p>Compares old and new configurations and logs the differences.
     * Logs warnings for settings that do not take effect immediately.
     * 
     * @param oldConfig Previous configuration state
     * @param newConfig Newly loaded configuration
     */
    public static void onConfigReload(ModConfig oldConfig, ModConfig newConfig) {
        // Assigning Chionanthus.CONFIG is the only step that makes a hot-reloadable setting take
        // effect. The rest of this method just compares the two instances and logs. oldConfig has
        // to be the instance that was current before this call, or the diffs will be wrong. This
        // runs on the watcher's debounce thread, or on whichever thread calls forceReload.
        LOGGER.info("[Chionanthus] Processing configuration changes...");
        
        // Update global CONFIG reference
        Chionanthus.CONFIG = newConfig;
        
        // Check networking changes
        handleNetworkingChanges(oldConfig, newConfig);
        
        // Check debug changes
        handleDebugChanges(oldConfig, newConfig);
    }
    
    /**
     * Handles networking configuration changes.
     */
    private static void handleNetworkingChanges(ModConfig oldConfig, ModConfig newConfig) {
        // Hot-reloadable networking settings
        if (oldConfig.networking.maxPacketSize != newConfig.networking.maxPacketSize) {
            // "Applied immediately" relies on code reading CONFIG again after the swap. Nothing
            // here pushes the new value anywhere.
            LOGGER.info("[Chionanthus] maxPacketSize changed: {} → {} (applied immediately)",
                oldConfig.networking.maxPacketSize, newConfig.networking.maxPacketSize);
        }
        
        if (oldConfig.networking.compressionLevel != newConfig.networking.compressionLevel) {
            LOGGER.info("[Chionanthus] compressionLevel changed: {} → {} (applied immediately)",
                oldConfig.networking.compressionLevel, newConfig.networking.compressionLevel);
        }
        
        // Requires-reconnection networking settings
        if (oldConfig.networking.flushConsolidation != newConfig.networking.flushConsolidation) {
            // Only flushConsolidation is compared here. Changes to the other reconnection settings
            // are not reported.
            LOGGER.warn("[Chionanthus] flushConsolidation changed: {} → {}",
                oldConfig.networking.flushConsolidation, newConfig.networking.flushConsolidation);
            LOGGER.warn("[Chionanthus] \u26a0\ufe0f  This change requires reconnection to take effect!");
        }
    }
    
    /**
     * Handles debug configuration changes.
     */
    private static void handleDebugChanges(ModConfig oldConfig, ModConfig newConfig) {
        // Hot-reloadable: enableMetrics
        if (oldConfig.debug.enableMetrics != newConfig.debug.enableMetrics) {
            if (newConfig.debug.enableMetrics) {
                LOGGER.info("[Chionanthus] Metrics enabled (hot-reloaded)");
            } else {
                // The reset happens only on the enabled-to-disabled transition, not when metrics
                // are turned on.
                LOGGER.info("[Chionanthus] Metrics disabled (hot-reloaded)");
                // Reset metrics when disabled
                ConnectionMetrics.reset();
            }
        }
        
        // Hot-reloadable: metricsInterval
        if (oldConfig.debug.metricsInterval != newConfig.debug.metricsInterval) {
            // Values below 1 never reach this point, because the watcher rejects such a config
            // before notifying.
            LOGGER.info("[Chionanthus] metricsInterval changed: {}s → {}s (applied to next cycle)",
                oldConfig.debug.metricsInterval, newConfig.debug.metricsInterval);
        }
        
        // Requires-restart: enableHotReload
        if (oldConfig.debug.enableHotReload != newConfig.debug.enableHotReload) {
            if (newConfig.debug.enableHotReload) {
                LOGGER.info("[Chionanthus] Hot-reload re-enabled");
            } else {
                // The watcher loop checks only its own running flag, so this setting does not stop
                // it. Later edits keep being reloaded until restart.
                LOGGER.warn("[Chionanthus] Hot-reload disabled - this will take effect after restart");
                LOGGER.warn("[Chionanthus] \u26a0\ufe0f  Current watcher will continue until server restart");
            }
        }
    }
}
