/*
 * Builds the game's channel pipeline (splitter, decoder, prepender, encoder, packet_handler) on
 * Netty EmbeddedChannels and turns on compression through setupCompression. It then checks what
 * the mod puts in place: the optimized framing and compression handlers, the flush handler chosen
 * from the config, the configured packet size limit, and the metrics counts. Each test sets fields
 * of the config inherited from TestConfig before building a channel, because the choices are made
 * during setup. client and server are class_2535 instances joined through transfer or a copied
 * byte buffer.
 */
package com.beldavia.chionanthus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldavia.chionanthus.network.AdaptiveFlushHandler;
import com.beldavia.chionanthus.network.CompressionObjectPool;
import com.beldavia.chionanthus.network.ConnectionMetrics;
import com.beldavia.chionanthus.network.OptimizedCompressionDecoder;
import com.beldavia.chionanthus.network.OptimizedCompressionEncoder;
import com.beldavia.chionanthus.network.OptimizedVarint21FrameDecoder;
import com.beldavia.chionanthus.network.OptimizedVarint21LengthFieldPrepender;
import com.beldavia.chionanthus.network.PipelineKeys;
import com.beldavia.chionanthus.network.ThreadLocalFlushStrategy;
import com.beldavia.chionanthus.network.TickAlignedFlushHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.flush.FlushConsolidationHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2532;
import net.minecraft.class_2535;
import net.minecraft.class_2545;
import net.minecraft.class_2602;
import net.minecraft.class_2792;

import org.junit.jupiter.api.Test;

/**
 * The game's connection with the mod's mixins applied by the stand-in loader.
 */
class ConnectionTest extends TestConfig {
    /**
     * Payloads that reach the server connection, decoded as UTF-8, in arrival order.
     */
    private final List<String> received = new ArrayList<>();
    private final class_2535 client = new class_2535((class_2602) packet -> { });
    private final class_2535 server = new class_2535((class_2792) packet -> received.add(packet.toString(StandardCharsets.UTF_8)));

    /**
     * The decoder is a bare adapter, so the packet_handler receives the raw payload buffers; the
     * server's handler turns them into strings.
     */
    private static void addGameHandlers(ChannelPipeline pipeline, class_2535 connection) {
        pipeline.addLast("splitter", new ProtobufVarint32FrameDecoder())
                .addLast("decoder", new ChannelInboundHandlerAdapter())
                .addLast("prepender", new ProtobufVarint32LengthFieldPrepender())
                .addLast("encoder", new class_2545())
                .addLast("packet_handler", connection);
    }

    /**
     * An active channel with the game's pipeline and compression set up, as the game does.
     */
    private static EmbeddedChannel gameChannel(class_2535 connection) throws Exception {
        // Created unregistered, so that the handlers are in place before register() and anything
        // acting at registration sees the whole pipeline.
        EmbeddedChannel channel = new EmbeddedChannel(false, false);
        addGameHandlers(channel.pipeline(), connection);
        channel.register();
        // Threshold 256: the 5-byte "hello" stays under it, while the 2000-byte payload is above
        // it and is deflated.
        connection.setupCompression(256, true);
        return channel;
    }

    private static ByteBuf text(String text) {
        return Unpooled.copiedBuffer(text, StandardCharsets.UTF_8);
    }

    private static void transfer(EmbeddedChannel from, EmbeddedChannel to) {
        // Moves every outbound frame to the other channel until readOutbound returns null.
        for (ByteBuf frame = from.readOutbound(); frame != null; frame = from.readOutbound()) {
            to.writeInbound(frame);
        }
    }

