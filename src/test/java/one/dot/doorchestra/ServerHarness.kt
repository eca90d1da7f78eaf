package one.dot.doorchestra

import org.junit.jupiter.api.io.TempDir
import standin.StandInServer
import java.nio.file.Files
import java.nio.file.Path

/**
 * Starts the stand-in server as its main class does (the mod loaded through fabric.mod.json, the
 * mixins applied by the agent) in a temporary folder, and drives it with console lines.
 */
abstract class ServerHarness {
    @TempDir
    lateinit var root: Path
    lateinit var server: StandInServer

    /** Settings written to config/doorchestra.json before the start, e.g. `"allowMixedMaterials": true`. */
    fun start(vararg settings: String): StandInServer {
        if (settings.isNotEmpty()) {
            Files.createDirectories(root.resolve("config"))
            Files.writeString(root.resolve("config/doorchestra.json"), settings.joinToString(",", "{", "}"))
        }
        server = StandInServer(root)
        return server
    }

    fun run(line: String): List<String> = server.run(line)

    fun block(x: Int, y: Int, z: Int): String = run("getblock $x $y $z").single()

    fun isOpen(x: Int, y: Int, z: Int): Boolean = "open=true" in block(x, y, z)

    /** Both halves of a closed door. */
    fun door(x: Int, y: Int, z: Int, hinge: String, facing: String = "north", block: String = "oak_door") {
        for ((half, dy) in listOf("lower" to 0, "upper" to 1)) {
            run("setblock $x ${y + dy} $z $block[facing=$facing,half=$half,hinge=$hinge]")
        }
    }

    /** Closed doors facing north along x from x = 0, with these hinges. */
    fun row(y: Int, z: Int, vararg hinges: String) = hinges.forEachIndexed { x, hinge -> door(x, y, z, hinge) }

    /** A triple row at y = 64: its centre is (1, 64, z). */
    fun triple(z: Int = 0) = row(64, z, "left", "left", "right")

    /** The id of the first record that `doorchestra recover list` shows. */
    fun firstRecordId(): String = run("doorchestra recover list")[1].substringBefore(' ')
}
