// Stand-in for the game's built-in registries: the block registry alone.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>("minecraft:air");

    static {
        // The blocks register themselves when Blocks loads, so a lookup here always finds them.
        try {
            MethodHandles.lookup().ensureInitialized(Blocks.class);
        } catch (IllegalAccessException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private BuiltInRegistries() {
    }
}
