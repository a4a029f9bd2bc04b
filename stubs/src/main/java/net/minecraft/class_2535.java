package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Stand-in for the game's connection: the last handler of a channel's pipeline. Packets are plain
 * byte buffers; send writes them and tick flushes, as the game does once a tick.
 */
public class class_2535 extends SimpleChannelInboundHandler<ByteBuf> {
    private final class_2547 listener;
    private Channel field_11651;

    public class_2535(class_2547 listener) {
        this.listener = listener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.field_11651 = ctx.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf packet) {
        listener.handle(packet);
    }

    /**
     * The game's own compression handlers would be installed here.
     */
    public void setupCompression(int threshold, boolean validateDecompressed) {
    }

    public void send(ByteBuf packet) {
        field_11651.write(packet);
    }

    public void tick() {
        if (field_11651 != null) {
            field_11651.flush();
        }
    }

    public class_2547 method_10744() {
        return listener;
    }
}
