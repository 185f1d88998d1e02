/*
 * Builds JSON diagnostics for the structure profile that StructureWorldgen bundles, and writes
 * them to disk. compareSurfacePlacementOpportunities decodes each profile patch's previous
 * structure set and counts random-spread candidate chunks for the old and loaded settings in one
 * fixed window. inspectRegistries checks that the required pack is selected and that loaded
 * structure sets and disabled structures match the profile. Scan walks a small chunk square, one
 * chunk per step call, and collects the structure starts that were actually generated. Each of
 * these yields a JsonObject that writeReport can save under a checked name.
 */
package dev.sollevan.world;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;

public final class StructureDensityProbe {
    private StructureDensityProbe() {}

    /**
     * Reads the bundled profile once and, for each patch whose loaded set can match a biome,
     * counts candidates for both placements with the world seed. Totals sum only those eligible
     * sets. A patch whose id is not in the loaded registry, or whose previous profile cannot be
     * decoded, aborts the whole report with an exception.
     */
    public static JsonObject compareSurfacePlacementOpportunities(ServerLevel level) throws IOException {
        JsonObject report = new JsonObject();
        report.addProperty("dimension", level.m_46472_().m_135782_().toString());
        report.addProperty("seed", level.m_7328_());
        report.addProperty("sampleSideChunks", 256);
        report.addProperty("kind", "potential_candidates_before_biome_terrain_frequency_and_exclusion_rejection");

        RegistryOps<JsonElement> ops = RegistryOps.m_255058_(JsonOps.INSTANCE, level.m_9598_());
        Registry<StructureSet> sets = level.m_9598_().m_175515_(Registries.f_256998_);
        var biomes = level.m_7726_().m_8481_().m_62218_().m_207840_();
        JsonArray eligible = new JsonArray();
        int before = 0;
        int after = 0;
        for (JsonElement element : StructureWorldgen.profile().getAsJsonArray("patches")) {
            JsonObject patch = element.getAsJsonObject();
            ResourceLocation id = new ResourceLocation(patch.get("id").getAsString());
            StructureSet current = sets.m_7745_(id); if (current == null) throw new IllegalStateException("Missing tuned structure set " + id);
            // A set counts as eligible when any of its entries' structures, after settings
            // modification, accepts at least one biome from the generator's biome list. Sets that
            // fail this are left out of both totals.
            boolean canGenerate = current.f_210003_().stream().anyMatch(entry -> biomes.stream().anyMatch(biome -> entry.f_210026_().m_203334_().getModifiedStructureSettings().f_226689_().m_203333_(biome)));
            if (!canGenerate) continue;
            var old = StructureSet.f_210001_.parse(ops, patch.get("previousProfile")).result().orElseThrow(() -> new IllegalStateException("Cannot decode previous profile " + id));
            // Both placements must be random spread, because potentialCount relies on their
            // spacing and candidate lookup. Any other placement type stops the report.
            if (!(current.f_210004_() instanceof RandomSpreadStructurePlacement afterPlacement) || !(old.f_210004_() instanceof RandomSpreadStructurePlacement beforePlacement)) throw new IllegalStateException("Audited placement is no longer random spread: " + id);
            int previous = potentialCount(beforePlacement, level.m_7328_());
            int currentCandidates = potentialCount(afterPlacement, level.m_7328_());
            JsonObject row = new JsonObject();
            row.addProperty("set", id.toString());
            row.addProperty("previousEffectiveSpacing", beforePlacement.m_205003_());
            row.addProperty("currentEffectiveSpacing", afterPlacement.m_205003_());
            row.addProperty("previousCandidates", previous);
            row.addProperty("currentCandidates", currentCandidates);
            eligible.add(row);
            before += previous;
            after += currentCandidates;
        }
        report.add("eligibleSets", eligible);
        report.addProperty("previousCandidates", before);
        report.addProperty("currentCandidates", after);
        // With no eligible sets, or with zero previous candidates, the ratio is written as 0.0
        // rather than dividing by zero.
        report.addProperty("ratio", before == 0 ? 0.0 : (double) after / before);
        report.addProperty("limitation", "Potential placement opportunities, not accepted structures or walking-distance guarantees. Separate FULL-chunk surface-container probes verify usable generated examples.");
        return report;
    }

