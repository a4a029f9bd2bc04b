package com.beldavia.chionanthus.mixin;

import com.beldavia.chionanthus.Chionanthus;
import com.beldavia.chionanthus.network.AdaptiveFlushHandler;
import com.beldavia.chionanthus.network.OptimizedCompressionDecoder;
import com.beldavia.chionanthus.network.OptimizedCompressionEncoder;
import com.beldavia.chionanthus.network.OptimizedVarint21FrameDecoder;
import com.beldavia.chionanthus.network.OptimizedVarint21LengthFieldPrepender;
import com.beldavia.chionanthus.network.PipelineKeys;
import com.beldavia.chionanthus.network.ThreadLocalFlushStrategy;
import com.beldavia.chionanthus.network.TickAlignedFlushHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.handler.flush.FlushConsolidationHandler;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public class ConnectionMixin {

    @Shadow
    private Channel field_11651;

    /**
     * Replace vanilla compression handlers with optimized versions.
     */
    @Inject(method = "setupCompression", at = @At("HEAD"), cancellable = true)
    private void setupCompression(int threshold, boolean validateDecompressed, CallbackInfo ci) {
        // A non-negative threshold enables compression; any negative value removes both handlers
        // and installs nothing.
        if (threshold >= 0) {
            if (this.field_11651.pipeline().get(PipelineKeys.DECOMPRESS) != null) {
                // Replacing under the same name keeps the handler's position, so later lookups and
                // anchors on "decompress" still work.
                this.field_11651.pipeline().replace(PipelineKeys.DECOMPRESS, PipelineKeys.DECOMPRESS, new OptimizedCompressionDecoder(threshold, validateDecompressed));
            } else {
                // Inbound data flows from head to tail, so placing this before "decoder" inflates
                // bytes before packet decoding sees them.
                this.field_11651.pipeline().addBefore(PipelineKeys.DECODER, PipelineKeys.DECOMPRESS, new OptimizedCompressionDecoder(threshold, validateDecompressed));
            }

            if (this.field_11651.pipeline().get(PipelineKeys.COMPRESS) != null) {
                this.field_11651.pipeline().replace(PipelineKeys.COMPRESS, PipelineKeys.COMPRESS, new OptimizedCompressionEncoder(threshold));
            } else {
                // Outbound data flows from tail to head, so placing this before "encoder"
                // compresses the bytes the encoder has already produced.
                this.field_11651.pipeline().addBefore(PipelineKeys.ENCODER, PipelineKeys.COMPRESS, new OptimizedCompressionEncoder(threshold));
            }
        } else {
            if (this.field_11651.pipeline().get(PipelineKeys.DECOMPRESS) != null) {
                this.field_11651.pipeline().remove(PipelineKeys.DECOMPRESS);
            }

            if (this.field_11651.pipeline().get(PipelineKeys.COMPRESS) != null) {
                this.field_11651.pipeline().remove(PipelineKeys.COMPRESS);
            }
        }
        
        // Add flush handlers whether compression is enabled or not
        setupFlushHandlers(this.field_11651);

        // Cancel the original method to prevent it from overwriting our optimized handlers
        ci.cancel();
    }

    /**
     * Lets the thread-specific flush handler see the sending thread, which its write() can't.
     */
    @Inject(method = "send", at = @At("HEAD"))
    private void chionanthus$recordSender(CallbackInfo ci) {
        if (this.field_11651 != null && this.field_11651.pipeline().get(PipelineKeys.FLUSH_OPTIMIZATION) instanceof ThreadLocalFlushStrategy strategy) {
            strategy.recordSender();
        }
    }

    /**
     * Replace Varint21 handlers for ALL connections when they become active.
     */
    @Inject(method = "channelActive", at = @At("HEAD"))
    private void channelActive(ChannelHandlerContext ctx, CallbackInfo ci) {
        final Channel channel = ctx.channel();

        // With no channel there is no pipeline to edit, so the handler swap is skipped.
        if (channel == null) {
            return;
        }

        // Replace varint21 handlers with optimized versions
        if (channel.pipeline().get(PipelineKeys.SPLITTER) != null) {
            // The name "splitter" is kept, so anything that looks it up by name still finds the
            // replacement.
            channel.pipeline().replace(
                    PipelineKeys.SPLITTER,
                    PipelineKeys.SPLITTER,
                    new OptimizedVarint21FrameDecoder()
            );
        }

        // The name "prepender" is kept because addFlushHandler anchors the flush handler after it.
        if (channel.pipeline().get(PipelineKeys.PREPENDER) != null) {
            channel.pipeline().replace(
                    PipelineKeys.PREPENDER,
                    PipelineKeys.PREPENDER,
                    new OptimizedVarint21LengthFieldPrepender()
            );
        }
        
        // Also add flush handlers for local channels
        if (channel instanceof LocalChannel || channel instanceof LocalServerChannel) {
            // Other channels get flush handlers from setupCompression; the name check in
            // setupFlushHandlers stops a second insert.
            setupFlushHandlers(channel);
        }
    }
    
    /**
     * Setup flush handlers for a channel. Called from both setupCompression (network)
     * and channelActive (local).
     */
    private void setupFlushHandlers(Channel channel) {
        // With consolidation off, no handler is added, and ConnectionTickMixin then never
        // suppresses tick flushes.
        if (channel == null || !Chionanthus.CONFIG.networking.flushConsolidation) {
            return;
        }
        
        // Don't add if already exists
        if (channel.pipeline().get(PipelineKeys.FLUSH_OPTIMIZATION) != null) {
            // Both setupCompression and channelActive can reach this for the same channel, so the
            // fixed name keeps the insert to a single handler. ConnectionTickMixin checks the same
            // name.
            return;
        }
        
        boolean isLocal = channel instanceof LocalChannel || channel instanceof LocalServerChannel;
        
        // Priority order (highest to lowest):
        // 1. Thread-specific optimization
        // 2. Tick-aligned batching (if enabled)
        // 3. Adaptive flush timing (if enabled and no tick-aligned)
        // 4. Basic flush consolidation (fallback)
        
        if (Chionanthus.CONFIG.networking.threadSpecificOptimization) {
            // Only one strategy is installed: the first enabled flag in this chain wins, and later
            // flags are ignored.
            addFlushHandler(channel, new ThreadLocalFlushStrategy(), isLocal);
        } else if (Chionanthus.CONFIG.networking.tickAlignedBatching) {
            // Align to server tick cycles
            addFlushHandler(channel, new TickAlignedFlushHandler(), isLocal);
        } else if (Chionanthus.CONFIG.networking.adaptiveFlushTiming) {
            addFlushHandler(channel, new AdaptiveFlushHandler(), isLocal);
        } else {
            // Basic flush consolidation - but only if no FlushConsolidationHandler is present
            if (channel.pipeline().get(FlushConsolidationHandler.class) == null) {
                // baseFlushThreshold is the number of flushes after which one is forwarded.
                // Passing false means flushes are consolidated only while a read is in progress.
                // If a FlushConsolidationHandler already exists, nothing is added and the tick
                // flush is never suppressed.
                addFlushHandler(channel,
                        new FlushConsolidationHandler(
                                Chionanthus.CONFIG.networking.baseFlushThreshold, false),
                        isLocal);
            }
        }
    }
    
    /**
     * Add a flush handler to the pipeline at the appropriate position.
     */
    private void addFlushHandler(Channel channel, ChannelHandler handler, boolean isLocal) {
        // Placing the handler after "prepender" means outbound writes and flushes reach it before
        // they reach the prepender.
        if (isLocal) {
            // Local channels: add at the start
            channel.pipeline().addFirst(PipelineKeys.FLUSH_OPTIMIZATION, handler);
        } else {
            // Network channels - add after prepender
            if (channel.pipeline().get(PipelineKeys.PREPENDER) != null) {
                channel.pipeline().addAfter(PipelineKeys.PREPENDER, PipelineKeys.FLUSH_OPTIMIZATION, handler);
            } else {
                // Fallback - add at the start
                channel.pipeline().addFirst(PipelineKeys.FLUSH_OPTIMIZATION, handler);
            }
        }
    }
}
