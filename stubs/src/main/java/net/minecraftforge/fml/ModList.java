// Stand-in for Forge's ModList (written for this project).
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {
        // Only these two entries, with fixed versions, exist until the host adds a mod; Forge
        // fills its list from the mod files it discovers.
        add("minecraft", "1.20.1", null);
        add("forge", "47.4.0", null);
    }

    public static ModList get() { return INSTANCE; }

    // Host side: declare a loaded mod (root is where its files live, or null).
    public void add(String modId, String version, Path root) {
        mods.put(modId, new ModContainer(modId, version, root));
    }

    public void remove(String modId) { mods.remove(modId); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public IModFileInfo getModFileById(String modId) {
        ModContainer mod = mods.get(modId);
        return mod == null ? null : mod.fileInfo();
    }

    public List<IModInfo> getMods() {
        List<IModInfo> infos = new ArrayList<>();
        mods.values().forEach(mod -> infos.add(mod.getModInfo()));
        return infos;
    }
}
