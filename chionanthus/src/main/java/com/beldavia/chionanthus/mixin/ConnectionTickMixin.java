package com.beldavia.chionanthus.mixin;

import com.beldavia.chionanthus.Chionanthus;
import com.beldavia.chionanthus.network.ConnectionMetrics;
import com.beldavia.chionanthus.network.PipelineKeys;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import io.netty.channel.Channel;

import net.minecraft.class_2535;
import net.minecraft.class_2547;
import net.minecraft.class_2602;
import net.minecraft.class_2792;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Connection Tick Mixin - Intercepts the tick flush to enable batching.
 * 
 * This mixin:
 * 1. Tracks when the tick flush last went through
 * 2. Skips the tick flush while the optimization handler is present and
 *    the last flush is more recent than the configured maximum delay
 */
@Mixin(class_2535.class)
public abstract class ConnectionTickMixin {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Per connection, in wall-clock ms. Starting at 0, the first PLAY tick flush always goes
     * through, because now minus 0 exceeds any realistic maxFlushDelayMs.
     */
    @Unique private long chionanthus$lastFlushTime = 0;
    @Unique private int chionanthus$suppressedFlushCount = 0;
    
    @Shadow 
    private Channel field_11651;
    
    @Shadow
    public abstract class_2547 method_10744(); // getPacketListener
    
    
    /**
     * Wrap the flush() call in Connection.tick() to conditionally skip it.
     */
    @WrapOperation(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lio/netty/channel/Channel;flush()Lio/netty/channel/Channel;",
            remap = false
        )
    )
    private Channel chionanthus$intelligentFlush(Channel instance, Operation<Channel> original) {
        // Only optimize PLAY state
        if (!chionanthus$isPlayState()) {
            // Connections that are not in PLAY are flushed every tick, unchanged.
            return original.call(instance);
        }
        
        if (!Chionanthus.CONFIG.networking.flushConsolidation) {
            return original.call(instance);
        }
        
        // Check if our optimization handler is active
        boolean hasOptimizationHandler = instance.pipeline().get(PipelineKeys.FLUSH_OPTIMIZATION) != null;
        
        long now = System.currentTimeMillis();
        long timeSinceLastFlush = now - chionanthus$lastFlushTime;
        
        // If we have the optimization handler AND we've flushed recently,
        // skip this tick flush and let the optimization handler decide
        if (hasOptimizationHandler && 
            timeSinceLastFlush < Chionanthus.CONFIG.networking.maxFlushDelayMs) {
            // Example: with maxFlushDelayMs = 100, a tick 40 ms after the last forced flush is
            // skipped. The comparison is strict, so the first tick at 100 ms or later flushes.
            chionanthus$suppressedFlushCount++;
            ConnectionMetrics.recordFlush(true); // Suppressed flush
            
            // Logs on every 20th suppression counted since the last reset.
            if (Chionanthus.CONFIG.debug.enableMetrics && chionanthus$suppressedFlushCount % 20 == 0) {
                LOGGER.debug("[Chionanthus] Suppressed {} tick flushes, letting optimization handler decide", 
                    chionanthus$suppressedFlushCount);
            }
            
            // The channel is returned unflushed, so queued writes stay buffered until the handler
            // or a later forced flush sends them.
            return instance; // Don't flush, let the handler manage it
        }
        
        // Either we don't have the handler, or it's been too long since last flush
        chionanthus$lastFlushTime = now;
        ConnectionMetrics.recordFlush(false); // Actual flush
        
        // Report and reset suppression counter when metrics are enabled
        if (Chionanthus.CONFIG.debug.enableMetrics && chionanthus$suppressedFlushCount > 0) {
            LOGGER.debug("[Chionanthus] Forced tick flush after suppressing {} flushes ({}ms elapsed)", 
                chionanthus$suppressedFlushCount, timeSinceLastFlush);
            // The counter is only reset here, and only when metrics are enabled.
            chionanthus$suppressedFlushCount = 0;
        }
        
        return original.call(instance);
    }
    
    @Unique
    private boolean chionanthus$isPlayState() {
        // Only a class_2602 or class_2792 listener counts as PLAY; any other listener, including
        // null, is not optimized.
        class_2547 listener = this.method_10744();
        return listener instanceof class_2602 ||
               listener instanceof class_2792;
    }
}
