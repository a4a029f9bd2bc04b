package com.beldavia.chionanthus.mixin;

import com.beldavia.chionanthus.Chionanthus;
import com.beldavia.chionanthus.duck.ServerSelectionListDuck;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_4267;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Manages the server list pinger thread pool with dynamic sizing and periodic recreation.
 * Uses Duck interface pattern for clean cross-mixin communication.
 */
@Mixin(class_4267.class)
public class ServerSelectionListMixin implements ServerSelectionListDuck {

    private static final Logger LOGGER = LogUtils.getLogger();
    
    @Shadow
    @Final
    @Mutable
    private static ThreadPoolExecutor field_19105;
    
    @Shadow 
    private List<class_4267.class_4270> field_19109;
    
    @Unique
    private static ScheduledExecutorService chionanthus$timeoutExecutor;
    
    @Unique
    private static long chionanthus$lastPoolRecreation = 0;
    
    /**
     * Example: 6 pinger threads give 12 timeout threads.
     */
    @Unique
    private static final int TIMEOUT_THREAD_MULTIPLIER = 2;

    /**
     * After the ServerSelectionList is constructed, initialize our thread pools.
     * The static pool is replaced if it is missing or shut down.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void chionanthus$onInit(CallbackInfo ci) {
        // With optimizations off, the pools are never created, recreated or shut down by this
        // class.
        if (!Chionanthus.CONFIG.serverList.enableOptimizations) {
            return;
        }
        chionanthus$initializeThreadPools();
    }
    
    /**
     * Before updateOnlineServers is called, check if we should recreate the thread pool.
     */
    @Inject(method = "updateOnlineServers", at = @At("HEAD"))
    private void chionanthus$onUpdateEntries(CallbackInfo ci) {
        if (!Chionanthus.CONFIG.serverList.enableOptimizations) {
            return;
        }
        
        // The screen keeps its list while the add or edit screen is open, so pools shut down
        // when it closed are built again here.
        chionanthus$initializeThreadPools();
        if (chionanthus$shouldRecreatePool()) {
            chionanthus$recreateThreadPools();
        }
    }
    
    /**
     * Initialize thread pools if they are missing or shut down.
     */
    @Unique
    private void chionanthus$initializeThreadPools() {
        // Create or recreate the main thread pool
        if (field_19105 == null || field_19105.isShutdown()) {
            int threadCount = chionanthus$calculateThreadCount();
            
            field_19105 = chionanthus$createThreadPool(threadCount);
            chionanthus$lastPoolRecreation = System.currentTimeMillis();
            
            LOGGER.info("[Chionanthus] Initialized server pinger pool with {} threads", 
                threadCount);
        }
        
        // Create timeout executor
        if (chionanthus$timeoutExecutor == null || chionanthus$timeoutExecutor.isShutdown()) {
            // Sized from the list at creation time. Recreation replaces only field_19105, so this
            // executor keeps its original size.
            int timeoutThreads = chionanthus$calculateThreadCount() * TIMEOUT_THREAD_MULTIPLIER;
            
            chionanthus$timeoutExecutor = Executors.newScheduledThreadPool(
                timeoutThreads,
                new ThreadFactoryBuilder()
                    .setNameFormat("Chionanthus Server Pinger Timeout #%d")
                    .setDaemon(true)
                    .setPriority(Thread.NORM_PRIORITY - 1)
                    .setUncaughtExceptionHandler((t, e) -> {
                        LOGGER.error("[Chionanthus] Uncaught exception in timeout thread", e);
                    })
                    .build()
            );
        }
    }
    
    /**
     * Determines if we should recreate the thread pool based on usage patterns.
     */
    @Unique
    private boolean chionanthus$shouldRecreatePool() {
        // A pool shut down with the screen is built again before this check, not recreated.
        if (field_19105 == null) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        long timeSinceRecreation = currentTime - chionanthus$lastPoolRecreation;
        
        // Get pool metrics
        int activeCount = field_19105.getActiveCount();
        int poolSize = field_19105.getPoolSize();
        long queueSize = field_19105.getQueue().size();
        
        // Recreation triggers:
        // 1. All threads (but at most one) are active and tasks are queued
        // 2. Pool is older than the configured threshold
        return (activeCount >= poolSize - 1 && queueSize > 0) ||
               timeSinceRecreation > Chionanthus.CONFIG.serverList.poolRecreationThresholdMs;
    }
    
