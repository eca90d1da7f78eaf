// Stand-in for the game's TrapDoorBlock: a one-block trapdoor that a player's use or a redstone signal opens.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock() {
        super(Map.of(
            BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH,
            BlockStateProperties.HALF, Half.BOTTOM,
            BlockStateProperties.OPEN, false,
            BlockStateProperties.POWERED, false));
    }

    /** Closed: a slab at the bottom or top by its half. Open: the shape of a closed door of the same facing. */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.getValue(BlockStateProperties.OPEN)) {
            return DoorBlock.closedShape(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
        }
        return state.getValue(BlockStateProperties.HALF) == Half.TOP ? box(0, 13, 0, 16, 16, 16) : box(0, 0, 0, 16, 3, 16);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return FenceGateBlock.toggleOpen(state, level, pos);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean movedByPiston) {
        FenceGateBlock.followSignal(state, level, pos);
    }
}
