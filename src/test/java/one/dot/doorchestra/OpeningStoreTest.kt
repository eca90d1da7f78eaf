/*
 * Writes a format-1 openings file into the world folder before the server starts, then checks that
 * recover list shows its one triple record. This shows that a file with no quadOpenings field
 * still loads.
 */
package one.dot.doorchestra

import net.minecraft.core.BlockPos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class OpeningStoreTest : ServerHarness() {
    @Test
    fun `a format-1 file without quad records loads`() {
        Files.createDirectories(root.resolve("world"))
        // Positions are stored as BlockPos.asLong values, and centreStates holds the lower then
        // the upper door state.
        Files.writeString(
            root.resolve("world/doorchestra-openings.json"),
            """{"format": 1, "openings": [{"dimension": "minecraft:overworld", "leftDoor": ${BlockPos(0, 64, 0).asLong()},
                "rightDoor": ${BlockPos(2, 64, 0).asLong()}, "centerBottom": ${BlockPos(1, 64, 0).asLong()},
                "centerStates": [{"blockId": "minecraft:oak_door", "properties": {"half": "lower"}},
                {"blockId": "minecraft:oak_door", "properties": {"half": "upper"}}], "redstoneControlled": false}]}"""
        )
        start()
        val lines = run("doorchestra recover list")
        assertEquals("1 active linked-door recovery record(s):", lines[0])
        // substringAfter drops the record id, which varies; a loaded, inactive record reads
        // recoverable rather than active.
        assertEquals("[triple] minecraft:overworld (1, 64, 0) status=recoverable", lines[1].substringAfter(' '))
    }
}
