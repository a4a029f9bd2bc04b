/*
 * Collects process-wide networking statistics in static atomic counters, which the flush,
 * compression and decompression code feeds through the record methods, and reports them through
 * the logger. Every record method does nothing when the metrics config flag is off. The packet,
 * compression, decompression and flush recorders also call maybeLogMetrics, which writes a full
 * report at most once per configured interval. The adaptive, tick-aligned, thread-specific and
 * idle recorders only count, and their values appear in the next report or in a direct call to
 * logMetrics. reset zeroes the counters and restarts the logging interval.
 */
package com.beldavia.chionanthus.network;

import com.beldavia.chionanthus.Chionanthus;
import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Centralized metrics collection for Chionanthus networking optimizations.
 * Provides thread-safe counters and periodic logging.
 */
public class ConnectionMetrics {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private static final AtomicLong packetsReceived = new AtomicLong();
    private static final AtomicLong packetsSent = new AtomicLong();
    
    /**
     * Running sums of the sizes passed to recordCompression, kept beside its operation count so
     * logMetrics can report a ratio.
     */
    private static final AtomicLong bytesCompressed = new AtomicLong();
    private static final AtomicLong bytesUncompressed = new AtomicLong();
    private static final AtomicLong compressionOperations = new AtomicLong();
    
    /**
     * Filled by recordDecompression: bytesCompressedInput holds the compressed side and
     * bytesDecompressed the inflated side.
     */
    private static final AtomicLong bytesDecompressed = new AtomicLong();
    private static final AtomicLong bytesCompressedInput = new AtomicLong();
    private static final AtomicLong decompressionOperations = new AtomicLong();
    
    private static final AtomicLong flushesExecuted = new AtomicLong();
    private static final AtomicLong flushesSuppressed = new AtomicLong();
    private static final AtomicLong adaptiveFlushes = new AtomicLong();
    private static final AtomicLong totalBatchedPackets = new AtomicLong();
    /**
     * Holds the last threshold written by either recordAdaptiveFlush or recordThresholdAdjustment,
     * whichever ran last. It is volatile so the logging thread sees the latest write, and it stays
     * at 256 until one of them runs. reset leaves it unchanged.
     */
    private static volatile int currentAdaptiveThreshold = 256;
    
    private static final AtomicLong tickAlignedFlushes = new AtomicLong();
    private static final AtomicLong totalTickWrites = new AtomicLong();
    private static final AtomicLong renderThreadFlushes = new AtomicLong();
    private static final AtomicLong serverThreadFlushes = new AtomicLong();
    private static final AtomicLong nettyIoThreadFlushes = new AtomicLong();
    private static final AtomicLong idleWrites = new AtomicLong();
    
    /**
     * Time of the last report, read and advanced with compare-and-set so that only one of several
     * racing threads logs per interval.
     */
    private static final AtomicLong lastMetricsLog = new AtomicLong(System.currentTimeMillis());
    
