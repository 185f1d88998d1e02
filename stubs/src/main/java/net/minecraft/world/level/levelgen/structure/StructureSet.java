// Stand-in for Minecraft's StructureSet (written for this project).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Vanilla random-spread placements also carry a spread type, frequency and exclusion settings.
 * This codec neither reads nor writes them, so only spacing, separation and salt survive a round
 * trip.
 */
public record StructureSet(List<StructureSelectionEntry> f_210003_, StructurePlacement f_210004_) { // structures, placement
    public record StructureSelectionEntry(Holder<Structure> f_210026_, int f_210027_) { } // structure, weight

    // DIRECT_CODEC. Structure references need a loaded structure registry, which the stand-in does not have:
    // only sets without structures and with a random-spread placement are read and written.
    public static final Codec<StructureSet> f_210001_ = Codec.of(StructureSet::read, StructureSet::write);

    private static DataResult<StructureSet> read(JsonElement json) {
        if (json == null || !json.isJsonObject()) return DataResult.error(() -> "Not a structure set: " + json);
        JsonObject object = json.getAsJsonObject();
        JsonArray structures = object.getAsJsonArray("structures");
        if (structures != null && !structures.isEmpty())
            return DataResult.error(() -> "No structure registry to resolve " + structures);
        JsonObject placement = object.getAsJsonObject("placement");
        if (placement == null || !"minecraft:random_spread".equals(placement.get("type").getAsString()))
            return DataResult.error(() -> "Unsupported placement: " + placement);
        return DataResult.success(new StructureSet(List.of(), new RandomSpreadStructurePlacement(
                placement.get("spacing").getAsInt(), placement.get("separation").getAsInt(), placement.get("salt").getAsInt())));
    }

    private static DataResult<JsonElement> write(StructureSet set) {
        if (!set.f_210003_.isEmpty()) return DataResult.error(() -> "No structure registry to name the structures");
        if (!(set.f_210004_ instanceof RandomSpreadStructurePlacement spread))
            return DataResult.error(() -> "Unsupported placement: " + set.f_210004_);
        JsonObject placement = new JsonObject();
        placement.addProperty("type", "minecraft:random_spread");
        placement.addProperty("spacing", spread.m_205003_());
        placement.addProperty("separation", spread.m_205004_());
        placement.addProperty("salt", spread.salt());
        JsonObject object = new JsonObject();
        object.add("structures", new JsonArray());
        object.add("placement", placement);
        return DataResult.success(object);
    }
}
