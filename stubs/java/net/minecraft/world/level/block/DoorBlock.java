// Stand-in for the game's DoorBlock: a two-block door that a player's use or a redstone signal opens.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public DoorBlock() {
        super(Map.of(
            BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH,
            BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER,
            BlockStateProperties.DOOR_HINGE, DoorHingeSide.LEFT,
            BlockStateProperties.OPEN, false,
            BlockStateProperties.POWERED, false));
    }

    /** The 3/16 slab a closed door facing this way covers. */
    static VoxelShape closedShape(Direction facing) {
        return switch (facing) {
            case SOUTH -> box(0, 0, 0, 16, 16, 3);
            case EAST -> box(0, 0, 0, 3, 16, 16);
            case WEST -> box(13, 0, 0, 16, 16, 16);
            default -> box(0, 0, 13, 16, 16, 16);
        };
    }

    /** An open door covers the side its hinge turned it to. */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        if (!state.getValue(BlockStateProperties.OPEN)) {
            return closedShape(facing);
        }
        boolean right = state.getValue(BlockStateProperties.DOOR_HINGE) == DoorHingeSide.RIGHT;
        return closedShape(right ? facing.getCounterClockWise() : facing.getClockWise());
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Unlike the game's door, this always toggles and returns SUCCESS, with no check that the
        // door opens by hand and no sound.
        setBoth(level, state, pos, !state.getValue(BlockStateProperties.OPEN), state.getValue(BlockStateProperties.POWERED), 10);
        return InteractionResult.SUCCESS;
    }

    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (state.getBlock() == this && state.getValue(BlockStateProperties.OPEN) != open) {
            setBoth(level, state, pos, open, state.getValue(BlockStateProperties.POWERED), 10);
        }
    }

    /** Powered is a signal at either half; a change sets open and powered on both halves. */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean movedByPiston) {
        // Unlike the game's door, no sound plays, and a change of the neighbouring door itself is
        // not skipped.
        boolean powered = level.hasNeighborSignal(pos) || level.hasNeighborSignal(otherHalf(state, pos));
        if (powered != state.getValue(BlockStateProperties.POWERED)) {
            setBoth(level, state, pos, powered, powered, 2);
        }
    }

    private static BlockPos otherHalf(BlockState state, BlockPos pos) {
        return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
    }

    /**
     * The other half is set here directly, whereas in the game it follows through shape updates.
     */
    private void setBoth(Level level, BlockState state, BlockPos pos, boolean open, boolean powered, int flags) {
        level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, open).setValue(BlockStateProperties.POWERED, powered), flags);
        BlockPos other = otherHalf(state, pos);
        BlockState otherState = level.getBlockState(other);
        if (otherState.getBlock() == this) {
            level.setBlock(other, otherState.setValue(BlockStateProperties.OPEN, open).setValue(BlockStateProperties.POWERED, powered), flags);
        }
    }
}