    /**
     * Record a packet received.
     */
    public static void recordPacketReceived() {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            packetsReceived.incrementAndGet();
            // The counter is bumped before the interval check, so a report triggered by this call
            // already includes this packet.
            maybeLogMetrics();
        }
    }
    
    /**
     * Record a packet sent.
     */
    public static void recordPacketSent() {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            packetsSent.incrementAndGet();
            maybeLogMetrics();
        }
    }
    
    /**
     * Record a compression operation.
     * 
     * @param uncompressedSize Size before compression
     * @param compressedSize Size after compression
     */
    public static void recordCompression(int uncompressedSize, int compressedSize) {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            // Sizes are widened to long when added, so the totals can pass the int range without
            // wrapping.
            bytesUncompressed.addAndGet(uncompressedSize);
            bytesCompressed.addAndGet(compressedSize);
            compressionOperations.incrementAndGet();
            maybeLogMetrics();
        }
    }
    
    /**
     * Record a decompression operation.
     * 
     * @param compressedSize Size before decompression
     * @param decompressedSize Size after decompression
     */
    public static void recordDecompression(int compressedSize, int decompressedSize) {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            bytesCompressedInput.addAndGet(compressedSize);
            bytesDecompressed.addAndGet(decompressedSize);
            decompressionOperations.incrementAndGet();
            maybeLogMetrics();
        }
    }
    
    /**
     * Record a flush operation.
     * 
     * @param suppressed true if flush was suppressed (not executed)
     */
    public static void recordFlush(boolean suppressed) {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            if (suppressed) {
                flushesSuppressed.incrementAndGet();
            } else {
                flushesExecuted.incrementAndGet();
            }
            maybeLogMetrics();
        }
    }
    
    /**
     * Log metrics if enough time has passed since last log (based on config).
     */
    private static void maybeLogMetrics() {
        long now = System.currentTimeMillis();
        long lastLog = lastMetricsLog.get();
        // metricsInterval is in seconds. Multiplying by 1000L makes the product a long, so 30
        // becomes 30000 ms with no int overflow for large settings.
        long intervalMs = Chionanthus.CONFIG.debug.metricsInterval * 1000L;
        
        if (now - lastLog >= intervalMs) {
            // If another thread moved lastMetricsLog after the read above, the CAS fails and this
            // thread skips logging, so a burst of callers produces a single report.
            if (lastMetricsLog.compareAndSet(lastLog, now)) {
                logMetrics();
            }
        }
    }

    public static void recordAdaptiveFlush(int batchedPackets, int threshold) {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            adaptiveFlushes.incrementAndGet();
            totalBatchedPackets.addAndGet(batchedPackets);
            // Each call adds one operation and its batch size, and logMetrics divides the two. For
            // example, flushes of 100, 150 and 50 packets give 3 operations, 300 packets and a
            // 100.0 average.
            currentAdaptiveThreshold = threshold;
        }
    }

    public static void recordThresholdAdjustment(float packetsPerSecond, int newThreshold) {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            currentAdaptiveThreshold = newThreshold;
            // Logged at debug level on each adjustment rather than waiting for the periodic
            // report. The rate is formatted to one decimal, so 87.24 prints as 87.2.
            LOGGER.debug("[Chionanthus] Adaptive threshold adjusted: {} pps -> {} threshold",
                String.format("%.1f", packetsPerSecond), newThreshold);
        }
    }

    public static void recordTickAlignedFlush(int tickWrites) {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            tickAlignedFlushes.incrementAndGet();
            // Adds this flush's write count so logMetrics can report the average number of writes
            // per tick-aligned flush.
            totalTickWrites.addAndGet(tickWrites);
        }
    }

    public static void recordThreadSpecificFlush(String threadType, int batchedFlushes, int threshold) {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            // Only the three exact strings are counted. Any other thread type changes no counter.
            switch (threadType) {
                case "RENDER" -> renderThreadFlushes.incrementAndGet();
                case "SERVER" -> serverThreadFlushes.incrementAndGet();
                case "NETTY_IO" -> nettyIoThreadFlushes.incrementAndGet();
            }
        }
    }

    public static void recordIdleWrite() {
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            idleWrites.incrementAndGet();
        }
    }

    /**
     * Log current metrics to console.
     */
    public static void logMetrics() {
        // Returns before reading any counter when metrics are off, so a direct call logs nothing
        // even if the counters still hold values from when the flag was on.
        if (!Chionanthus.CONFIG.debug.enableMetrics) {
            return;
        }
        
        LOGGER.info("[Chionanthus] Connection Metrics:");
        LOGGER.info("  Packets: {} received, {} sent", 
            packetsReceived.get(), packetsSent.get());
        
        long compOps = compressionOperations.get();
        long decompOps = decompressionOperations.get();
        
        if (compOps > 0) {
            long uncompBytes = bytesUncompressed.get();
            long compBytes = bytesCompressed.get();
            // Compressed bytes over uncompressed bytes as a percentage. For example, 1000 bytes
            // compressed to 250 report 25.00%. A zero uncompressed total reports 0 instead of
            // dividing by zero.
            double ratio = uncompBytes > 0 ? (double) compBytes / uncompBytes : 0.0;
            LOGGER.info("  Compression: {} operations, {}% ratio ({} → {} bytes)",
                compOps, 
                String.format("%.2f", ratio * 100.0),
                uncompBytes, 
                compBytes);
        }
        
        if (decompOps > 0) {
            long compInput = bytesCompressedInput.get();
            long decompOutput = bytesDecompressed.get();
            // The same measure taken from the other direction, compressed input over inflated
            // output, so 250 bytes inflating to 1000 also report 25.00%.
            double ratio = decompOutput > 0 ? (double) compInput / decompOutput : 0.0;
            LOGGER.info("  Decompression: {} operations, {}% ratio ({} → {} bytes)",
                decompOps,
                String.format("%.2f", ratio * 100.0),
                compInput,
                decompOutput);
        }
        
        long flushExec = flushesExecuted.get();
        long flushSupp = flushesSuppressed.get();
        long flushTotal = flushExec + flushSupp;
        
        if (flushTotal > 0) {
            // Suppressed flushes as a share of all recorded flushes. For example, 30 executed and
            // 10 suppressed give 25.00%. The guard above keeps the divisor from being zero.
            double suppRatio = (double) flushSupp / flushTotal;
            LOGGER.info("  Flushes: {} executed, {} suppressed ({}% suppression)",
                flushExec,
                flushSupp,
                String.format("%.2f", suppRatio * 100.0));
        }
        
        long adaptiveFlush = adaptiveFlushes.get();
        if (adaptiveFlush > 0) {
            long batchedPkts = totalBatchedPackets.get();
            double avgBatch = (double) batchedPkts / adaptiveFlush;
            LOGGER.info("  Adaptive Flush: {} operations, {} avg batch size, {} current threshold",
                adaptiveFlush, 
                String.format("%.1f", avgBatch),
                currentAdaptiveThreshold);
        }
        
        long tickFlush = tickAlignedFlushes.get();
        if (tickFlush > 0) {
            long tickWrites = totalTickWrites.get();
            // Average writes per tick-aligned flush. For example, 4 flushes totalling 50 writes
            // print 12.5.
            double avgTickWrites = (double) tickWrites / tickFlush;
            LOGGER.info("  Tick-Aligned Flush: {} operations, {} avg writes per flush",
                tickFlush,
                String.format("%.1f", avgTickWrites));
        }
        
        long renderFlush = renderThreadFlushes.get();
        long serverFlush = serverThreadFlushes.get();
        long nettyFlush = nettyIoThreadFlushes.get();
        // The line is printed only when at least one of the three thread counters is non-zero.
        if (renderFlush + serverFlush + nettyFlush > 0) {
            LOGGER.info("  Thread-Specific Flushes: Render={}, Server={}, Netty IO={}",
                renderFlush, serverFlush, nettyFlush);
        }
        
        long idleWriteCount = idleWrites.get();
        if (idleWriteCount > 0) {
            LOGGER.info("  Idle Writes: {} (writes after idle period)", idleWriteCount);
        }
    }

    /**
     * Reset all metrics (useful for testing or periodic resets).
     */
    public static void reset() {
        // Counters are cleared one at a time, not as a group, so a report running at the same
        // moment can mix old and new values.
        packetsReceived.set(0);
        packetsSent.set(0);
        bytesCompressed.set(0);
        bytesUncompressed.set(0);
        compressionOperations.set(0);
        bytesDecompressed.set(0);
        bytesCompressedInput.set(0);
        decompressionOperations.set(0);
        flushesExecuted.set(0);
        flushesSuppressed.set(0);
        
        adaptiveFlushes.set(0);
        totalBatchedPackets.set(0);
        
        tickAlignedFlushes.set(0);
        totalTickWrites.set(0);
        renderThreadFlushes.set(0);
        serverThreadFlushes.set(0);
        nettyIoThreadFlushes.set(0);
        idleWrites.set(0);
        
        // Restarting the interval here means the next automatic report comes a full interval after
        // the reset.
        lastMetricsLog.set(System.currentTimeMillis());
    }
    
}
