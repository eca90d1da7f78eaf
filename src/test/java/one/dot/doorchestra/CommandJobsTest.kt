/*
 * Exercises the doorchestra operator commands on a server started through ServerHarness and driven
 * only by console lines. Each test builds door rows at y = 64 and opens them with "player use" (or
 * leaves them shut). It then compares the command's output lines and the blocks left in the world.
 * A triple here has hinges left, left, right at x 0..2, with its centre at (1, 64, z). A quad adds
 * a fourth right-hinged door at x = 3.
 */
package one.dot.doorchestra

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandJobsTest : ServerHarness() {
    /** A quad's inner doors are at x = 1 and 2; the cells behind the outer doors (z - 1) stay air. */
    fun quad(z: Int) = row(64, z, "left", "left", "right", "right")

    fun list() = run("doorchestra recover list")

    /**
     * A cell passes when it holds an oak door again, in either half, and that door is closed; a
     * centre left as air by an open triple fails.
     */
    fun restored(x: Int, z: Int) = block(x, 64, z).startsWith("minecraft:oak_door") && !isOpen(x, 64, z)

    @Test
    fun statusCountsProtectedOpenings() {
        start()
        // Using the left outer door opens the triple, which creates the one protected record
        // counted below.
        triple()
        run("player use 0 64 0")
        assertEquals(
            listOf("Doorchestra: 1 protected opening(s) (1 triple, 0 quad), 0 pending interaction(s), 0 pending redstone update(s)."),
            run("doorchestra status")
        )
    }

    @Test
    fun reloadHandsTheNewSettingsToTheRunningManager() {
        start()
        door(0, 64, 0, "left")
        door(1, 64, 0, "right")
        run("player use 0 64 0")
        assertTrue(isOpen(1, 64, 0))
        run("player use 0 64 0")
        // The file now names only doubleDoors; the other settings take their defaults, as
        // DoorchestraConfigTest checks.
        Files.writeString(root.resolve("config/doorchestra.json"), """{"doubleDoors": false}""")
        assertEquals(listOf("Doorchestra configuration reloaded."), run("doorchestra reload"))
        run("player use 0 64 0")
        assertTrue(isOpen(0, 64, 0))
        assertFalse(isOpen(1, 64, 0))
        // A file that can't be read is a failure, and the running settings stay.
        Files.writeString(root.resolve("config/doorchestra.json"), """{"doubleDoors": false,, }""")
        assertTrue(run("doorchestra reload").single().startsWith("! Could not load"))
        // This use closes door 0 again, and door 1, already shut, stays shut.
        run("player use 0 64 0")
        assertFalse(isOpen(0, 64, 0) || isOpen(1, 64, 0))
    }

    @Test
    fun repairRestoresEveryOpening() {
        start()
        triple()
        quad(5)
        // Opening the quad clears its inner cells and puts open doors in the rear cells at z = 4,
        // which repair has to clear again.
        run("player use 0 64 0")
        run("player use 0 64 5")
        assertEquals("minecraft:air", block(1, 64, 0))
        assertTrue(isOpen(0, 64, 4))
        assertEquals(listOf("Restored 2 linked opening(s)."), run("doorchestra repair"))
        // These are the lower halves of all seven doors; the message names the failing cell.
        for ((x, z) in listOf(0 to 0, 1 to 0, 2 to 0, 0 to 5, 1 to 5, 2 to 5, 3 to 5)) assertTrue(restored(x, z), "$x $z")
        assertEquals("minecraft:air", block(0, 64, 4))
        assertEquals("minecraft:air", block(3, 65, 4))
        assertEquals(listOf("No active linked-door recovery records."), list())
    }

    @Test
    fun recoverListShowsEachRecordAndItsStatus() {
        start(""""protectTripleOpening": false""")
        triple()
        quad(5)
        run("player use 0 64 0")
        // The right outer door opens the quad just as the left one does.
        run("player use 3 64 5")
        val lines = list()
        assertEquals("2 active linked-door recovery record(s):", lines[0])
        assertTrue(lines[1].matches(Regex("t-\\S+ \\[triple] minecraft:overworld \\(1, 64, 0\\) status=active")), lines[1])
        assertTrue(lines[2].matches(Regex("q-\\S+ \\[quad] minecraft:overworld \\(1, 64, 5\\) status=active")), lines[2])
        // With protection off the block stays, and the record's status turns from active to
        // blocked.
        run("setblock 1 65 0 stone")
        assertEquals("minecraft:stone", block(1, 65, 0))
        assertTrue(list()[1].endsWith("(1, 64, 0) status=blocked"))
    }

    @Test
    fun recoverInspectShowsCellsRefusesUnknownIdsAndSuggestsIds() {
        start()
        triple()
        run("player use 2 64 0")
        val id = firstRecordId()
        val lines = run("doorchestra recover inspect $id")
        assertEquals("$id [triple] minecraft:overworld (1, 64, 0)", lines[0])
        assertEquals("mode=manual, powered=false", lines[1])
        assertEquals("left outer: (0, 64, 0) minecraft:oak_door,open=true; (0, 65, 0) minecraft:oak_door,open=true", lines[2])
        assertEquals("center: (1, 64, 0) minecraft:air; (1, 65, 0) minecraft:air", lines[4])
        assertTrue(lines[5].startsWith("expected center: minecraft:oak_door{") && "half=upper" in lines[5], lines[5])
        assertEquals("safe repair=true", lines.last())
        assertEquals(listOf("! No linked-door recovery record has ID 'nope'."), run("doorchestra recover inspect nope"))
        // A tab after the subcommand gives completions instead of running it; the one suggestion
        // is the open record's id.
        assertEquals(listOf(id), run("doorchestra recover inspect \t"))
    }

    @Test
    fun recoverRepairRestoresOneRecordOrSaysWhyNot() {
        start(""""protectTripleOpening": false""")
        triple()
        run("player use 0 64 0")
        val id = firstRecordId()
        assertEquals(listOf("Safely restored and removed recovery record '$id'."), run("doorchestra recover repair $id"))
        assertTrue(restored(0, 0) && restored(1, 0) && restored(2, 0))
        // The reopened triple's record answers to the same id, since the refusal below names it;
        // stone can go into its lower centre cell only because protection is off.
        run("player use 0 64 0")
        run("setblock 1 64 0 stone")
        assertEquals(
            listOf("! Safe repair of '$id' was refused because a required cell is occupied or the record is malformed. Run recover inspect $id."),
            run("doorchestra recover repair $id")
        )
        assertEquals("minecraft:stone", block(1, 64, 0))
        assertTrue(isOpen(0, 64, 0))
    }

    @Test
    fun recoverUnlockWarnsAndOnlyDropsTheRecordWhenConfirmed() {
        start()
        triple()
        run("player use 0 64 0")
        val id = firstRecordId()
        val warning = run("doorchestra recover unlock $id").single()
        assertTrue(warning.startsWith("! ") && warning.endsWith("Confirm with: /doorchestra recover unlock $id confirm"), warning)
        // The warning alone leaves the record in place.
        assertEquals(id, firstRecordId())
        assertEquals(
            listOf("Unlocked '$id' and removed only its recovery record. No world blocks were changed."),
            run("doorchestra recover unlock $id confirm")
        )
        assertEquals(listOf("No active linked-door recovery records."), list())
        // After a few ticks nothing is put back: with the record gone, the centre stays air and
        // both outer doors stay open.
        run("tick step 5")
        assertEquals("minecraft:air", block(1, 64, 0))
        assertEquals("minecraft:air", block(1, 65, 0))
        assertTrue(isOpen(0, 64, 0) && isOpen(2, 64, 0))
    }

    @Test
    fun commandsNeedOperatorPermission() {
        start()
        // The player lacks operator rights, so the dispatcher skips the doorchestra node and the
        // line does not parse; the console line beneath it has the rights and runs.
        assertEquals(listOf("! Unknown or incomplete command"), run("player run doorchestra status"))
        assertTrue(run("doorchestra status").single().startsWith("Doorchestra: 0 protected opening(s)"))
    }
}
