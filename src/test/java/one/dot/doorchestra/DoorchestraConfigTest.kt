/*
 * Loads DoorchestraConfig from a file in a JUnit temporary folder and checks both the returned
 * value and the text then left on disk. The cases are a missing field, out-of-range intervals and
 * a file that is not JSON.
 */
package one.dot.doorchestra

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path

class DoorchestraConfigTest {
    @TempDir
    lateinit var folder: Path
    private val logger = LoggerFactory.getLogger("DoorchestraConfigTest")

    /**
     * Reads the file back after loading, so a test can see whether load rewrote it.
     */
    private fun load(text: String): Pair<DoorchestraConfig?, String> {
        val path = folder.resolve("doorchestra.json")
        Files.writeString(path, text)
        return DoorchestraConfig.load(path, logger) to Files.readString(path)
    }

    @Test
    fun `a missing field keeps its default and is written back`() {
        val (config, written) = load("""{"doubleDoors": false}""")
        assertEquals(DoorchestraConfig(doubleDoors = false), config)
        assertTrue("\"quadDoors\": true" in written, written)
    }

    @Test
    fun `intervals out of range are clamped and written back`() {
        // The value 0 is raised to 1 and 999999 is lowered to 72000, and the clamped value is what
        // lands in the file.
        val (config, written) = load("""{"protectionCheckIntervalTicks": 0, "autosaveIntervalTicks": 999999}""")
        assertEquals(1, config!!.protectionCheckIntervalTicks)
        assertEquals(72000, config.autosaveIntervalTicks)
        assertTrue("\"autosaveIntervalTicks\": 72000" in written, written)
    }

    @Test
    fun `a broken file is left untouched and gives no config`() {
        // A parse failure returns null rather than defaults, and the broken text stays as it was.
        val (config, written) = load("{ not json")
        assertEquals(null, config)
        assertEquals("{ not json", written)
    }
}
