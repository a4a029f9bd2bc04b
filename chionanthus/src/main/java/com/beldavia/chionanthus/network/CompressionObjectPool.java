package com.beldavia.chionanthus.network;

import com.beldavia.chionanthus.Chionanthus;
import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.slf4j.Logger;

/**
 * Object pool for Java Compression objects (Deflater/Inflater) to reduce allocation overhead.
 * Uses ThreadLocal pools to maintain thread-safety while allowing reuse.
 * 
 * Metrics Collection:
 * - Tracks pool acquire operations
 * - Periodic logging of pool statistics
 * - Useful for understanding compression object reuse rates
 */
public class CompressionObjectPool {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final AtomicLong inflaterAcquireCount = new AtomicLong();
    private static final AtomicLong deflaterAcquireCount = new AtomicLong();
    private static final AtomicLong lastMetricsLog = new AtomicLong(System.currentTimeMillis());
    /**
     * Inflater(false) and Deflater(DEFAULT_COMPRESSION, false) read and write the zlib header.
     */
    private static final ThreadLocal<Inflater> INFLATER_POOL = ThreadLocal.withInitial(() -> new Inflater(false));
    private static final ThreadLocal<Deflater> DEFLATER_POOL = ThreadLocal.withInitial(() -> new Deflater(Deflater.DEFAULT_COMPRESSION, false));

    /**
     * Acquires an Inflater from the pool, or creates a new one if pool is empty.
     * Inflater is reset before use.
     * 
     * @return Inflater instance
     */
    public static Inflater acquireInflater() {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            inflaterAcquireCount.incrementAndGet();
            maybeLogMetrics();
        }

        // Every call on a thread returns the same instance and resets it, so a caller must be
        // finished with it before that thread acquires again.
        Inflater inflater = INFLATER_POOL.get();
        inflater.reset();
        return inflater;
    }
    
    /**
     * Releases an Inflater back to the pool. No-op as we use ThreadLocal
     * which always reuses the same instance per thread.
     */
    public static void releaseInflater(Inflater inflater) {

    }

    /**
     * Acquires a Deflater from the pool, or creates a new one if pool is empty.
     * Deflater is reset before use.
     * 
     * @return Deflater instance
     */
    public static Deflater acquireDeflater(int compressionLevel) {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            deflaterAcquireCount.incrementAndGet();
            maybeLogMetrics();
        }

        Deflater deflater = DEFLATER_POOL.get();
        deflater.reset();
        // Setting the level after reset makes the requested level apply to the next compression.
        deflater.setLevel(compressionLevel);
        return deflater;
    }
    
    /**
     * Releases a Deflater back to the pool. No-op as we use ThreadLocal
     * which always reuses the same instance per thread.
     */
    public static void releaseDeflater(Deflater deflater) {

    }

    /**
     * Logs metrics if enough time has passed since last log (based on config).
     */
    private static void maybeLogMetrics() {
        if (!Chionanthus.CONFIG.debug.enableMetrics) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastLog = lastMetricsLog.get();
        // metricsInterval is in seconds. Multiplying by 1000L keeps the product in long
        // arithmetic.
        long intervalMs = Chionanthus.CONFIG.debug.metricsInterval * 1000L;
        
        if (now - lastLog >= intervalMs) {
            // Only the thread that wins the compare-and-set logs, so concurrent callers produce
            // one log per interval.
            if (lastMetricsLog.compareAndSet(lastLog, now)) {
                logMetrics();
            }
        }
    }
    
    /**
     * Logs compression object pool metrics immediately, regardless of interval.
     * Useful for periodic status updates.
     */
    public static void logMetrics() {
        if (!Chionanthus.CONFIG.debug.enableMetrics) {
            return;
        }

        long inflaterAcquires = inflaterAcquireCount.get();
        long deflaterAcquires = deflaterAcquireCount.get();

        LOGGER.info("[Chionanthus] Compression Pool Metrics:");
        LOGGER.info("  Inflater acquires: {} (total)", inflaterAcquires);
        LOGGER.info("  Deflater acquires: {} (total)", deflaterAcquires);
    }

    /**
     * Resets metric counters (useful for testing or periodic resets).
     */
    public static void resetMetrics() {
        // Counters go back to zero and the log interval restarts from now.
        inflaterAcquireCount.set(0);
        deflaterAcquireCount.set(0);
        lastMetricsLog.set(System.currentTimeMillis());
    }
    
}
