// Stand-in for the game's defaulted registry: ids to values both ways, unknown ids giving the default.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class DefaultedRegistry<T> {
    private final Identifier defaultKey;
    private final Map<Identifier, T> byKey = new HashMap<>();
    private final Map<T, Identifier> keys = new HashMap<>();

    public DefaultedRegistry(String defaultKey) {
        this.defaultKey = Identifier.parse(defaultKey);
    }

    /**
     * A duplicate key is silently overwritten here, unlike the game's registry, which throws when
     * a key is added twice.
     */
    public T register(Identifier key, T value) {
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    public Identifier getKey(T value) {
        return keys.getOrDefault(value, defaultKey);
    }

    public T getValue(Identifier key) {
        T value = byKey.get(key);
        return value != null ? value : byKey.get(defaultKey);
    }

    public boolean containsKey(Identifier key) {
        return byKey.containsKey(key);
    }
}
