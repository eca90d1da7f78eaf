/*
 * Holds six block positions and the block-state lists for the two inner doors. sourcePositions
 * takes each of the four door positions plus the block directly above it. allPositions extends
 * that set with the two rear positions and the blocks above them.
 */
package one.dot.doorchestra

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState

data class QuadLayout(
    val outerLeftDoor: BlockPos,
    val innerLeftDoor: BlockPos,
    val innerRightDoor: BlockPos,
    val outerRightDoor: BlockPos,
    val innerLeftRear: BlockPos,
    val innerRightRear: BlockPos,
    val innerLeftStates: List<BlockState>,
    val innerRightStates: List<BlockState>
) {
    /**
     * Yields at most eight positions; coinciding positions collapse into one because the result is
     * a set.
     */
    fun sourcePositions(): Set<BlockPos> {
        return buildSet {
            for (door in listOf(outerLeftDoor, innerLeftDoor, innerRightDoor, outerRightDoor)) {
                add(door)
                add(door.above())
            }
        }
    }

    /**
     * Always contains every sourcePositions entry, plus up to four rear positions.
     */
    fun allPositions(): Set<BlockPos> {
        return buildSet {
            addAll(sourcePositions())
            add(innerLeftRear)
            add(innerLeftRear.above())
            add(innerRightRear)
            add(innerRightRear.above())
        }
    }
}
