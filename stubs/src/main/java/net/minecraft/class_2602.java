package net.minecraft;

/**
 * Stand-in for the game's client-side listener of the PLAY state.
 */
public interface class_2602 extends class_2547 {
}
