package net.minecraft;

import io.netty.buffer.ByteBuf;

/**
 * Stand-in for the game's byte buffer wrapper, which reads and writes through its source buffer.
 */
public class class_2540 {
    private ByteBuf source;

    public class_2540(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }
}
