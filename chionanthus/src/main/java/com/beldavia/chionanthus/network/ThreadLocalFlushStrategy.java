/*
 * Batches flushes on one channel. Each flush call is counted, and the flush is only passed down
 * the pipeline once the count reaches a threshold or when a delayed task on the channel's event
 * loop fires. The threshold and the delay depend on a thread class picked from a thread name. That
 * name is the one saved by recordSender or, before any is saved, the current thread's. write
 * re-picks the class for every message, so the threshold follows the latest sender. pendingFlushes
 * and flushScheduled are shared between flush calls and the scheduled task, so every change to
 * them goes through atomics.
 */
package com.beldavia.chionanthus.network;

import com.beldavia.chionanthus.Chionanthus;
import com.mojang.logging.LogUtils;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class ThreadLocalFlushStrategy extends ChannelDuplexHandler {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * These count flush calls, not bytes or messages.
     */
    private static final int RENDER_THRESHOLD = 512;
    
    private static final int SERVER_THRESHOLD = 256;
    
    private static final int NETTY_IO_THRESHOLD = 128;
    
    private static final int DEFAULT_THRESHOLD = 256;
    
    private enum ThreadType {
        RENDER,
        SERVER,
        NETTY_IO,
        UNKNOWN
    }
    
    /**
     * Set in the constructor and in write, and read by the getters, which may run on other
     * threads.
     */
    private volatile ThreadType threadType;
    private volatile int threshold;
    /**
     * The thread that last sent through the connection. write() runs on the event loop, so it
     * can't see that thread itself.
     */
    private volatile String senderThreadName;
    
    private final AtomicInteger pendingFlushes = new AtomicInteger(0);
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    
    public ThreadLocalFlushStrategy() {
        // senderThreadName is still null here, so the class comes from the thread that builds the
        // handler.
        this.threadType = detectThreadType();
        this.threshold = getThresholdForThreadType(threadType);
        
        if (Chionanthus.CONFIG.debug.enableMetrics) {
            LOGGER.debug("[Chionanthus] Thread-specific flush handler initialized: {} (threshold: {})", 
                        threadType, threshold);
        }
    }
    
    /**
     * Called by the connection's send on the sending thread.
     */
    public void recordSender() {
        senderThreadName = Thread.currentThread().getName();
    }
    
    private ThreadType detectThreadType() {
        // Once a sender name is saved it takes precedence over the current thread, until another
        // recordSender call replaces it.
        String threadName = senderThreadName != null ? senderThreadName : Thread.currentThread().getName();
        
        if (threadName.contains("Render thread")) {
            return ThreadType.RENDER;
        } else if (threadName.contains("Server thread")) {
            return ThreadType.SERVER;
        } else if (threadName.contains("Netty") && threadName.contains("IO")) {
            return ThreadType.NETTY_IO;
        }
        
        return ThreadType.UNKNOWN;
    }
    
    private int getThresholdForThreadType(ThreadType type) {
        return switch (type) {
            case RENDER -> RENDER_THRESHOLD;
            case SERVER -> SERVER_THRESHOLD;
            case NETTY_IO -> NETTY_IO_THRESHOLD;
            default -> DEFAULT_THRESHOLD;
        };
    }
    
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        ThreadType currentThreadType = detectThreadType();
        // Only a change of class resets the threshold, and the pending count carries over. A drop
        // from 512 to 128 can therefore make the next flush immediate.
        if (currentThreadType != threadType) {
            threadType = currentThreadType;
            threshold = getThresholdForThreadType(threadType);
            
            if (Chionanthus.CONFIG.debug.enableMetrics) {
                LOGGER.debug("[Chionanthus] Thread type changed to: {} (threshold: {})", 
                           threadType, threshold);
            }
        }
        
        super.write(ctx, msg, promise);
    }
    
    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        // With the SERVER threshold of 256, calls 1 to 255 only count, and the first of them
        // schedules a task; call 256 flushes at once and resets the count.
        pendingFlushes.incrementAndGet();
        
        if (shouldFlush()) {
            executeFlush(ctx);
        } else if (flushScheduled.compareAndSet(false, true)) {
            scheduleFlush(ctx);
        }
    }
    
    private boolean shouldFlush() {
        return pendingFlushes.get() >= threshold;
    }
    
    private void executeFlush(ChannelHandlerContext ctx) {
        // Taking and zeroing the count in one step means a task that fires after an immediate
        // flush finds 0 and does nothing.
        int pending = pendingFlushes.getAndSet(0);
        
        if (pending > 0) {
            // Cleared first, so a flush made while this one runs can schedule its own.
            flushScheduled.set(false);
            ctx.flush();
            
            if (Chionanthus.CONFIG.debug.enableMetrics) {
                ConnectionMetrics.recordThreadSpecificFlush(threadType.name(), pending, threshold);
            }
        }
    }
    
    private void scheduleFlush(ChannelHandlerContext ctx) {
        // Delays in milliseconds for each class; UNKNOWN uses the configured maximum directly.
        long delayMs = switch (threadType) {
            case RENDER -> 16;
            case SERVER -> 50;
            case NETTY_IO -> 10;
            default -> Chionanthus.CONFIG.networking.maxFlushDelayMs;
        };
        
        // The configured maximum caps every class: with a maximum of 20, SERVER waits 20 ms
        // instead of 50.
        delayMs = Math.min(delayMs, Chionanthus.CONFIG.networking.maxFlushDelayMs);
        
        // Scheduling on the channel's executor keeps the delayed ctx.flush on the event loop.
        ctx.executor().schedule(
            () -> executeFlush(ctx), 
            delayMs, 
            TimeUnit.MILLISECONDS
        );
    }
    
    /**
     * Reflects the last write, so it can change with the next message.
     */
    public ThreadType getThreadType() {
        return threadType;
    }
    
    public int getThreshold() {
        return threshold;
    }
}
