/*
 * Writes each outgoing body after a VarInt header giving its length, with the header limited to
 * three bytes. The class holds no fields, which fits its Sharable annotation.
 */
package com.beldavia.chionanthus.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class OptimizedVarint21LengthFieldPrepender extends MessageToByteEncoder<ByteBuf> {
    
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int bodyLen = msg.readableBytes();
        int headerLen = VarIntUtils.getVarIntSize(bodyLen);
        
        // Three VarInt bytes carry 21 bits, so bodies above 2,097,151 bytes are rejected.
        if (headerLen > 3) {
            throw new IllegalArgumentException("unable to fit " + bodyLen + " into 3");
        }
        
        // Reserves room for header and body together before either is written.
        out.ensureWritable(headerLen + bodyLen);
        VarIntUtils.writeVarInt(out, bodyLen);
        out.writeBytes(msg, msg.readerIndex(), bodyLen);
        ConnectionMetrics.recordPacketSent();
    }
}
