package one.dot.doorchestra

import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandInServer
import java.nio.file.Files

/** The jobs a player drives (start, linked doors, openings, protection, persistence) and the rules they rest on. */
class PlayerJobsTest : ServerHarness() {
    private val air = "minecraft:air"

    private fun use(x: Int, z: Int, vararg extra: String) = run("player use $x 1 $z ${extra.joinToString(" ")}".trim())

    private fun recoverList() = run("doorchestra recover list").joinToString("\n")

    /** Uses the first of two blocks at x=0, 1: both open, then both close. */
    private fun assertPairToggles() {
        use(0, 0)
        assertTrue(isOpen(0, 1, 0) && isOpen(1, 1, 0))
        use(0, 0)
        assertFalse(isOpen(0, 1, 0) || isOpen(1, 1, 0))
    }

    /** Doors at x=0 (hinge left) and x=1 ([hinge]); uses the first and tells whether the second opened too. */
    private fun pairLinks(z: Int, hinge: String = "right", facing: String = "north", block: String = "oak_door", sneak: Boolean = false): Boolean {
        door(0, 1, z, "left")
        door(1, 1, z, hinge, facing, block)
        if (sneak) use(0, z, "sneaking") else use(0, z)
        assertTrue(isOpen(0, 1, z))
        return isOpen(1, 1, z)
    }

    /** Stone floor at y=0, outer doors at x=0 (hinge left) and x=2 (right), a closed centre door at x=1, all facing north. */
    private fun tripleRow() {
        for (x in 0..2) run("setblock $x 0 0 stone")
        door(0, 1, 0, "left")
        door(2, 1, 0, "right")
        door(1, 1, 0, "left")
    }

    /** Closed doors at x=0..[count]-1 facing north, hinges left, left, right, right, right... */
    private fun quadRow(count: Int = 4, z: Int = 0) {
        for (x in 0 until count) door(x, 1, z, if (x < 2) "left" else "right")
    }

    @Test
    fun startWritesDefaultConfigAndMakesManager() {
        start()
        val written = JsonParser.parseString(Files.readString(root.resolve("config/doorchestra.json")))
        assertEquals(Gson().toJsonTree(DoorchestraConfig()), written)
        assertFalse(run("doorchestra status").single().contains("not active"))
    }

    @Test
    fun doubleDoorsOpenAndCloseTogether() {
        start()
        door(0, 1, 0, "left")
        door(1, 1, 0, "right")
        assertPairToggles()
    }

    @Test
    fun doubleTrapdoorsOpenAndCloseTogether() {
        start()
        for (x in 0..1) run("setblock $x 1 0 oak_trapdoor[facing=north,half=bottom]")
        assertPairToggles()
    }

    @Test
    fun doubleFenceGatesOpenAndCloseTogether() {
        start()
        for (x in 0..1) run("setblock $x 1 0 oak_fence_gate[facing=north]")
        assertPairToggles()
    }

    @Test
    fun tripleLiftsCentreAndPutsItBack() {
        start()
        tripleRow()
        val centre = listOf(block(1, 1, 0), block(1, 2, 0))
        use(0, 0)
        assertTrue(isOpen(0, 1, 0) && isOpen(2, 1, 0))
        assertEquals(listOf(air, air), listOf(block(1, 1, 0), block(1, 2, 0)))
        assertTrue(recoverList().contains("[triple]"))
        use(0, 0)
        assertFalse(isOpen(0, 1, 0) || isOpen(2, 1, 0))
        assertEquals(centre, listOf(block(1, 1, 0), block(1, 2, 0)))
        assertTrue(recoverList().contains("No active"))
    }

    @Test
    fun quadMovesInnerDoorsBehindAndBack() {
        start()
        quadRow()
        val inner = listOf(block(1, 1, 0), block(2, 1, 0))
        use(0, 0)
        assertTrue(isOpen(0, 1, 0) && isOpen(3, 1, 0))
        assertEquals(listOf(air, air, air, air), listOf(block(1, 1, 0), block(1, 2, 0), block(2, 1, 0), block(2, 2, 0)))
        assertTrue(isOpen(0, 1, -1) && isOpen(0, 2, -1) && isOpen(3, 1, -1) && isOpen(3, 2, -1))
        use(0, 0)
        assertFalse(isOpen(0, 1, 0) || isOpen(3, 1, 0))
        assertEquals(inner, listOf(block(1, 1, 0), block(2, 1, 0)))
        assertEquals(listOf(air, air), listOf(block(0, 1, -1), block(3, 1, -1)))
    }

