package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.zip.Inflater;

/**
 * Stand-in for the game's decompressor: a VarInt uncompressed length (0 for a plain body), then
 * the deflated body, which may not claim more than the game's limit of 8388608 bytes.
 */
public class class_2532 extends ByteToMessageDecoder {
    private final Inflater inflater = new Inflater();

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        int size = 0;
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
            b = in.readByte();
            size |= (b & 0x7F) << shift;
        }
        if (size == 0) {
            out.add(in.readRetainedSlice(in.readableBytes()));
            return;
        }
        if (size > 8388608) {
            throw new DecoderException("Badly compressed packet - size of " + size + " is larger than the maximum");
        }
        byte[] input = new byte[in.readableBytes()];
        in.readBytes(input);
        byte[] result = new byte[size];
        inflater.setInput(input);
        inflater.inflate(result);
        inflater.reset();
        out.add(Unpooled.wrappedBuffer(result));
    }
}
