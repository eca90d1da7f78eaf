/*
 * Bundles an identifier, type, dimension name, anchor position and status into one value.
 */
package one.dot.doorchestra

import net.minecraft.core.BlockPos

data class RecoveryEntry(
    val id: String,
    val type: String,
    val dimension: String,
    val anchor: BlockPos,
    val status: String
)
