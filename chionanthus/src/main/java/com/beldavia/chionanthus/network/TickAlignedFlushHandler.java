/*
 * Delays flushes toward the end of fixed 50 ms windows unless flushing at once fits better. write
 * forwards each message, then updates the window start, the window's write count and the last
 * write time. flush goes out immediately near the window end, after an idle gap, or once a small
 * burst has gone quiet. Otherwise it schedules one flush shortly before the window ends. The first
 * window starts at construction, and a new one starts on the first write made 50 ms or more after
 * the last start, so windows follow write activity rather than any outside clock.
 */
package com.beldavia.chionanthus.network;

import com.beldavia.chionanthus.Chionanthus;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TickAlignedFlushHandler extends ChannelDuplexHandler {
    
    private static final long TICK_DURATION_MS = 50;
    
    private static final long FLUSH_ADVANCE_MS = 5;
    
    /**
     * A burst counts as done when the window has fewer than 10 writes and none in the last 10 ms.
     */
    private static final int BURST_THRESHOLD = 10;
    
    private final AtomicLong tickStartTime = new AtomicLong(System.currentTimeMillis());
    
    private final AtomicInteger currentTickWrites = new AtomicInteger(0);
    
    private final AtomicBoolean hasPendingFlushes = new AtomicBoolean(false);
    
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    
    private final AtomicLong lastWriteTime = new AtomicLong(System.currentTimeMillis());
    
    private static final long IDLE_THRESHOLD_MS = 200;
    
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Passed on first, so the bookkeeping below runs after the message is queued.
        super.write(ctx, msg, promise);
        
        long now = System.currentTimeMillis();
        long timeSinceTickStart = now - tickStartTime.get();
        long timeSinceLastWrite = now - lastWriteTime.get();
        
        // Only write restarts the window, so flush can see more than 50 ms since its start.
        if (timeSinceTickStart >= TICK_DURATION_MS) {
            tickStartTime.set(now);
            currentTickWrites.set(0);
        }
        
        currentTickWrites.incrementAndGet();
        lastWriteTime.set(now);
        
        // Measured against the previous write, because lastWriteTime is read before it is updated.
        boolean wasIdle = timeSinceLastWrite > IDLE_THRESHOLD_MS;
        if (Chionanthus.CONFIG.debug.enableMetrics && wasIdle) {
            ConnectionMetrics.recordIdleWrite();
        }
    }
    
    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        hasPendingFlushes.set(true);
        
        long now = System.currentTimeMillis();
        long timeSinceTickStart = now - tickStartTime.get();
        // Goes negative once the window is over, which counts as near its end and flushes at once.
        long timeUntilTickEnd = TICK_DURATION_MS - timeSinceTickStart;
        long timeSinceLastWrite = now - lastWriteTime.get();
        
        boolean nearTickEnd = timeUntilTickEnd <= FLUSH_ADVANCE_MS;
        boolean wasIdle = timeSinceLastWrite > IDLE_THRESHOLD_MS;
        // Away from the window end, 3 writes with the last one 15 ms ago flush now, while 12
        // writes wait.
        boolean burstComplete = currentTickWrites.get() < BURST_THRESHOLD && timeSinceLastWrite > 10;
        
        if (nearTickEnd || wasIdle || burstComplete) {
            executeFlush(ctx);
        } else {
            if (flushScheduled.compareAndSet(false, true)) {
                scheduleTickEndFlush(ctx, timeUntilTickEnd);
            }
        }
    }
    
    private void executeFlush(ChannelHandlerContext ctx) {
        // Only a caller that finds the flag set flushes, so a scheduled task that fires after an
        // immediate flush finds nothing pending.
        if (hasPendingFlushes.compareAndSet(true, false)) {
            // Cleared first, so a flush made while this one runs can schedule its own.
            flushScheduled.set(false);
            ctx.flush();
            
            if (Chionanthus.CONFIG.debug.enableMetrics) {
                // Records writes since the window start, which may include writes already flushed
                // earlier in the window.
                ConnectionMetrics.recordTickAlignedFlush(currentTickWrites.get());
            }
        }
    }
    
    private void scheduleTickEndFlush(ChannelHandlerContext ctx, long delayMs) {
        // Aims 5 ms before the window end: 30 ms left gives 25 ms, and the result is kept between
        // 1 and 50 ms.
        long actualDelay = Math.max(1, Math.min(delayMs - FLUSH_ADVANCE_MS, TICK_DURATION_MS));
        
        ctx.executor().schedule(
            () -> executeFlush(ctx),
            actualDelay,
            TimeUnit.MILLISECONDS
        );
    }
    
    public int getCurrentTickWrites() {
        return currentTickWrites.get();
    }
}
