/*
 * Checks that the two flush handlers hold back flushes on an EmbeddedChannel until a delay passes
 * or enough flushes arrive, with config values set per test through TestConfig.
 */
package com.beldavia.chionanthus.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.beldavia.chionanthus.TestConfig;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FlushTest extends TestConfig {

    private static void writeAndFlush(EmbeddedChannel channel) {
        channel.write(Unpooled.buffer().writeByte(1));
        channel.flush();
    }

    @Test
    void threadStrategyHoldsALoneFlushUntilTheMaximumDelay() {
        config.networking.maxFlushDelayMs = 20;
        EmbeddedChannel channel = new EmbeddedChannel(new ThreadLocalFlushStrategy());
        writeAndFlush(channel);
        writeAndFlush(channel);
        assertNull(channel.readOutbound());

        // Moving the channel's clock by the full 20 ms and running its scheduled tasks releases
        // both held writes together.
        channel.advanceTimeBy(20, TimeUnit.MILLISECONDS);
        channel.runScheduledPendingTasks();
        assertEquals(2, channel.outboundMessages().size());
    }

    @Test
    void adaptiveHandlerFlushesOnceTheThresholdIsReached() {
        config.networking.baseFlushThreshold = 3;
        EmbeddedChannel channel = new EmbeddedChannel(new AdaptiveFlushHandler());
        writeAndFlush(channel);
        writeAndFlush(channel);
        assertNull(channel.readOutbound());

        // The third flush reaches the threshold of 3 and lets all three writes out at once.
        writeAndFlush(channel);
        assertEquals(3, channel.outboundMessages().size());
    }
}
