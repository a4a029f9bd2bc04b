/*
 * Inflates incoming compressed frames. Each frame starts with a VarInt giving the uncompressed
 * length, and zero marks data sent uncompressed. A non-zero length is checked against the
 * configured maximum, against a 1024-to-1 expansion limit and, optionally, against the compression
 * threshold. A per-thread Inflater then writes directly into an output buffer of exactly that
 * length.
 */
package com.beldavia.chionanthus.network;

import com.beldavia.chionanthus.Chionanthus;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.Inflater;

/**
 * Optimized decompression decoder using object pooling and direct ByteBuffer access.
 * 
 * Optimizations:
 * - Object pooling for Inflater reduces allocation overhead
 * - Direct ByteBuffer access avoids unnecessary array copies
 */
public class OptimizedCompressionDecoder extends ByteToMessageDecoder {


    /**
     * Smallest size the sender is expected to compress; it is checked only when
     * validateDecompressed is set.
     */
    private final int threshold;
    private final boolean validateDecompressed;

    public OptimizedCompressionDecoder(int threshold, boolean validateDecompressed) {
        this.threshold = threshold;
        this.validateDecompressed = validateDecompressed;
    }


    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (!in.isReadable()) {
            return;
        }

        int packetLength = VarIntUtils.readVarInt(in);
        // A zero length forwards the remaining bytes as a retained slice, so the output stays
        // valid after the decoder releases its accumulated input.
        if (packetLength == 0) {
            //Uncompressed packet - just pass through
            out.add(in.readRetainedSlice(in.readableBytes()));
            return;
        }

        if (packetLength < 0) {
            throw new DecoderException("Invalid packet length: " + packetLength + " (negative)");
        }
        if (packetLength > Chionanthus.CONFIG.networking.maxPacketSize) {
            throw new DecoderException("Packet too large: " + packetLength + " > max " + Chionanthus.CONFIG.networking.maxPacketSize);
        }

        int compressedSize = in.readableBytes();
        // Caps expansion at 1024x. For example, 10 remaining compressed bytes allow a declared
        // length of at most 10240.
        if (packetLength > compressedSize * 1024) {
            throw new DecoderException("Suspiciously large decompressed size: " + packetLength +
                " from " + compressedSize + " compressed bytes (ratio > 1024x)");
        }

        if (validateDecompressed && packetLength < this.threshold) {
            throw new DecoderException("Badly compressed packet - size of " + packetLength +
                " is below server threshold of " + this.threshold);
        }

        //Use object pool to reuse Inflater instances
        Inflater inflater = CompressionObjectPool.acquireInflater();

        try {

            ByteBuffer inNio = in.nioBuffer();
            int readable = in.readableBytes();

            // When the exposed ByteBuffer does not span every readable byte, the input is copied
            // into an array instead. Either branch leaves the reader index at the end of the
            // frame.
            if (inNio.remaining() != readable) {
                //ByteBuffer doesn't cover all readable bytes - copy into an array
                byte[] inputBytes = new byte[readable];
                in.readBytes(inputBytes);
                inflater.setInput(inputBytes);
            } else {
                //ByteBuffer is continuous - use it directly (faster)
                inflater.setInput(inNio);
                //We consumed all bytes, so skip them
                in.skipBytes(readable);
            }

            ByteBuf outBuf = ctx.alloc().ioBuffer(packetLength);
            try {

                // internalNioBuffer gives a view of the output's storage without moving its
                // indices, so the writer index has to be set by hand after inflating.
                ByteBuffer outNio = outBuf.internalNioBuffer(0, packetLength);
                int inflatedBytes = inflater.inflate(outNio);

                // The output has room for exactly packetLength bytes, so this catches short
                // inflation. The inner catch then releases outBuf before rethrowing.
                if (inflatedBytes != packetLength) {
                    throw new DecoderException("Badly compressed packet - inflated " + inflatedBytes + " bytes, expected " + packetLength);
                }

                outBuf.writerIndex(packetLength);
                out.add(outBuf);

                ConnectionMetrics.recordDecompression(compressedSize, packetLength);

            } catch (Exception e) {
                outBuf.release();
                throw e;
            }

        } catch (Exception e) {
            StringBuilder hexDump = new StringBuilder();
            int dumpLen = Math.min(compressedSize, 32);
            // Moves the reader index back by up to 32 bytes so that the last compressed bytes
            // consumed appear as hex in the error message.
            in.readerIndex(in.readerIndex() - dumpLen);
            for (int i = 0; i < dumpLen; i++) {
                hexDump.append(String.format("%02X ", in.readByte()));
            }
            throw new DecoderException("Failed to decompress packet of size " + compressedSize +
                " (expected " + packetLength + "): " + e.getMessage() + " | Header: " + hexDump.toString(), e);
        } finally {
            // Pairs with the acquire above on every path, whether decoding succeeds or fails.
            CompressionObjectPool.releaseInflater(inflater);
        }
    }


}
