// Stand-in for the game's FenceGateBlock: a gate that a player's use or a redstone signal opens.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

public class FenceGateBlock extends Block {
    public FenceGateBlock() {
        super(Map.of(
            BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH,
            BlockStateProperties.OPEN, false,
            BlockStateProperties.POWERED, false));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return toggleOpen(state, level, pos);
    }

    /**
     * Unlike the game's gate, opening never turns it to face away from the player, and no sound
     * plays.
     */
    static InteractionResult toggleOpen(BlockState state, Level level, BlockPos pos) {
        level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, !state.getValue(BlockStateProperties.OPEN)), 10);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean movedByPiston) {
        followSignal(state, level, pos);
    }

    /** A signal at the block's own position that differs from powered sets open and powered to it. */
    static void followSignal(BlockState state, Level level, BlockPos pos) {
        boolean powered = level.hasNeighborSignal(pos);
        if (powered != state.getValue(BlockStateProperties.POWERED)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, powered).setValue(BlockStateProperties.OPEN, powered), 2);
        }
    }
}
