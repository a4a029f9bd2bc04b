package com.beldavia.chionanthus.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;

/**
 * The game's VarInt: 7 bits a byte, low bits first, the high bit set while more bytes follow, at
 * most 5 bytes for an int.
 */
public final class VarIntUtils {

    private VarIntUtils() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << (7 * i);
            if (b >= 0) {
                return value;
            }
        }
        throw new CorruptedFrameException("VarInt wider than 5 bytes");
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int getVarIntSize(int value) {
        for (int size = 1; size < 5; size++) {
            if ((value & (-1 << (7 * size))) == 0) {
                return size;
            }
        }
        return 5;
    }
}
