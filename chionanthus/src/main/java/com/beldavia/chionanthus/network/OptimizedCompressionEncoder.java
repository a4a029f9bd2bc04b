/*
 * Compresses each outgoing packet body with a pooled Deflater and writes it after a VarInt header
 * holding the uncompressed length. When the body is under the threshold, it writes a 0 header and
 * the raw body instead. Bodies under 8192 bytes use level 1, and larger ones use the configured
 * level, with -1 mapped to the Deflater default. The Deflater and an 8192-byte scratch array are
 * borrowed from pools and handed back in the finally block, even when compression throws.
 */
package com.beldavia.chionanthus.network;

import com.beldavia.chionanthus.Chionanthus;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class OptimizedCompressionEncoder extends MessageToByteEncoder<ByteBuf> {
    
    private static final int ADAPTIVE_THRESHOLD = 8192;
    
    private final int threshold;
    
    public OptimizedCompressionEncoder(int threshold) {
        this.threshold = threshold;
    }
    
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) throws Exception {
        int readable = msg.readableBytes();
        
        // With a threshold of 256, a 100-byte body becomes a 0 header followed by the same 100
        // bytes.
        if (readable < threshold) {
            VarIntUtils.writeVarInt(out, 0);
            out.writeBytes(msg);
            return;
        }
        
        VarIntUtils.writeVarInt(out, readable);
        
        int compressionLevel;
        if (readable < ADAPTIVE_THRESHOLD) {
            compressionLevel = 1;
        } else {
            int configLevel = Chionanthus.CONFIG.networking.compressionLevel;
            compressionLevel = (configLevel == -1) ? Deflater.DEFAULT_COMPRESSION : configLevel;
        }
        
        Deflater deflater = CompressionObjectPool.acquireDeflater(compressionLevel);
        // Each deflate call fills at most this array, so compressed output is copied out in chunks
        // of up to 8192 bytes.
        byte[] encodeBuf = CompressionBufferPool.acquire(8192);
        
        // Taken after the header is written, so the size recorded below counts only deflated
        // bytes.
        int startWriteIndex = out.writerIndex();
        
        try {
            // A body backed by one NIO buffer that covers exactly the readable bytes goes to the
            // Deflater without copying; any other layout is first copied into a fresh array.
            if (msg.nioBufferCount() == 1) {
                ByteBuffer inNio = msg.nioBuffer();
                if (inNio.remaining() == readable) {
                    deflater.setInput(inNio);
                } else {
                    byte[] inputBytes = new byte[readable];
                    msg.readBytes(inputBytes);
                    deflater.setInput(inputBytes);
                }
            } else {
                byte[] inputBytes = new byte[readable];
                msg.readBytes(inputBytes);
                deflater.setInput(inputBytes);
            }
            
            deflater.finish();
            
            // finish() has to come first; without it, finished() stays false once the input is
            // used up and this loop does not end.
            while (!deflater.finished()) {
                int deflated = deflater.deflate(encodeBuf);
                out.writeBytes(encodeBuf, 0, deflated);
            }
            
            int compressedSize = out.writerIndex() - startWriteIndex;
            ConnectionMetrics.recordCompression(readable, compressedSize);
            
        } finally {
            CompressionObjectPool.releaseDeflater(deflater);
            CompressionBufferPool.release(encodeBuf);
        }
    }
}
