/*
 * Checks the mod's network handlers by running them in Netty EmbeddedChannels: length-prefixed
 * frames that must be rebuilt from partial reads, packets compressed from a threshold of 256 bytes
 * and inflated back, the decoder's messages for headers that disagree with their deflated content,
 * and per-thread reuse of buffer wrappers. Each test gets a fresh config from TestConfig, so a
 * config field set in one test holds only for that test.
 */
package com.beldavia.chionanthus.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldavia.chionanthus.TestConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.Random;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class CodecTest extends TestConfig {
    /**
     * 127 and 128 sit where a VarInt length grows from one byte to two, 16384 needs three, and
     * 2097151 (2^21 - 1) is the most three VarInt bytes hold; 255 and 256 straddle the compression
     * threshold used below.
     */
    private static final int[] LENGTHS = {0, 127, 128, 255, 256, 8191, 8192, 16384, 2097151};

    /** Letters from a small alphabet: deflate shrinks them to about half. */
    private static ByteBuf letters(int length) {
        Random random = new Random(length);
        ByteBuf buf = Unpooled.buffer(length);
        for (int i = 0; i < length; i++) {
            buf.writeByte('a' + random.nextInt(16));
        }
        return buf;
    }

    /**
     * The VarInt header claims declaredLength while the deflated body holds actualLength zero
     * bytes, so the two can be made to disagree; deflate returns how many bytes of out it filled.
     */
    private static ByteBuf compressed(int declaredLength, int actualLength) {
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[actualLength]);
        deflater.finish();
        byte[] out = new byte[actualLength + 64];
        ByteBuf packet = Unpooled.buffer();
        VarIntUtils.writeVarInt(packet, declaredLength);
        return packet.writeBytes(out, 0, deflater.deflate(out));
    }

    @Test
    void framesOfAnyLengthUpTo21BitsRoundTripWhenSplit() {
        for (int length : LENGTHS) {
            ByteBuf body = letters(length);
            EmbeddedChannel prepender = new EmbeddedChannel(new OptimizedVarint21LengthFieldPrepender());
            EmbeddedChannel splitter = new EmbeddedChannel(new OptimizedVarint21FrameDecoder());
            // A retained duplicate is written so body keeps its own reader index and reference for
            // the comparison after decoding.
            prepender.writeOutbound(body.retainedDuplicate());
            ByteBuf frame = prepender.readOutbound();

            // The first half alone must produce nothing (for a one-byte frame the half is empty);
            // the next write passes the rest, since the slice advanced frame's reader index.
            splitter.writeInbound(frame.readRetainedSlice(frame.readableBytes() / 2));
            assertNull(splitter.readInbound());
            splitter.writeInbound(frame);
            assertEquals(body, splitter.readInbound(), "length " + length);
        }

        EmbeddedChannel prepender = new EmbeddedChannel(new OptimizedVarint21LengthFieldPrepender());
        // 2097152 is 2^21, one more than three VarInt bytes can hold.
        assertThrows(EncoderException.class, () -> prepender.writeOutbound(Unpooled.buffer().writeZero(2097152)));
        EmbeddedChannel splitter = new EmbeddedChannel(new OptimizedVarint21FrameDecoder());
        // Three bytes that each set the continuation bit mean a length field of four or more
        // bytes.
        assertThrows(CorruptedFrameException.class,
                () -> splitter.writeInbound(Unpooled.wrappedBuffer(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1})));
    }

    @Test
    void packetsOfAnyLengthRoundTripThroughCompression() {
        for (int length : LENGTHS) {
            ByteBuf body = letters(length);
            EmbeddedChannel encoder = new EmbeddedChannel(new OptimizedCompressionEncoder(256));
            EmbeddedChannel decoder = new EmbeddedChannel(new OptimizedCompressionDecoder(256, true));
            encoder.writeOutbound(body.retainedDuplicate());
            ByteBuf wire = encoder.readOutbound();
            // Below the threshold the test expects a zero header byte and the raw body, 1 + length
            // bytes; from 256 up the wire form must be shorter than the body.
            if (length < 256) {
                assertEquals(0, wire.getByte(0));
                assertEquals(1 + length, wire.readableBytes());
            } else {
                assertTrue(wire.readableBytes() < length, "length " + length);
            }
            decoder.writeInbound(wire);
            assertEquals(body, decoder.readInbound(), "length " + length);
        }
    }

    @Test
    void largePacketsUseTheConfiguredLevelAndSmallOnesLevelOne() {
        // At no compression the 10000-byte packet grows past its size, while the 5000-byte one
        // still shrinks, so the two are deflated at different levels.
        config.networking.compressionLevel = Deflater.NO_COMPRESSION;
        EmbeddedChannel encoder = new EmbeddedChannel(new OptimizedCompressionEncoder(256));
        encoder.writeOutbound(letters(10000), letters(5000));

        assertTrue(((ByteBuf) encoder.readOutbound()).readableBytes() > 10000);
        assertTrue(((ByteBuf) encoder.readOutbound()).readableBytes() < 5000);
    }

    @Test
    void decoderRejectsBadSizesAndMismatchedContent() {
        // Each header breaks one rule: 8388609 is one above 2^23, -1 is negative, 100 is under the
        // threshold of 256, 1,000,000 is over 1024 times the deflated size of 300 zeros, and 1000
        // meets 500 inflated bytes.
        assertRejected(compressed(8388609, 10000), "Packet too large");
        assertRejected(compressed(-1, 300), "negative");
        assertRejected(compressed(100, 100), "below server threshold");
        assertRejected(compressed(1_000_000, 300), "ratio > 1024x");
        assertRejected(compressed(1000, 500), "inflated 500 bytes, expected 1000");
    }

    private static void assertRejected(ByteBuf packet, String reason) {
        EmbeddedChannel decoder = new EmbeddedChannel(new OptimizedCompressionDecoder(256, true));
        DecoderException e = assertThrows(DecoderException.class, () -> decoder.writeInbound(packet));
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }

    @Test
    void byteBufWrappersAreReusedPerThread() {
        FriendlyByteBufPool.clear();
        // With the pool cleared, first is the first of eight wraps; the test expects the ninth to
        // return that same wrapper, now reading the new 5-byte buffer.
        var first = FriendlyByteBufPool.wrap(Unpooled.buffer().writeZero(1));
        for (int i = 1; i < 8; i++) {
            FriendlyByteBufPool.wrap(Unpooled.buffer());
        }
        var again = FriendlyByteBufPool.wrap(Unpooled.buffer().writeZero(5));

        assertSame(first, again);
        assertEquals(5, again.readableBytes());
    }
}
