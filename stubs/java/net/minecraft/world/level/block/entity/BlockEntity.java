// Stand-in for the game's BlockEntity; no block of this stand-in has one.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
