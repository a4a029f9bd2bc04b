package com.beldavia.chionanthus.network;

import com.beldavia.chionanthus.Chionanthus;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adaptive flush strategy handler that adjusts flush thresholds based on network conditions.
 * Monitors packet throughput and adapts flush behavior to optimize batching efficiency.
 * <p>
 * Features:
 * - Dynamic threshold adjustment based on packet rate
 * - Smoothed packet rate calculation using exponential moving average
 * - Supports low, medium, and high throughput scenarios
 */
public class AdaptiveFlushHandler extends ChannelDuplexHandler {


    /**
     * Thresholds count flush calls, not bytes. A higher packet rate picks a lower threshold, so
     * busy connections flush in smaller batches.
     */
    private static final int MIN_THRESHOLD = 64;
    private static final int MAX_THRESHOLD = 512;
    private static final float SMOOTHING_FACTOR = 0.3f;
    private static final long ADJUSTMENT_INTERVAL_MS = 1000;
    /**
     * Starts at the configured base value, which is used as is and not clamped to the 64–512
     * range.
     */
    private volatile int currentThreshold;
    private volatile long lastAdjustmentTime;
    private final AtomicInteger packetsSinceLastAdjustment = new AtomicInteger(0);
    private float smoothedPacketsPerSecond = 0;
    private final AtomicInteger pendingFlushes = new AtomicInteger(0);
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);

    public AdaptiveFlushHandler() {
        this.currentThreshold = Chionanthus.CONFIG.networking.baseFlushThreshold;
        this.lastAdjustmentTime = System.currentTimeMillis();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Writes pass straight through; only flush calls are held back.
        super.write(ctx, msg, promise);

        packetsSinceLastAdjustment.incrementAndGet();

        long now = System.currentTimeMillis();
        long elapsed = now - lastAdjustmentTime;

        // The rate is only recomputed from the write path, so a connection that stops writing
        // keeps its last threshold.
        if (elapsed >= ADJUSTMENT_INTERVAL_MS) {
            updateThreshold(elapsed);
        }
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {

        pendingFlushes.incrementAndGet();

        // A flush below the threshold is deferred. The compare-and-set lets only one delayed flush
        // be scheduled at a time.
        if (shouldFlush()) {
            executeFlush(ctx);
        } else if (flushScheduled.compareAndSet(false, true)) {
            scheduleFlush(ctx);
        }
    }

    /**
     * Determines if flush should be executed based on threshold.
     */
    private boolean shouldFlush() {
        return pendingFlushes.get() >= currentThreshold;
    }

    /**
     * Executes the actual flush operation.
     */
    private void executeFlush(ChannelHandlerContext ctx) {
        // getAndSet claims every pending flush call at once, so an immediate flush and the
        // scheduled task never both count the same calls.
        int pending = pendingFlushes.getAndSet(0);
        if (pending > 0) {
            // The scheduled flag is cleared only by a flush that had pending calls, and before it,
            // so a flush made while this one runs can schedule its own.
            flushScheduled.set(false);
            ctx.flush();

            if (Chionanthus.CONFIG.debug.enableMetrics) {
                ConnectionMetrics.recordAdaptiveFlush(pending, currentThreshold);
            }
        }
    }


    private void scheduleFlush(ChannelHandlerContext ctx) {
        ctx.executor().schedule(() -> executeFlush(ctx), Chionanthus.CONFIG.networking.maxFlushDelayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Updates the flush threshold based on current packet rate.
     * Uses exponential moving average for smooth adjustments.
     */
    private void updateThreshold(long elapsedMs) {
        // Example: 150 writes over 1500 ms gives 100 packets per second.
        float currentPps = (packetsSinceLastAdjustment.get() * 1000.0f) / elapsedMs;

        // Zero is taken as "no sample yet", so the first measurement seeds the average directly.
        if (smoothedPacketsPerSecond == 0) {
            smoothedPacketsPerSecond = currentPps;
        } else {
            // Example: previous 100 and current 200 give 0.3 * 200 + 0.7 * 100 = 130.
            smoothedPacketsPerSecond = SMOOTHING_FACTOR * currentPps + (1 - SMOOTHING_FACTOR) * smoothedPacketsPerSecond;
        }

        int newThreshold;
        // Above 100 pps gives 64, above 50 gives 128, above 20 gives the configured base,
        // otherwise 512.
        if (smoothedPacketsPerSecond > 100) {
            newThreshold = MIN_THRESHOLD;
        } else if (smoothedPacketsPerSecond > 50) {
            newThreshold = 128;
        } else if (smoothedPacketsPerSecond > 20) {
            newThreshold = Chionanthus.CONFIG.networking.baseFlushThreshold;
        } else {
            newThreshold = MAX_THRESHOLD;
        }

        currentThreshold = newThreshold;

        if (Chionanthus.CONFIG.debug.enableMetrics) {
            ConnectionMetrics.recordThresholdAdjustment(smoothedPacketsPerSecond, currentThreshold);
        }

        // Counter and timestamp restart after every adjustment, so each rate covers only one
        // interval.
        packetsSinceLastAdjustment.set(0);
        lastAdjustmentTime = System.currentTimeMillis();
    }

    /**
     * Gets the current adaptive threshold.
     */
    public int getCurrentThreshold() {
        return currentThreshold;
    }

    /**
     * Gets the current smoothed packets per second rate.
     */
    public float getPacketsPerSecond() {
        return smoothedPacketsPerSecond;
    }

}
