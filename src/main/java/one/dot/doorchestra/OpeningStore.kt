package one.dot.doorchestra

import com.google.gson.GsonBuilder
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.storage.LevelResource
import org.slf4j.Logger
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * What the store keeps. A format-1 file has no quad records, so quadOpenings keeps its empty
 * default.
 */
class OpeningData(
    var format: Int = 2,
    val openings: MutableList<SavedTripleOpening> = ArrayList(),
    val quadOpenings: MutableList<SavedQuadOpening> = ArrayList()
)

/**
 * Keeps the triple and quad records as JSON in the world folder, so openings can be restored after
 * a restart.
 */
class OpeningStore(server: MinecraftServer, private val logger: Logger) {
    private val path = server.getWorldPath(LevelResource.ROOT).resolve("doorchestra-openings.json")

    /**
     * A missing file, or one that cannot be read, gives no records.
     */
    fun load(): OpeningData = try {
        if (!Files.exists(path)) OpeningData()
        else Files.newBufferedReader(path).use { gson.fromJson(it, OpeningData::class.java) } ?: OpeningData()
    } catch (exception: Exception) {
        logger.error("Could not load {}", path, exception); OpeningData()
    }

    fun save(data: OpeningData) {
        try {
            Files.createDirectories(path.parent)
            // As with the config, a sibling .tmp keeps a failed write from truncating the records.
            val temporary = path.resolveSibling(path.fileName.toString() + ".tmp")
            Files.newBufferedWriter(temporary).use { gson.toJson(data, it) }
            try { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
            catch (e: Exception) { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING) }
        } catch (exception: Exception) { logger.error("Could not save {}", path, exception) }
    }

    private companion object {
        val gson = GsonBuilder().setPrettyPrinting().create()
    }
}
