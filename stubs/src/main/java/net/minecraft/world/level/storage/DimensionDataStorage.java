// Stand-in for Minecraft's DimensionDataStorage (written for this project): saved data under <dir>/NAME.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Unlike vanilla, data is read without data fixing or version upgrade. A missing file is looked
 * for on disk again on every lookup, where vanilla caches the miss.
 */
public class DimensionDataStorage {
    private final File dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) { // get: cached or read from disk, else null
        T data = (T) cache.get(name);
        if (data == null && file(name).exists()) {
            try {
                data = load.apply(NbtIo.m_128937_(file(name)).m_128469_("data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return data;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) { // computeIfAbsent
        T data = m_164858_(load, name);
        if (data == null) {
            data = factory.get();
            cache.put(name, data);
        }
        return data;
    }

    public void m_78151_() { cache.forEach((name, data) -> data.m_77757_(file(name))); } // save
}
