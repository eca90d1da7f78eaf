/*
 * Powers door rows at y = 64 by placing and removing redstone blocks with setblock. It checks that
 * pairs, triples and quads open on a signal and are put back when the signal goes. The other cases
 * are a signal beside an upper half, a manually opened triple taken over by a signal, and
 * redstoneLinking turned off. mode() reads the recovery record to tell manual from redstone
 * control.
 */
package one.dot.doorchestra

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Signals come from `setblock ... redstone_block`, which notifies the neighbours like the game does. */
class RedstoneTest : ServerHarness() {
    fun mode(): String = run("doorchestra recover inspect ${firstRecordId()}")[1]

    /**
     * The block goes at y = 64; x = -1 is beside the left door at x = 0.
     */
    fun signal(x: Int, z: Int, on: Boolean) = run("setblock $x 64 $z ${if (on) "redstone_block" else "air"}")

    fun restoredTriple(z: Int = 0) =
        !isOpen(0, 64, z) && !isOpen(2, 64, z) && block(1, 64, z).startsWith("minecraft:oak_door") && !isOpen(1, 64, z)

    @Test
    fun signalOpensAndClosesAPair() {
        start()
        row(64, 0, "left", "right")
        signal(-1, 0, true)
        // The check at (1, 65, 0) shows the partner's upper half opened too.
        assertTrue(isOpen(0, 64, 0) && isOpen(1, 64, 0) && isOpen(1, 65, 0))
        signal(-1, 0, false)
        assertFalse(isOpen(0, 64, 0) || isOpen(1, 64, 0) || isOpen(1, 65, 0))
    }

    @Test
    fun signalActivatesATripleAndItsLossRestoresIt() {
        start()
        triple()
        signal(-1, 0, true)
        assertTrue(isOpen(0, 64, 0) && isOpen(2, 64, 0))
        assertEquals("minecraft:air", block(1, 64, 0))
        assertEquals("mode=redstone, powered=true", mode())
        signal(-1, 0, false)
        assertTrue(restoredTriple())
        assertEquals(listOf("No active linked-door recovery records."), run("doorchestra recover list"))
    }

    @Test
    fun signalActivatesAQuadAndItsLossRestoresIt() {
        start()
        row(64, 0, "left", "left", "right", "right")
        signal(-1, 0, true)
        assertTrue(run("doorchestra recover list")[1].endsWith("[quad] minecraft:overworld (1, 64, 0) status=active"))
        assertTrue(isOpen(0, 64, -1) && isOpen(3, 64, -1) && isOpen(3, 64, 0))
        signal(-1, 0, false)
        for (x in 0..3) assertTrue(block(x, 64, 0).startsWith("minecraft:oak_door") && !isOpen(x, 64, 0), "$x")
        assertEquals("minecraft:air", block(0, 64, -1))
        assertEquals("minecraft:air", block(3, 65, -1))
    }

    @Test
    fun signalAtAnUpperHalfCountsLikeTheGame() {
        start()
        triple()
        run("player use 0 64 0")
        // The triple is already open by hand; a signal beside the right outer door's upper half
        // switches it to redstone mode.
        run("setblock 3 65 0 redstone_block")
        assertEquals("mode=redstone, powered=true", mode())
        assertTrue(isOpen(0, 64, 0) && isOpen(2, 64, 0))
        row(64, 3, "left", "right")
        run("setblock -1 65 3 redstone_block")
        assertTrue(isOpen(0, 64, 3) && isOpen(1, 64, 3))
        triple(6)
        // A signal at upper-half height also opens a fresh triple, lifting its centre.
        run("setblock -1 65 6 redstone_block")
        assertEquals("minecraft:air", block(1, 64, 6))
    }

    @Test
    fun signalTakesOverAManuallyOpenedTriple() {
        start()
        triple()
        run("player use 0 64 0")
        assertEquals("mode=manual, powered=false", mode())
        // Beside the centre column no door is notified: the opening's own check takes it over.
        signal(1, 1, true)
        assertEquals("mode=redstone, powered=true", mode())
        // Losing the signal restores the taken-over triple as if redstone had opened it.
        signal(1, 1, false)
        assertTrue(restoredTriple())
    }

    @Test
    fun redstoneLinkingOffLeavesTheOtherDoorsAlone() {
        // With linking off only the powered door opens: the partner stays shut, the triple keeps
        // its centre door and no record is made.
        start(""""redstoneLinking": false""")
        row(64, 0, "left", "right")
        triple(3)
        signal(-1, 0, true)
        signal(-1, 3, true)
        assertTrue(isOpen(0, 64, 0) && isOpen(0, 64, 3))
        assertFalse(isOpen(1, 64, 0) || isOpen(2, 64, 3))
        assertTrue(block(1, 64, 3).startsWith("minecraft:oak_door"))
        assertEquals(listOf("No active linked-door recovery records."), run("doorchestra recover list"))
    }
}
