// Stand-in for the game's Blocks: the blocks that the mod's jobs use, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Holds only seven of the game's blocks, each made with no block properties of its own.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock());
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock());
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock());

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), block);
    }
}
