/*
 * Adds the mod's bundled structure datapack to the server data pack list, but only when all six
 * required content mods are loaded. It also exposes the profile JSON bundled with that pack, plus
 * the pack id and mod list that the probe audits. register must be given the mod event bus so that
 * addPackFinder runs during pack discovery.
 */
package dev.sollevan.world;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.resource.PathPackResources;

import org.slf4j.Logger;

public final class StructureWorldgen {
    public static final String PACK_ID = "sollevan:chaos_structures";
    public static final String PACK_ROOT = "resourcepacks/chaos_structures";
    public static final List<String> REQUIRED_MODS = List.of(
        "repurposed_structures", "mvs", "t_and_t", "structory", "explorify", "valhelsia_structures");
    private static final Logger LOGGER = LogUtils.getLogger();

    private StructureWorldgen() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(StructureWorldgen::addPackFinder);
    }

    public static List<String> missingMods() {
        return REQUIRED_MODS.stream().filter(modId -> !ModList.get().isLoaded(modId)).toList();
    }

    /** Returns true when every required content mod is loaded. */
    public static boolean isContentSlicePresent() {
        return missingMods().isEmpty();
    }

    private static void addPackFinder(AddPackFindersEvent event) {
        // Client resource discovery also fires this event, and it is ignored.
        if (event.getPackType() != PackType.SERVER_DATA) return;
        List<String> missing = missingMods();
        // With any mod missing, nothing is registered, so the profile's overrides never reach the
        // registries.
        if (!missing.isEmpty()) {
            LOGGER.info("Crystal Chaos structure profile inactive; missing content mods: {}", missing);
            return;
        }
        IModFile modFile = ModList.get().getModFileById("sollevan").getFile();
        Path packRoot = modFile.findResource(PACK_ROOT);
        event.addRepositorySource(consumer -> {
            // The pack is read directly from the folder inside the mod file found under PACK_ROOT.
            Pack.ResourcesSupplier resources = id -> new PathPackResources(id, true, packRoot);
            Pack.Info info = Pack.m_246334_(PACK_ID, resources);
            // Pack metadata that cannot be read makes pack discovery fail instead of silently
            // skipping the pack.
            if (info == null) throw new IllegalStateException("Missing Crystal Chaos structure profile metadata");
            // inspectRegistries reports an error unless this pack is required and fixed at the top
            // position, so these arguments must stay in line with that check.
            Pack pack = Pack.m_245512_(PACK_ID, Component.m_237113_("Crystal Chaos structures"), true,
                resources, info, PackType.SERVER_DATA, Pack.Position.TOP, true, PackSource.f_10528_);
            consumer.accept(pack);
        });
        LOGGER.info("Registered required Crystal Chaos structure profile at top datapack priority");
    }

    /**
     * Reads and parses profile.json from the classpath on every call, with no caching. A missing
     * file raises IOException, and a top-level value that is not an object makes getAsJsonObject
     * throw.
     */
    public static JsonObject profile() throws IOException {
        try (InputStream input = StructureWorldgen.class.getResourceAsStream(
                "/" + PACK_ROOT + "/profile.json")) {
            if (input == null) throw new IOException("Missing bundled structure profile");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

}
