/*
 * Holds every setting as a public field with a default, grouped into three nested sections. On
 * startup, Amaranthus loads the whole object from config/chionanthus.cfg, then saves it straight
 * back to the same file. When the watcher reloads, it loads a fresh instance and rejects the whole
 * file if any of three fields is out of range. ConfigReloadHandler then compares only some of the
 * fields against the previous instance and logs the differences.
 */
package com.beldavia.chionanthus;

import com.beldavia.Amaranthus.Comment;
import com.beldavia.Amaranthus.InlineComment;
import com.beldavia.Amaranthus.SectionComment;

/**
 * Configuration class for Chionanthus network optimization mod.
 * 
 * <p>This configuration uses the Amaranthus library for automatic loading and saving.
 * Settings with the inline comment "Hot-reloadable" can be changed at runtime without restart.
 */
public class ModConfig {
    /**
     * On reload, only maxPacketSize, compressionLevel and flushConsolidation from this section are
     * compared and logged.
     */
    @SectionComment("Network Optimization Settings")
    public Networking networking = new Networking();
    
    @SectionComment("Debug & Monitoring Settings")
    public Debug debug = new Debug();
    
    /**
     * No field in this section is validated on reload or compared by the reload handler.
     */
    @SectionComment("Server List Optimization Settings")
    public ServerList serverList = new ServerList();
    
    /**
     * Networking configuration for packet optimization and compression
     */
    public static class Networking {
        /**
         * 8 * 1024 * 1024 gives 8388608. A reloaded value of 0 or below fails validation, and the
         * old config is kept.
         */
        @Comment("Maximum allowed packet size in bytes. Default: 8MB (8388608)")
        @InlineComment("Hot-reloadable")
        public int maxPacketSize = 8 * 1024 * 1024;
        
        /**
         * A reloaded value outside -1..9, such as 10, fails validation, and every change in that
         * file is discarded.
         */
        @Comment("Compression level for packet compression (-1 = Default, 0 = No Compression, 1-9 = Compression Level)")
        @InlineComment("Hot-reloadable")
        public int compressionLevel = -1;
        
        /**
         * A change here is logged as a warning on reload. The fields after it in this section are
         * not compared at all.
         */
        @Comment("Enable flush consolidation to reduce syscalls. May slightly increase latency but improves throughput.")
        @InlineComment("Requires reconnection to apply changes")
        public boolean flushConsolidation = true;
        
        @Comment("Enable adaptive flush timing based on packet volume")
        @InlineComment("Requires reconnection to apply changes")
        public boolean adaptiveFlushTiming = true;
        
        @Comment("Enable tick-aligned packet batching for better performance")
        @InlineComment("Requires reconnection to apply changes")
        public boolean tickAlignedBatching = true;
        
        @Comment("Enable thread-specific flush optimization")
        @InlineComment("Requires reconnection to apply changes")
        public boolean threadSpecificOptimization = true;
        
        @Comment("Base flush consolidation threshold (will be adjusted adaptively)")
        @InlineComment("Requires reconnection to apply changes")
        public int baseFlushThreshold = 256;
        
        @Comment("Maximum time in ms to defer flush (latency cap)")
        @InlineComment("Requires reconnection to apply changes")
        public int maxFlushDelayMs = 50;
    }
    
    /**
     * Debug and monitoring configuration
     */
    public static class Debug {
        /**
         * Switching this from true to false on reload calls ConnectionMetrics.reset().
         */
        @Comment("Enable performance metrics logging. WARNING: Impacts performance! Only use for testing.")
        @InlineComment("Hot-reloadable")
        public boolean enableMetrics = false;
        
        /**
         * A reloaded value below 1 fails validation, and the old config is kept.
         */
        @Comment("Metrics logging interval in seconds")
        @InlineComment("Hot-reloadable")
        public int metricsInterval = 10;
        
        /**
         * Read once in onInitialize to decide whether the watcher starts. Turning it off at
         * runtime only logs a warning while the watcher keeps running. Turning it on at runtime
         * starts no watcher.
         */
        @Comment("Enable hot-reload of configuration file.")
        public boolean enableHotReload = true;
    }
    
    /**
     * Server list ping optimization configuration.
     * 
     * <p>Controls thread pool sizing and timeout handling for server list pinging.
     * All settings require game restart to take effect.
     */
    public static class ServerList {
        @Comment("Enable server list ping optimizations (dynamic thread pools, timeout handling)")
        @InlineComment("Requires game restart to apply changes")
        public boolean enableOptimizations = true;
        
        @Comment("Minimum threads for server pinging")
        @InlineComment("Requires game restart")
        public int minThreads = 10;
        
        @Comment("Maximum threads for server pinging")
        @InlineComment("Requires game restart")
        public int maxThreads = 100;
        
        @Comment("Thread overhead added to server count when calculating pool size")
        @InlineComment("Requires game restart")
        public int threadOverhead = 5;
        
        @Comment("Thread keep-alive time in seconds")
        @InlineComment("Requires game restart")
        public long threadKeepAliveSeconds = 60L;
        
        @Comment("Pool recreation threshold in milliseconds (prevents resource drift)")
        @InlineComment("Requires game restart")
        public long poolRecreationThresholdMs = 30000L;
        
        @Comment("Ping timeout in seconds (prevents UI freezes on unresponsive servers)")
        @InlineComment("Requires game restart")
        public int pingTimeoutSeconds = 5;
    }
}
