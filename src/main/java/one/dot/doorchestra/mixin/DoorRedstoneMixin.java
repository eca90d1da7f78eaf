/*
 * Reports door toggles: after each server-side neighbor update it compares the door's state before
 * the update with the state now stored, and passes the level, position and earlier state to
 * DoorchestraMod.onRedstoneNeighborChanged when the open or powered flag differs.
 */
package one.dot.doorchestra.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.redstone.Orientation;

import one.dot.doorchestra.DoorchestraMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DoorBlock.class)
abstract class DoorRedstoneMixin {
    /**
     * At TAIL, the vanilla redstone handling has already written its result, so the world holds
     * the post-update state.
     */
    @Inject(method = "neighborChanged", at = @At("TAIL"))
    private void doorchestra$afterNeighborChanged(
            BlockState state,
            Level level,
            BlockPos pos,
            Block block,
            Orientation orientation,
            boolean movedByPiston,
            CallbackInfo ci) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockState current = level.getBlockState(pos);

        // Guards the getValue calls below, which throw if the block now at this position has no
        // OPEN property.
        if (!current.hasProperty(BlockStateProperties.OPEN)) {
            return;
        }

        // Example: power reaching a closed, unpowered door opens it and flips both flags, so the
        // callback fires; an unrelated update flips neither flag.
        if (state.getValue(BlockStateProperties.OPEN) != current.getValue(BlockStateProperties.OPEN)
                || state.getValue(BlockStateProperties.POWERED) != current.getValue(BlockStateProperties.POWERED)) {
            DoorchestraMod.onRedstoneNeighborChanged(serverLevel, pos, state);
        }
    }
}
