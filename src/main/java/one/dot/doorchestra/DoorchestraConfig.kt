/*
 * Holds the mod's feature toggles and two tick intervals, and stores them as pretty-printed JSON.
 * load creates the parent directory, parses or creates the file, clamps the intervals through
 * normalized, and writes the result back through save.
 */
package one.dot.doorchestra

import com.google.gson.GsonBuilder
import org.slf4j.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * User-editable Doorchestra settings.
 * Unknown/missing fields fall back to these values so older config files keep working.
 */
data class DoorchestraConfig(
    var doubleDoors: Boolean = true,
    var doubleTrapdoors: Boolean = true,
    var doubleFenceGates: Boolean = true,
    var tripleDoors: Boolean = true,
    var quadDoors: Boolean = true,
    var redstoneLinking: Boolean = true,
    var sneakBypassesLinking: Boolean = true,
    var allowMixedMaterials: Boolean = false,
    var requireOppositeDoorHinges: Boolean = true,
    var requireMatchingFacing: Boolean = true,
    var protectTripleOpening: Boolean = true,
    var protectQuadOpening: Boolean = true,
    var protectionCheckIntervalTicks: Int = 1,
    var autosaveIntervalTicks: Int = 200,
) {
    /**
     * Clamps in place and returns this same instance: a check interval of 0 becomes 1, and an
     * autosave interval of 100000 becomes 72000.
     */
    fun normalized(): DoorchestraConfig = apply {
        protectionCheckIntervalTicks = protectionCheckIntervalTicks.coerceIn(1, 20)
        autosaveIntervalTicks = autosaveIntervalTicks.coerceIn(20, 20 * 60 * 60)
    }

    companion object {
        private val gson = GsonBuilder().setPrettyPrinting().create()

        /**
         * Any read or parse failure returns null without saving, leaving the broken file
         * untouched. A parsed or new file is rewritten, so it gains missing fields and clamped
         * values.
         */
        fun load(path: Path, logger: Logger): DoorchestraConfig? = try {
            Files.createDirectories(path.parent)
            // A missing file yields the defaults, which skip normalized because both default
            // intervals already lie inside its ranges.
            if (!Files.exists(path)) DoorchestraConfig().also { it.save(path, logger) }
            else Files.newBufferedReader(path).use {
                (gson.fromJson(it, DoorchestraConfig::class.java) ?: DoorchestraConfig()).normalized()
            }.also { it.save(path, logger) }
        } catch (exception: Exception) {
            // save catches and logs its own errors, so a failed write after a good parse still
            // returns the config.
            logger.error("Could not load {}", path, exception); null
        }

        fun DoorchestraConfig.save(path: Path, logger: Logger) {
            try {
                Files.createDirectories(path.parent)
                val temporary = path.resolveSibling(path.fileName.toString() + ".tmp")
                Files.newBufferedWriter(temporary).use { gson.toJson(this, it) }
                // The target is replaced only after the whole JSON is in the temporary file; if an
                // atomic move fails, a plain replacing move is tried.
                try { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
                catch (e: Exception) { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING) }
            } catch (exception: Exception) { logger.error("Could not save {}", path, exception) }
        }
    }
}
