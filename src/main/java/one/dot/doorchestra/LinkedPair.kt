/*
 * Holds two block positions, named first and second, as one value.
 */
package one.dot.doorchestra

import net.minecraft.core.BlockPos

data class LinkedPair(
    val first: BlockPos,
    val second: BlockPos
)
