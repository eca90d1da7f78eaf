// Stand-in for the game's InteractionResult: what a use did; FAIL cancels it, PASS lets the next handler go ahead.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL,
    PASS
}