    /**
     * Counts candidate chunks whose coordinates fall on both axes inside the window from chunk 256
     * (inclusive) to 512 (exclusive). For spacing 32, grid cells 8 to 15 on each axis give 64
     * cells, all inside. For spacing 100, cells 2 to 5 cover chunks 200 to 599, so only candidates
     * that land inside the window are counted.
     */
    private static int potentialCount(RandomSpreadStructurePlacement placement, long seed) {
        int min = 256, max = min + 256, count = 0, spacing = placement.m_205003_();
        // Grid cell indices use floorDiv so the first and last cells partly overlapping the window
        // are included. Each cell's origin, sx*spacing and sz*spacing, is passed to the placement
        // as chunk coordinates.
        for (int sz = Math.floorDiv(min, spacing); sz <= Math.floorDiv(max - 1, spacing); ++sz)
            for (int sx = Math.floorDiv(min, spacing); sx <= Math.floorDiv(max - 1, spacing); ++sx) {
                var pos = placement.m_227008_(seed, sx * spacing, sz * spacing);
                if (pos.f_45578_ >= min && pos.f_45578_ < max && pos.f_45579_ >= min && pos.f_45579_ < max) ++count;
            }
        return count;
    }

    /**
     * applicable is false only when required content mods are missing. In that case errors is
     * empty and the report status says not applicable.
     */
    public record RegistryAudit(JsonObject report, List<String> errors, boolean applicable) {}

    public static RegistryAudit inspectRegistries(ServerLevel level) throws IOException {
        JsonObject report = new JsonObject(); List<String> errors = new ArrayList<>();
        report.addProperty("schemaVersion", 1); report.addProperty("kind", "loaded_structure_registry_audit"); report.addProperty("dimension", level.m_46472_().m_135782_().toString()); report.addProperty("seed", level.m_7328_());
        var missing = StructureWorldgen.missingMods(); report.add("missingMods", strings(missing));
        PackRepository packs = level.m_7654_().m_129891_(); report.add("selectedPacks", strings(packs.m_10523_()));
        JsonObject loaded = new JsonObject(); for (String id : StructureWorldgen.REQUIRED_MODS) ModList.get().getModContainerById(id).ifPresent(mod -> loaded.addProperty(id, mod.getModInfo().getVersion().toString())); report.add("loadedModVersions", loaded);
        // Returns before any pack or registry check, because the profile only applies when every
        // required mod is present.
        if (!missing.isEmpty()) { report.addProperty("status", "not_applicable_content_slice_missing"); report.add("errors", strings(errors)); return new RegistryAudit(report, List.copyOf(errors), false); }
        // The pack must exist in the repository and also be selected. Only then are its required
        // and fixed flags and its top position checked.
        var required = packs.m_10507_(StructureWorldgen.PACK_ID); if (required == null || !packs.m_10523_().contains(StructureWorldgen.PACK_ID)) errors.add("Required Crystal Chaos structure datapack is not selected");
        else if (!required.m_10449_() || !required.m_10450_() || required.m_10451_() != Pack.Position.TOP) errors.add("Structure datapack is not required at a fixed top position");
        JsonObject expectedProfile = StructureWorldgen.profile(); report.addProperty("profileId", expectedProfile.get("profileId").getAsString());
        var sets = level.m_9598_().m_175515_(Registries.f_256998_); var structures = level.m_9598_().m_175515_(Registries.f_256944_); var ops = RegistryOps.m_255058_(JsonOps.INSTANCE, level.m_9598_()); JsonArray checked = new JsonArray();
        for (JsonElement element : expectedProfile.getAsJsonArray("patches")) {
            JsonObject patch = element.getAsJsonObject(); ResourceLocation id = new ResourceLocation(patch.get("id").getAsString()); StructureSet loadedSet = sets.m_7745_(id);
            if (loadedSet == null) { errors.add("Structure set missing from loaded registry: " + id); continue; }
            // A patch that is missing or cannot be decoded adds an error and moves on, so one bad
            // patch does not hide the others.
            var expectedResult = StructureSet.f_210001_.parse(ops, patch.get("expected")); var expected = expectedResult.result(); if (expected.isEmpty()) { errors.add("Cannot decode expected structure set " + id + ": " + expectedResult.error()); continue; }
            // Both sides are encoded again through the same codec and ops, so the comparison is
            // between normalized JSON and not between the profile text and live objects. A failed
            // encoding on either side counts as a mismatch.
            var expectedEncoded = StructureSet.f_210001_.encodeStart(ops, expected.get()).result(); var loadedEncoded = StructureSet.f_210001_.encodeStart(ops, loadedSet).result();
            if (expectedEncoded.isEmpty() || loadedEncoded.isEmpty() || !expectedEncoded.get().equals(loadedEncoded.get())) errors.add("Effective placement/weights/exclusions differ from profile: " + id);
            JsonObject row = new JsonObject(); row.addProperty("id", id.toString()); if (loadedEncoded.isPresent()) row.add("loaded", loadedEncoded.get());
            // Records which pack supplied the structure-set JSON that the server's resource
            // manager resolves for this id, when one is found.
            var winner = new ResourceLocation(id.m_135827_(), "worldgen/structure_set/" + id.m_135815_() + ".json");
            level.m_7654_().m_177941_().m_213713_(winner).ifPresent(resource -> row.addProperty("resourcePack", resource.m_215506_()));
            checked.add(row);
        }
        report.add("checkedStructureSets", checked); JsonArray disabled = new JsonArray();
        // A disabled structure passes only if both its base biome set and its modified biome set
        // are empty. A missing registry entry is still listed, with no biome counts.
        for (JsonElement item : expectedProfile.getAsJsonArray("disabledStructures")) { String id = item.getAsString(); var structure = structures.m_7745_(new ResourceLocation(id)); JsonObject row = new JsonObject(); row.addProperty("id", id); if (structure == null) errors.add("Disabled structure missing: " + id); else { int biomes = structure.m_226559_().m_203632_(); int modifiedBiomes = structure.getModifiedStructureSettings().f_226689_().m_203632_(); row.addProperty("biomes", biomes); row.addProperty("modifiedBiomes", modifiedBiomes); if (biomes != 0 || modifiedBiomes != 0) errors.add("Disabled structure can still select biomes: " + id); } disabled.add(row); }
        report.add("disabledStructures", disabled);
        // Counts loaded structure-set ids per namespace named in the profile. A namespace with no
        // sets is reported as 0.
        JsonObject namespaceCounts = new JsonObject(); for (JsonElement namespace : expectedProfile.getAsJsonArray("structureNamespaces")) { String value = namespace.getAsString(); namespaceCounts.addProperty(value, sets.m_6566_().stream().filter(id -> id.m_135827_().equals(value)).count()); } report.add("loadedStructureSetCounts", namespaceCounts);
        report.addProperty("status", errors.isEmpty() ? "passed" : "failed"); report.add("errors", strings(errors)); return new RegistryAudit(report, List.copyOf(errors), true);
    }

