/*
 * Orders recovery targets by the supplied comparator, and falls back to comparing anchors only on
 * a tie; a null anchor sorts before a non-null one.
 */
package one.dot.doorchestra

import java.util.Comparator

class RecoveryTargetAnchorComparator(private val thenByComparator: Comparator<DoorManager.RecoveryTarget>) : Comparator<DoorManager.RecoveryTarget> {
    override fun compare(a: DoorManager.RecoveryTarget?, b: DoorManager.RecoveryTarget?): Int {
        val previousCompare = thenByComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(a?.anchor, b?.anchor)
    }
}
