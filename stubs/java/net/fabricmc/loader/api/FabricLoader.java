// Stand-in for Fabric Loader's FabricLoader: the config folder and the entrypoints that fabric.mod.json names.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    public void setGameDir(Path gameDir) { this.gameDir = gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /**
     * Creates the entrypoints under key in every fabric.mod.json on the class path. A Kotlin
     * object (the "kotlin" adapter) is its INSTANCE; a class is constructed.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject entrypointsByKey = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                    if (entrypointsByKey == null || !entrypointsByKey.has(key)) {
                        continue;
                    }
                    for (JsonElement entry : entrypointsByKey.getAsJsonArray(key)) {
                        // A value written as class::member goes whole to Class.forName and fails
                        // here; Fabric's Java adapter reads that field or method instead.
                        String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                        Class<?> clazz = Class.forName(name);
                        Object instance;
                        try {
                            // Every class is tried for INSTANCE, whatever adapter the entry names;
                            // Fabric's default Java adapter just constructs the class.
                            instance = clazz.getField("INSTANCE").get(null);
                        } catch (NoSuchFieldException notAnObject) {
                            instance = clazz.getConstructor().newInstance();
                        }
                        entrypoints.add(type.cast(instance));
                    }
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Could not create the " + key + " entrypoints", exception);
        }
        return entrypoints;
    }
}