    @Test
    void packetsCrossTheModsCompressionAndFramingWhole() throws Exception {
        config.networking.flushConsolidation = false;
        EmbeddedChannel clientChannel = gameChannel(client);
        EmbeddedChannel serverChannel = gameChannel(server);
        assertInstanceOf(OptimizedVarint21FrameDecoder.class, serverChannel.pipeline().get(PipelineKeys.SPLITTER));
        assertInstanceOf(OptimizedVarint21LengthFieldPrepender.class, clientChannel.pipeline().get(PipelineKeys.PREPENDER));
        assertInstanceOf(OptimizedCompressionDecoder.class, serverChannel.pipeline().get(PipelineKeys.DECOMPRESS));
        assertInstanceOf(OptimizedCompressionEncoder.class, clientChannel.pipeline().get(PipelineKeys.COMPRESS));

        String large = "0".repeat(2000);
        client.send(text("hello"));
        client.send(text(large));
        // tick flushes the two queued packets to the outbound queue.
        client.tick();
        ByteBuf wire = Unpooled.buffer();
        for (ByteBuf frame = clientChannel.readOutbound(); frame != null; frame = clientChannel.readOutbound()) {
            wire.writeBytes(frame);
            frame.release();
        }
        // 2000 repeated zeros deflate well, so both frames together take under 100 bytes.
        assertTrue(wire.readableBytes() < 100, "the large packet is deflated");
        // The first 5 bytes go in alone, so the splitter must join a frame that arrives in two
        // parts. The retained slice keeps wire alive for the second write.
        serverChannel.writeInbound(wire.readRetainedSlice(5));
        serverChannel.writeInbound(wire);
        assertEquals(List.of("hello", large), received);

        // A threshold of -1 is expected to remove both compression handlers.
        client.setupCompression(-1, true);
        assertNull(clientChannel.pipeline().get(PipelineKeys.DECOMPRESS));
        assertNull(clientChannel.pipeline().get(PipelineKeys.COMPRESS));
    }

    /**
     * A fresh channel is built on each call so the current config decides the flush handler. When
     * one is present it must sit right after the prepender.
     */
    private static ChannelHandler flushHandler() throws Exception {
        EmbeddedChannel channel = gameChannel(new class_2535((class_2602) packet -> { }));
        List<String> names = channel.pipeline().names();
        if (channel.pipeline().get(PipelineKeys.FLUSH_OPTIMIZATION) != null) {
            assertEquals(names.indexOf(PipelineKeys.PREPENDER) + 1, names.indexOf(PipelineKeys.FLUSH_OPTIMIZATION));
        }
        return channel.pipeline().get(PipelineKeys.FLUSH_OPTIMIZATION);
    }

    @Test
    void oneFlushHandlerIsChosenByTheConfigAfterThePrepender() throws Exception {
        // Precedence, from first choice down: thread-local strategy, tick-aligned, adaptive, flush
        // consolidation, then no handler. Each flag turned off drops to the next choice.
        assertInstanceOf(ThreadLocalFlushStrategy.class, flushHandler());
        config.networking.threadSpecificOptimization = false;
        assertInstanceOf(TickAlignedFlushHandler.class, flushHandler());
        config.networking.tickAlignedBatching = false;
        assertInstanceOf(AdaptiveFlushHandler.class, flushHandler());
        config.networking.adaptiveFlushTiming = false;
        assertInstanceOf(FlushConsolidationHandler.class, flushHandler());
        config.networking.flushConsolidation = false;
        assertNull(flushHandler());
    }

    @Test
    void localChannelsGetTheFlushHandlerFirst() throws Exception {
        // A real local client and server on one event loop, because the pipeline order on local
        // channels differs from the embedded case.
        DefaultEventLoopGroup group = new DefaultEventLoopGroup(1);
        try {
            LocalAddress address = new LocalAddress("chionanthus-test");
            new ServerBootstrap().group(group).channel(LocalServerChannel.class)
                    .childHandler(new ChannelInboundHandlerAdapter()).bind(address).sync();
            Channel channel = new Bootstrap().group(group).channel(LocalChannel.class).handler(new ChannelInitializer<>() {
                @Override
                protected void initChannel(Channel ch) {
                    addGameHandlers(ch.pipeline(), client);
                }
            }).connect(address).sync().channel();
            // Syncing on an empty task waits until the event loop has run the pending channel
            // setup.
            channel.eventLoop().submit(() -> { }).sync();

            // On a local channel the flush handler goes first in the pipeline, not after the
            // prepender.
            assertEquals(PipelineKeys.FLUSH_OPTIMIZATION, channel.pipeline().names().get(0));

            // The send comes from a thread named "Render thread"; the threshold then read from the
            // strategy is expected to be 512.
            Thread render = new Thread(() -> client.send(text("x")), "Render thread");
            render.start();
            render.join();
            // Waits again so the write queued from the other thread has run before the threshold
            // is read.
            channel.eventLoop().submit(() -> { }).sync();
            assertEquals(512, ((ThreadLocalFlushStrategy) channel.pipeline().get(PipelineKeys.FLUSH_OPTIMIZATION)).getThreshold());
        } finally {
            group.shutdownGracefully();
        }
    }

