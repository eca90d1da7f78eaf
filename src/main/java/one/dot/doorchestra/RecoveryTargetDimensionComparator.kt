/*
 * Orders recovery targets by dimension only; a null target or dimension sorts first.
 */
package one.dot.doorchestra

import java.util.Comparator

class RecoveryTargetDimensionComparator : Comparator<DoorManager.RecoveryTarget> {
    override fun compare(a: DoorManager.RecoveryTarget?, b: DoorManager.RecoveryTarget?): Int = compareValues(a?.dimension, b?.dimension)
}
