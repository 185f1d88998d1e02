// Stand-in for Minecraft's Registry (written for this project): ids to values both ways.
// The same object serves as Forge's IForgeRegistry for the registries Forge wraps.
package net.minecraft.core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

public class Registry<T> implements Iterable<T>, IForgeRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private String filler;

    // filler: the class whose static fields register the vanilla values, loaded on first use (null for none)
    public Registry(ResourceKey<? extends Registry<T>> key, String filler) {
        this.key = key;
        this.filler = filler;
    }

    /**
     * The filler class loads on the first lookup or register call, not at game bootstrap as in
     * Minecraft. Its static fields then call register here. filler is cleared first, so those
     * nested calls skip loading it again.
     */
    private void boot() {
        String name = filler;
        if (name != null) {
            filler = null;
            try {
                Class.forName(name, true, Registry.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        boot();
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public T m_7745_(ResourceLocation id) { // get
        boot();
        return id == null ? null : byId.get(id);
    }

    public ResourceLocation m_7981_(T value) { // getKey
        boot();
        return ids.get(value);
    }

    public Set<ResourceLocation> m_6566_() { // keySet
        boot();
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    public Iterator<T> iterator() {
        boot();
        return java.util.Collections.unmodifiableCollection(byId.values()).iterator();
    }

    // Forge's IForgeRegistry view
    public ResourceKey<Registry<T>> getRegistryKey() {
        @SuppressWarnings("unchecked") ResourceKey<Registry<T>> k = (ResourceKey<Registry<T>>) key;
        return k;
    }

    public T getValue(ResourceLocation id) { return m_7745_(id); }

    public ResourceLocation getKey(T value) { return m_7981_(value); }

    public boolean containsKey(ResourceLocation id) {
        boot();
        return byId.containsKey(id);
    }

    public Set<ResourceLocation> getKeys() { return m_6566_(); }

    public Collection<T> getValues() {
        boot();
        return java.util.Collections.unmodifiableCollection(byId.values());
    }

    public Set<Map.Entry<ResourceKey<T>, T>> getEntries() {
        boot();
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        byId.forEach((id, value) -> entries.put(ResourceKey.m_135785_(key, id), value));
        return entries.entrySet();
    }

    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