    /**
     * Holds progress between calls, so the caller can spread a scan over several server ticks by
     * calling step until it returns true. The fields are not guarded for use from other threads.
     */
    public static final class Scan {
        private final ServerLevel level;
        private final int minChunkX, minChunkZ, side;
        /**
         * Keys are structure id plus start chunk. A start already recorded, in this step or an
         * earlier one, is not added to starts or counts again.
         */
        private final Set<String> seen = new HashSet<>();
        private final JsonArray starts = new JsonArray();
        private final List<Long> generationNanos = new ArrayList<>();
        /**
         * Insertion order is kept, so countsByStructure lists structures in the order they were
         * first found.
         */
        private final Map<String, Integer> counts = new LinkedHashMap<>();
        private int scanned;

        /**
         * Side is limited to 32, so a scan loads at most 1024 chunks. The thread check happens
         * only here; step assumes it is still called on the server thread.
         */
        public Scan(ServerLevel level, int minChunkX, int minChunkZ, int side) {
            if (side < 1 || side > 32) throw new IllegalArgumentException("Small probe side must be 1-32 chunks");
            if (!level.m_7654_().m_18695_()) throw new IllegalStateException("Probe must run on the server thread");
            this.level = level; this.minChunkX = minChunkX; this.minChunkZ = minChunkZ; this.side = side;
        }

