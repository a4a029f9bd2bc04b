package net.minecraft;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in game session, started through the stand-in loader (which starts the mods). It opens the
 * multiplayer screen on the servers given as arguments and prints what their pings found, then
 * connects a client to a server over TCP on this machine, sends each line of standard input as one
 * packet and ticks both connections every 50 ms until the input ends.
 */
public final class StandInGame {
    public static void main(String[] args) throws Exception {
        List<class_642> servers = new ArrayList<>();
        for (String address : args) {
            servers.add(new class_642(address, address));
        }
        class_500 screen = new class_500(servers);
        screen.field_3043.children().forEach(class_4267.class_4270::ping);
        while (servers.stream().anyMatch(server -> server.field_3757 == null)) {
            Thread.sleep(50);
        }
        for (class_642 server : servers) {
            System.out.println(server.field_3761 + ": ping " + server.field_3758 + " ms, " + server.field_3757.getString());
        }
        screen.removed();

        EventLoopGroup group = new NioEventLoopGroup();
        AtomicInteger received = new AtomicInteger();
        class_2535 server = new class_2535((class_2792) packet -> {
            String text = packet.toString(StandardCharsets.UTF_8);
            System.out.println("server received " + packet.readableBytes() + " bytes: " + text.substring(0, Math.min(text.length(), 40)));
            received.incrementAndGet();
        });
        class_2535 client = new class_2535((class_2602) packet -> { });
        Channel listener = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(pipeline("server", server)).bind("127.0.0.1", 0).sync().channel();
        Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(pipeline("client", client)).connect(listener.localAddress()).sync().channel();

        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            client.tick();
            server.tick();
        }, 50, 50, TimeUnit.MILLISECONDS);
        int sent = 0;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            client.send(Unpooled.copiedBuffer(line, StandardCharsets.UTF_8));
            sent++;
        }
        for (int wait = 0; wait < 200 && received.get() < sent; wait++) {
            Thread.sleep(50);
        }
        ticker.shutdown();
        channel.close().sync();
        listener.close().sync();
        group.shutdownGracefully().sync();
    }

    /**
     * The game's pipeline; compression is set up once the connection is active.
     */
    private static ChannelInitializer<Channel> pipeline(String side, class_2535 connection) {
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                // The game puts its own 21-bit VarInt splitter and prepender here and decodes
                // bytes into packets in decoder; these Netty protobuf handlers take length fields
                // of up to five bytes, and decoder only passes messages on.
                channel.pipeline()
                        .addLast("splitter", new ProtobufVarint32FrameDecoder())
                        .addLast("decoder", new ChannelInboundHandlerAdapter())
                        .addLast("prepender", new ProtobufVarint32LengthFieldPrepender())
                        .addLast("encoder", new class_2545())
                        .addLast("packet_handler", connection)
                        .addFirst(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelActive(ChannelHandlerContext ctx) {
                                ctx.fireChannelActive();
                                connection.setupCompression(256, true);
                                ctx.pipeline().remove(this);
                                System.out.println(side + " pipeline: " + ctx.pipeline().names());
                            }
                        });
            }
        };
    }
}
