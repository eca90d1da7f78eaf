/*
 * Pairs three BlockPos anchors with a list of center block states; allPositions expands each
 * anchor to itself plus the block directly above.
 */
package one.dot.doorchestra

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState

data class TripleLayout(
        val leftDoor: BlockPos,
        val rightDoor: BlockPos,
        val centerBottom: BlockPos,
        val centerStates: List<BlockState>
) {
    /**
     * A set drops duplicates, so three distinct anchors give six positions, but overlapping
     * anchors give fewer.
     */
    fun allPositions(): Set<BlockPos> = buildSet {
        add(leftDoor)
        add(leftDoor.above())
        add(rightDoor)
        add(rightDoor.above())
        add(centerBottom)
        add(centerBottom.above())
    }
}