    /**
     * Recreates thread pools with updated sizing.
     */
    private void chionanthus$recreateThreadPools() {
        // Shutdown existing pool gracefully. Its running and queued pings still finish on its own
        // threads, each within its timeout, so the calling thread does not wait for them.
        field_19105.shutdown();
        
        // Create new pool with updated sizing
        int threadCount = chionanthus$calculateThreadCount();
        // The new pool is sized from the list as it is now, so a grown list gets more threads
        // within the configured bounds.
        field_19105 = chionanthus$createThreadPool(threadCount);
        chionanthus$lastPoolRecreation = System.currentTimeMillis();
        
        LOGGER.debug("[Chionanthus] Recreated server pinger pool with {} threads", threadCount);
    }
    
    /**
     * Calculate thread count based on server list size and configuration.
     */
    @Unique
    private int chionanthus$calculateThreadCount() {
        // Example: 12 servers, threadOverhead 2, minThreads 4 and maxThreads 10 give min(14, 10) =
        // 10, then max(4, 10) = 10. If minThreads exceeds maxThreads, minThreads wins. An empty or
        // null list gives the overhead clamped the same way.
        int serverCount = field_19109 != null ? field_19109.size() : 0;
        
        // Base thread count on server list size with configured overhead
        int calculated = serverCount + Chionanthus.CONFIG.serverList.threadOverhead;
        
        // Apply configured min/max bounds
        return Math.max(Chionanthus.CONFIG.serverList.minThreads, 
                       Math.min(calculated, Chionanthus.CONFIG.serverList.maxThreads));
    }
    
    /**
     * Creates a new ThreadPoolExecutor with our settings.
     */
    @Unique
    private ThreadPoolExecutor chionanthus$createThreadPool(int threadCount) {
        // Core equals max and the queue is unbounded, so extra tasks wait instead of adding
        // threads. The constructor throws IllegalArgumentException if threadCount is below 1.
        // allowCoreThreadTimeOut throws unless threadKeepAliveSeconds is above zero.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
            threadCount,
            threadCount,
            Chionanthus.CONFIG.serverList.threadKeepAliveSeconds,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new ThreadFactoryBuilder()
                .setNameFormat("Chionanthus Server Pinger #%d")
                .setDaemon(true)
                .setPriority(Thread.NORM_PRIORITY)
                .setUncaughtExceptionHandler((t, e) -> {
                    LOGGER.error("[Chionanthus] Uncaught exception in pinger thread", e);
                })
                .build()
        );
        
        // Let idle core threads time out
        pool.allowCoreThreadTimeOut(true);
        
        // Set rejected execution handler to run locally if pool is saturated
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        
        return pool;
    }
    
    /**
     * Cleanup method called when the server list is removed (via Duck interface).
     */
    @Override
    public void chionanthus$shutdown() {
        // With optimizations off, the pools are left running.
        if (!Chionanthus.CONFIG.serverList.enableOptimizations) {
            return;
        }
        
        chionanthus$shutdownThreadPools();
    }
    
    @Override
    public ScheduledExecutorService chionanthus$getTimeoutExecutor() {
        return chionanthus$timeoutExecutor;
    }

    /**
     * Immediately shuts down all our thread pools.
     */
    @Unique
    private void chionanthus$shutdownThreadPools() {
        if (field_19105 != null) {
            // Running pings are interrupted and queued ones are dropped. The next list
            // construction or update sees isShutdown() and builds a fresh pool.
            field_19105.shutdownNow();
            LOGGER.debug("[Chionanthus] Shutdown server pinger pool");
        }
        
        if (chionanthus$timeoutExecutor != null) {
            chionanthus$timeoutExecutor.shutdownNow();
        }
    }
}