    @Test
    void tickFlushIsSkippedInPlayWhileTheLastOneIsRecent() throws Exception {
        // With the three other flush options off, this test expects a tick flush to be skipped
        // while the last flush is less than maxFlushDelayMs (500) old.
        config.networking.threadSpecificOptimization = false;
        config.networking.tickAlignedBatching = false;
        config.networking.adaptiveFlushTiming = false;
        config.networking.maxFlushDelayMs = 500;
        AtomicInteger flushes = new AtomicInteger();
        @ChannelHandler.Sharable
        class Counter extends ChannelOutboundHandlerAdapter {
            @Override
            public void flush(ChannelHandlerContext ctx) {
                flushes.incrementAndGet();
                ctx.flush();
            }
        }
        // Added first so it counts every flush passing through the pipeline.
        gameChannel(client).pipeline().addFirst(new Counter());

        client.tick();
        client.tick();
        // The second tick came within 500 ms of the first, so only one flush happened; after the
        // 600 ms sleep the third tick flushes, making 2.
        assertEquals(1, flushes.get());
        Thread.sleep(600);
        client.tick();
        assertEquals(2, flushes.get());

        class_2535 login = new class_2535(packet -> { });
        gameChannel(login).pipeline().addFirst(new Counter());
        login.tick();
        login.tick();
        // Both ticks of the login connection flush, taking the count from 2 to 4.
        assertEquals(4, flushes.get());
    }

    @Test
    void packetSizeLimitComesFromTheConfig() {
        // A limit of 1000: the encoder passes 1000 bytes and throws on 1001.
        config.networking.maxPacketSize = 1000;
        EmbeddedChannel encoder = new EmbeddedChannel(new class_2545());
        assertTrue(encoder.writeOutbound(Unpooled.buffer().writeZero(1000)));
        assertThrows(EncoderException.class, () -> encoder.writeOutbound(Unpooled.buffer().writeZero(1001)));

        EmbeddedChannel compressor = new EmbeddedChannel(new OptimizedCompressionEncoder(0));
        compressor.writeOutbound(Unpooled.buffer().writeZero(1000), Unpooled.buffer().writeZero(1001));
        // Threshold 0 compressed both payloads; the decompressor accepts the 1000-byte one and
        // throws on the 1001-byte one, so the limit also applies after inflation.
        EmbeddedChannel decoder = new EmbeddedChannel(new class_2532());
        assertTrue(decoder.writeInbound((ByteBuf) compressor.readOutbound()));
        assertThrows(DecoderException.class, () -> decoder.writeInbound((ByteBuf) compressor.readOutbound()));
    }

    @Test
    void metricsCountPacketsAndCompressionAndLogEachInterval() throws Exception {
        config.networking.flushConsolidation = false;
        config.debug.enableMetrics = true;
        config.debug.metricsInterval = 1;
        EmbeddedChannel clientChannel = gameChannel(client);
        EmbeddedChannel serverChannel = gameChannel(server);
        // Counters are reset after channel setup, so only this test's traffic is counted.
        ConnectionMetrics.reset();
        CompressionObjectPool.resetMetrics();
        client.send(text("hello"));
        client.send(text("0".repeat(2000)));
        client.tick();
        transfer(clientChannel, serverChannel);

        // Waiting past the 1-second interval makes the next send write the periodic log, which
        // reports the traffic before it.
        Thread.sleep(1100);
        String log = TestLog.capture(() -> client.send(text("1".repeat(300))));

        // Expected counts: both earlier packets were sent and received and both went through the
        // compressor, but only the 2000-byte one was inflated.
        assertTrue(log.contains("Packets: 2 received, 2 sent"), log);
        assertTrue(log.contains("Compression: 2 operations"), log);
        assertTrue(log.contains("Decompression: 1 operations"), log);
        assertTrue(log.contains("Deflater acquires: 2"), log);
    }
}
