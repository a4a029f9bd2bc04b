package net.minecraft;

import io.netty.buffer.ByteBuf;

/**
 * Stand-in for the game's byte buffer wrapper, which reads and writes through its source buffer. As in
 * the game at run time, the field carries a field_ name.
 */
public class class_2540 {
    private ByteBuf field_11165;

    public class_2540(ByteBuf source) {
        this.field_11165 = source;
    }

    public int readableBytes() {
        return field_11165.readableBytes();
    }
}
