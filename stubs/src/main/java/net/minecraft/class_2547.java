package net.minecraft;

import io.netty.buffer.ByteBuf;

/**
 * Stand-in for the game's packet listener: receives each packet that reaches its connection.
 */
public interface class_2547 {
    void handle(ByteBuf packet);
}