        /**
         * Returns true once all side*side chunks are done. Calls made after that point do nothing.
         */
        public boolean step() {
            if (complete()) return true;
            // Row-major order: x advances fastest. For example, with side 4 and scanned 6, chunk x
            // is minChunkX+2 and chunk z is minChunkZ+1.
            int chunkX = minChunkX + scanned % side, chunkZ = minChunkZ + scanned / side;
            long startedAt = System.nanoTime();
            ChunkAccess chunk = level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62315_, true);
            // Timing covers the chunk request whether the chunk was already loaded or had to be
            // generated, so it mixes cached and fresh work.
            generationNanos.add(System.nanoTime() - startedAt);
            if (chunk == null) throw new IllegalStateException("Structure-start chunk was unavailable: " + chunkX + "," + chunkZ);
            var registry = level.m_9598_().m_175515_(Registries.f_256944_);
            for (var entry : chunk.m_6633_().entrySet()) {
                StructureStart start = entry.getValue();
                // Starts that report themselves as not valid are skipped.
                if (!start.m_73603_()) continue;
                ResourceLocation structureId = registry.m_7981_(entry.getKey());
                if (structureId == null) throw new IllegalStateException("Generated structure is not registered");
                ChunkPos pos = start.m_163625_(); String key = structureId + ":" + pos.f_45578_ + ":" + pos.f_45579_;
                if (!seen.add(key)) continue;
                BoundingBox box = start.m_73601_();
                JsonObject row = new JsonObject();
                row.addProperty("structure", structureId.toString());
                row.addProperty("startChunkX", pos.f_45578_); row.addProperty("startChunkZ", pos.f_45579_);
                // The bounding box's six coordinates are written in the order they are read here.
                JsonArray bounds = new JsonArray(); for (int value : new int[]{box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_()}) bounds.add(value);
                row.add("boundingBox", bounds); row.addProperty("pieces", start.m_73602_().size());
                row.addProperty("generationStep", entry.getKey().m_226619_().m_224194_());
                row.addProperty("terrainAdaptation", entry.getKey().m_226620_().m_7912_());
                starts.add(row); counts.merge(structureId.toString(), 1, Integer::sum);
            }
            // The counter advances only after a chunk is fully processed. If an exception is
            // thrown, the same chunk is retried on the next call.
            ++scanned; return complete();
        }

        public boolean complete() { return scanned == side * side; }

        /**
         * Can be called before the scan finishes; status is then partial. starts is deep-copied so
         * the returned report does not share arrays with the scan.
         */
        public JsonObject report() {
            JsonObject report = new JsonObject();
            report.addProperty("schemaVersion", 1); report.addProperty("kind", "actual_generated_structure_starts"); report.addProperty("dimension", level.m_46472_().m_135782_().toString()); report.addProperty("seed", level.m_7328_());
            report.addProperty("minChunkX", minChunkX); report.addProperty("minChunkZ", minChunkZ); report.addProperty("sideChunks", side); report.addProperty("chunksScanned", scanned); report.addProperty("status", complete() ? "complete" : "partial");
            report.addProperty("generationStatus", "STRUCTURE_STARTS"); report.addProperty("uniqueValidStarts", starts.size()); report.add("starts", starts.deepCopy());
            JsonObject byStructure = new JsonObject(); counts.forEach(byStructure::addProperty); report.add("countsByStructure", byStructure);
            List<Long> durations = generationNanos.stream().sorted().toList();
            // Timing fields are left out when no chunk has been stepped. Nanoseconds are converted
            // to milliseconds.
            if (!durations.isEmpty()) { report.addProperty("chunkStepMedianMs", percentile(durations, .50) / 1_000_000.0); report.addProperty("chunkStepP95Ms", percentile(durations, .95) / 1_000_000.0); report.addProperty("chunkStepMaxMs", durations.get(durations.size() - 1) / 1_000_000.0); }
            report.addProperty("limitations", "Counts valid generated starts, including underground/decorative structures. No terrain, accessible containers or walking routes were inspected; zero starts in a small sample is valid. Cached chunk steps are not full-generation benchmarks. This does not prove 100-300 block discovery gaps.");
            return report;
        }
    }

    /**
     * Creates the diagnostics folder if needed and replaces any existing report with the same
     * name. The output is pretty-printed UTF-8 with a trailing newline.
     */
    public static Path writeReport(MinecraftServer server, String name, JsonObject report) throws IOException {
        // Only lowercase letters, digits, underscores and hyphens are accepted, so the name cannot
        // add directories or a different extension.
        if (!name.matches("[a-z0-9_-]+")) throw new IllegalArgumentException("Invalid diagnostic report name");
        Path dir = server.m_129843_(LevelResource.f_78182_).resolve("sollevan-diagnostics");
        Files.createDirectories(dir); Path path = dir.resolve(name + ".json");
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report) + "\n", StandardCharsets.UTF_8);
        return path;
    }
    /**
     * Nearest-rank percentile on an already sorted, non-empty list. For 10 values, 0.95 gives
     * index ceil(9.5)-1 = 9 (the maximum) and 0.50 gives index 4. The max(0, …) guard keeps index
     * 0 valid for small fractions.
     */
    private static long percentile(List<Long> values, double fraction) { return values.get(Math.max(0, (int) Math.ceil(values.size() * fraction) - 1)); }
    private static JsonArray strings(Iterable<String> values) { JsonArray array = new JsonArray(); for (String value : values) array.add(value); return array; }
}
