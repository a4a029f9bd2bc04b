/*
 * Splits the inbound stream into frames that each start with a VarInt length of at most three
 * bytes, and emits a retained slice of each complete body. When the length or the body is not
 * fully buffered yet, the reader index is reset so the next call retries from the frame start.
 */
package com.beldavia.chionanthus.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

public class OptimizedVarint21FrameDecoder extends ByteToMessageDecoder {
    
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        in.markReaderIndex();
        // Slots after the terminating byte are never filled and stay zero.
        byte[] lengthBuf = new byte[3];
        
        for (int i = 0; i < lengthBuf.length; ++i) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            
            lengthBuf[i] = in.readByte();
            
            // A non-negative signed byte has its high bit clear, which ends the VarInt.
            if (lengthBuf[i] >= 0) {
                int length = VarIntUtils.readVarInt(Unpooled.wrappedBuffer(lengthBuf));
                
                if (in.readableBytes() >= length) {
                    out.add(in.readRetainedSlice(length));
                    ConnectionMetrics.recordPacketReceived();
                    return;
                }
                
                in.resetReaderIndex();
                return;
            }
        }
        
        // Reached only when all three bytes had the continuation bit set.
        throw new CorruptedFrameException("length wider than 21-bit");
    }
}
