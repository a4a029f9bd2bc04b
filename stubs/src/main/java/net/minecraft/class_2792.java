package net.minecraft;

/**
 * Stand-in for the game's server-side listener of the PLAY state.
 */
public interface class_2792 extends class_2547 {
}
