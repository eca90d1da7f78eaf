// Stand-in for the game's MinecraftServer: its levels and its world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final List<ServerLevel> levels = new ArrayList<>();

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public Iterable<ServerLevel> getAllLevels() { return levels; }

    /**
     * Not in the game's server; getAllLevels holds only levels added here.
     */
    public void addLevel(ServerLevel level) { levels.add(level); }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }
}
