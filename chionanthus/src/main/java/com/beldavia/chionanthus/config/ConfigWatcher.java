package com.beldavia.chionanthus.config;

import com.beldavia.Amaranthus;
import com.beldavia.chionanthus.ModConfig;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the configuration file for changes and triggers a reload.
 * 
 * <p>This class monitors the configuration file for external modifications
 * and automatically reloads the configuration when changes are detected.
 * 
 * <h2>Usage</h2>
 * <pre>{@code
 * ConfigWatcher watcher = new ConfigWatcher(configPath, ModConfig.class, initialConfig);
 * watcher.registerListener(newConfig -> {
 *     // React to configuration changes
 * });
 * watcher.start();
 * }</pre>
 * 
 * <h2>Threading</h2>
 * <p>The watcher runs in a background daemon thread.
 */
public class ConfigWatcher implements AutoCloseable {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigWatcher.class);
    /**
     * Each file event restarts the 500 ms window. A save that produces several events therefore
     * reloads once, about 500 ms after the last event.
     */
    private static final long DEBOUNCE_MS = 500; // Wait 500ms after last change before reloading
    
    private final Path configPath;
    private final Class<ModConfig> configClass;
    /**
     * Guarded by synchronizing on the list itself, because registration and notification can
     * happen on different threads.
     */
    private final List<Consumer<ModConfig>> listeners = new ArrayList<>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Timestamp of the latest event. A debounce thread reloads only if this still equals the value
     * it recorded. Two events in the same millisecond share a value, and each of their threads
     * then reloads.
     */
    private final AtomicLong lastModified = new AtomicLong(0);
    
    private Thread watchThread;
    private WatchService watchService;
    /**
     * Written by debounce threads and read through get() from other threads.
     */
    private volatile ModConfig currentConfig;
    
    /**
     * Creates a new configuration watcher.
     * 
     * @param configPath Path to the configuration file
     * @param configClass Configuration class type
     * @param initialConfig Initial configuration instance
     */
    public ConfigWatcher(Path configPath, Class<ModConfig> configClass, ModConfig initialConfig) {
        this.configPath = configPath;
        this.configClass = configClass;
        this.currentConfig = initialConfig;
    }
    
    /**
     * Registers a listener to be notified when configuration changes.
     * 
     * @param listener Consumer that receives the new configuration
     */
    public void registerListener(Consumer<ModConfig> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    
    /**
     * Starts watching the configuration file for changes.
     * 
     * <p>This will spawn a background daemon thread that monitors the file system
     * for modifications to the config file.
     */
    public void start() {
        // getAndSet makes a second start a no-op and prevents a second loop thread.
        if (running.getAndSet(true)) {
            LOGGER.warn("[Chionanthus][ConfigWatcher] Already running");
            return;
        }
        
        try {
            Path configDir = configPath.getParent();
            // getParent() is null for a bare file name, so the current directory is watched
            // instead.
            if (configDir == null) {
                configDir = Paths.get(".");
            }
            
            // Ensure the directory exists
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
            }
            
            // Create watch service
            watchService = FileSystems.getDefault().newWatchService();
            // A WatchService watches directories, not files. The whole directory is registered,
            // and events are filtered by file name in the loop. CREATE is included so that
            // replacing the file with a new one also triggers a reload. Deletion is not watched.
            configDir.register(watchService, 
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_CREATE);
            
            // Start watch thread
            watchThread = new Thread(this::watchLoop, "ConfigWatcher");
            // Daemon, so the watcher never keeps the JVM alive on exit.
            watchThread.setDaemon(true);
            watchThread.start();
            
            LOGGER.info("[Chionanthus][ConfigWatcher] Started watching {}", configPath);
            
        } catch (IOException e) {
            LOGGER.error("[Chionanthus][ConfigWatcher] Failed to start watching", e);
            // Clearing the flag lets start be retried after a failure.
            running.set(false);
        }
    }
    
    /**
     * Stops watching the configuration file.
     */
    public void stop() {
        // Makes stop and close safe to call more than once.
        if (!running.getAndSet(false)) {
            return;
        }
        
        if (watchThread != null) {
            // The interrupt breaks take() out of its wait. The join waits at most 1 s, so stop can
            // return while the thread is still alive.
            watchThread.interrupt();
            try {
                watchThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        if (watchService != null) {
            try {
                // If the loop is still blocked in take(), closing the service makes it throw. The
                // loop catches that, sees running is false, and exits.
                watchService.close();
            } catch (IOException e) {
                LOGGER.error("[Chionanthus][ConfigWatcher] Error closing watch service", e);
            }
        }
        
        LOGGER.info("[Chionanthus][ConfigWatcher] Stopped");
    }
    
    /**
     * Forces an immediate reload of the configuration.
     * 
     * <p>This bypasses the debounce timer and reloads immediately.
     */
    public void forceReload() {
        LOGGER.info("[Chionanthus][ConfigWatcher] Forcing reload...");
        // Runs on the calling thread and skips validation of timing, but not validation of values.
        reloadConfig();
    }
    
    /**
     * Gets the current configuration instance.
     * 
     * @return Current configuration state
     */
    public ModConfig get() {
        return currentConfig;
    }
    
    @Override
    public void close() {
        stop();
    }
    
    /**
     * Main watch loop that monitors file system events.
     */
    private void watchLoop() {
        while (running.get()) {
            try {
                // Blocks until at least one event arrives in the watched directory.
                WatchKey key = watchService.take();
                
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    
                    // OVERFLOW means events were dropped. It is skipped, so a lost change is only
                    // picked up at the next event for the file.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    // The context is relative to the registered directory, so it is compared with
                    // the file name alone.
                    Path changed = ev.context();
                    
                    // Check if it's our config file
                    if (changed.equals(configPath.getFileName())) {
                        // Each matching event starts its own debounce thread. A burst of events
                        // creates one short-lived thread per event.
                        handleFileChange();
                    }
                }
                
                // Without reset the key stops delivering events, and later edits would go
                // unnoticed.
                key.reset();
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other error is logged and the loop continues for as long as running is true.
                LOGGER.error("[Chionanthus][ConfigWatcher] Error in watch loop", e);
            }
        }
    }
    
    /**
     * Handles detected file changes with debouncing.
     */
    private void handleFileChange() {
        long now = System.currentTimeMillis();
        lastModified.set(now);
        
        // Start a thread to reload after debounce period
        Thread debounceThread = new Thread(() -> {
            try {
                Thread.sleep(DEBOUNCE_MS);
                
                // Check if another change happened while we were sleeping
                if (lastModified.get() == now) {
                    reloadConfig();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "ConfigWatcher-Debounce");
        
        debounceThread.setDaemon(true);
        debounceThread.start();
    }
    
    /**
     * Reloads the configuration and notifies listeners.
     */
    private void reloadConfig() {
        try {
            LOGGER.info("[Chionanthus][ConfigWatcher] Reloading configuration from {}", configPath);
            
            ModConfig oldConfig = currentConfig;
            // A parse or I/O failure here lands in the catch below, and currentConfig stays
            // unchanged.
            ModConfig newConfig = Amaranthus.load(configPath, configClass);
            
            // Validate the new configuration
            if (!validateConfig(newConfig)) {
                LOGGER.error("[Chionanthus][ConfigWatcher] Configuration validation failed, keeping old config");
                return;
            }
            
            // Update current config
            currentConfig = newConfig;
            
            // Notify listeners
            notifyListeners(oldConfig, newConfig);
            
            LOGGER.info("[Chionanthus][ConfigWatcher] Configuration reloaded successfully");
            
        } catch (Exception e) {
            LOGGER.error("[Chionanthus][ConfigWatcher] Failed to reload configuration, keeping old config", e);
        }
    }
    
    /**
     * Validates a newly loaded configuration.
     * 
     * @param config Configuration to validate
     * @return true if valid, false otherwise
     */
    private boolean validateConfig(ModConfig config) {
        // Basic sanity checks
        
        if (config.networking.maxPacketSize <= 0) {
            // Example: a maxPacketSize of 0 rejects the whole file, including any valid changes to
            // other settings.
            LOGGER.error("[Chionanthus][ConfigWatcher] Invalid maxPacketSize: {}", config.networking.maxPacketSize);
            return false;
        }
        
        if (config.debug.metricsInterval < 1) {
            LOGGER.error("[Chionanthus][ConfigWatcher] Invalid metricsInterval: {}", config.debug.metricsInterval);
            return false;
        }
        
        if (config.networking.compressionLevel < -1 || config.networking.compressionLevel > 9) {
            LOGGER.error("[Chionanthus][ConfigWatcher] Invalid compressionLevel: {}", config.networking.compressionLevel);
            return false;
        }
        
        return true;
    }
    
    /**
     * Notifies all registered listeners of configuration changes.
     * 
     * @param oldConfig Previous configuration
     * @param newConfig New configuration
     */
    private void notifyListeners(ModConfig oldConfig, ModConfig newConfig) {
        List<Consumer<ModConfig>> listenersCopy;
        synchronized (listeners) {
            // The list is copied under the lock so listeners run without holding it. A listener
            // can therefore register another listener without a ConcurrentModificationException.
            listenersCopy = new ArrayList<>(listeners);
        }
        
        for (Consumer<ModConfig> listener : listenersCopy) {
            try {
                // Listeners receive only the new config. The old instance has to be read from
                // their own state before it is replaced.
                listener.accept(newConfig);
            } catch (Exception e) {
                // A failing listener is logged and the remaining listeners still run.
                LOGGER.error("[Chionanthus][ConfigWatcher] Listener threw exception", e);
            }
        }
    }
}
