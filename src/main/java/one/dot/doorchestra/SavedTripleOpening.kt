/*
 * Holds a dimension, three Long values, one SavedBlockState list, and a reassignable
 * redstoneControlled flag.
 */
package one.dot.doorchestra

data class SavedTripleOpening(
        val dimension: String,
        val leftDoor: Long,
        val rightDoor: Long,
        val centerBottom: Long,
        val centerStates: List<SavedBlockState>,
        var redstoneControlled: Boolean
)
