/*
 * Holds one saved opening: a dimension string, six Long values, two SavedBlockState lists, and
 * redstoneControlled, the only reassignable field.
 */
package one.dot.doorchestra

data class SavedQuadOpening(
        val dimension: String,
        val outerLeftDoor: Long,
        val outerRightDoor: Long,
        val innerLeftSource: Long,
        val innerRightSource: Long,
        val innerLeftRear: Long,
        val innerRightRear: Long,
        val innerLeftStates: List<SavedBlockState>,
        val innerRightStates: List<SavedBlockState>,
        var redstoneControlled: Boolean
)