    @Test
    fun activeTripleIsProtected() {
        start()
        tripleRow()
        use(0, 0)
        assertTrue(run("player use 1 0 0 up holding stone").single().endsWith("FAIL"))
        assertEquals(air, block(1, 1, 0))
        assertEquals("The block was not broken", run("player break 0 1 0").single())
        assertEquals("The block was not broken", run("player break 2 0 0").single())
        run("setblock 1 2 0 stone")
        assertEquals(air, block(1, 2, 0))
        assertTrue(recoverList().contains("status=active"))
    }

    @Test
    fun openingsSurviveRestartAndAutosave() {
        start("\"autosaveIntervalTicks\": 20")
        tripleRow()
        use(0, 0)
        quadRow(z = 5)
        use(0, 5)
        run("stop")
        server = StandInServer(root)
        assertTrue(recoverList().contains("[triple] minecraft:overworld (1, 1, 0) status=active"))
        assertTrue(recoverList().contains("[quad] minecraft:overworld (1, 1, 5) status=active"))
        // Closing marks the records dirty without saving; the autosave writes them later.
        val file = root.resolve("world/doorchestra-openings.json")
        fun saved() = JsonParser.parseString(Files.readString(file)).asJsonObject["openings"].asJsonArray.size()
        use(0, 0)
        assertEquals(1, saved())
        run("tick step 20")
        assertEquals(0, saved())
    }

    @Test
    fun pairRules() {
        start()
        assertFalse(pairLinks(0, hinge = "left"))
        assertFalse(pairLinks(3, facing = "south"))
        assertFalse(pairLinks(6, block = "spruce_door"))
        // Sneaking with an empty hand still opens the used door, but not its partner.
        assertFalse(pairLinks(9, sneak = true))
        // A door hinged towards its neighbour is no partner: beside a double door it opens alone.
        row(1, 12, "right", "left", "right")
        use(0, 12)
        assertFalse(isOpen(1, 1, 12))
        start("\"allowMixedMaterials\": true")
        assertTrue(pairLinks(0, block = "spruce_door"))
        start("\"doubleDoors\": false")
        assertFalse(pairLinks(0))
    }

    @Test
    fun quadNeedsFourDoorsAndEmptyRear() {
        start()
        // A fifth door: no quad, but doors 0..2 (hinges left, left, right) make a triple.
        quadRow(5)
        use(0, 0)
        assertEquals(air, block(1, 1, 0))
        assertTrue(isOpen(2, 1, 0) && !isOpen(3, 1, 0))
        assertEquals(air, block(0, 1, -1))
        // A blocked rear cell: again the triple, not the quad.
        quadRow(z = 5)
        run("setblock 3 2 4 stone")
        use(0, 5)
        assertEquals(air, block(1, 1, 5))
        assertTrue(isOpen(2, 1, 5) && !isOpen(3, 1, 5))
        assertEquals(air, block(0, 1, 4))
    }

    @Test
    fun tripleCentreOfFlushOpenTrapdoors() {
        start()
        door(0, 1, 0, "left")
        door(2, 1, 0, "right")
        for (y in 1..2) run("setblock 1 $y 0 oak_trapdoor[facing=north,half=bottom,open=true]")
        val trapdoor = block(1, 1, 0)
        use(0, 0)
        assertTrue(isOpen(2, 1, 0))
        assertEquals(air, block(1, 2, 0))
        use(0, 0)
        assertEquals(trapdoor, block(1, 1, 0))
        assertFalse(isOpen(2, 1, 0))
        // Facing south the trapdoors sit on the other side of the block, not flush: no opening.
        for (y in 1..2) run("setblock 1 $y 0 oak_trapdoor[facing=south,half=bottom,open=true]")
        use(0, 0)
        assertTrue(isOpen(0, 1, 0) && !isOpen(2, 1, 0))
        assertTrue(block(1, 1, 0).startsWith("minecraft:oak_trapdoor"))
    }
}
