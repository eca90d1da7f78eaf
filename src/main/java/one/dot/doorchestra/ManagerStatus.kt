/*
 * Bundles a manager's counts of protected openings and pending queued updates.
 */
package one.dot.doorchestra

data class ManagerStatus(
    val protectedOpenings: Int,
    val protectedTripleOpenings: Int,
    val protectedQuadOpenings: Int,
    val pendingInteractions: Int,
    val pendingRedstoneUpdates: Int
)
