package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Stand-in for the game's packet encoder: writes a packet's bytes, refusing any packet above the
 * game's limit of 8388608 bytes.
 */
public class class_2545 extends MessageToByteEncoder<ByteBuf> {
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf packet, ByteBuf out) {
        if (packet.readableBytes() > 8388608) {
            throw new IllegalArgumentException("Packet too big: " + packet.readableBytes() + " bytes");
        }
        out.writeBytes(packet);
    }
}
