/*
 * Keeps Mixin's global properties in a HashMap keyed by name; each resolveKey call wraps that name
 * in a new key.
 */
package loader;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/**
 * Stand-in for the loader's global property store that Mixin keeps its state in: a plain map.
 */
public class AgentGlobalProperties implements IGlobalPropertyService {
    private final Map<String, Object> properties = new HashMap<>();

    private static final class Key implements IPropertyKey {
        private final String name;

        Key(String name) {
            this.name = name;
        }
    }

    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) this.properties.get(((Key) key).name);
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        this.properties.put(((Key) key).name, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) this.properties.getOrDefault(((Key) key).name, defaultValue);
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = this.properties.get(((Key) key).name);
        return value != null ? value.toString() : defaultValue;
    }
}
