// Stand-in for Forge's LootModifierManager (written for this project): the data pack's global loot modifiers, decoded through
// the codec registered under each modifier's "type", in the order data/forge/loot_modifiers/global_loot_modifiers.json lists them.
package net.minecraftforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.registries.ForgeRegistries;

public class LootModifierManager {
    private static final List<IGlobalLootModifier> MODIFIERS = new ArrayList<>();

    public static List<IGlobalLootModifier> load(ClassLoader data) throws IOException {
        MODIFIERS.clear();
        // Each list's replace flag is ignored, so every list found is appended; in Forge a list
        // with replace set to true discards the lists loaded before it.
        for (URL list : Collections.list(data.getResources("data/forge/loot_modifiers/global_loot_modifiers.json"))) {
            for (JsonElement entry : read(list).getAsJsonArray("entries")) {
                ResourceLocation id = new ResourceLocation(entry.getAsString());
                URL file = data.getResource("data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json");
                if (file == null) throw new IOException("Missing loot modifier " + id);
                JsonObject json = read(file);
                ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
                Codec<? extends IGlobalLootModifier> codec = ForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get().getValue(type);
                if (codec == null) throw new IOException("Unknown loot modifier type " + type + " in " + id);
                var result = codec.parse(JsonOps.INSTANCE, json);
                // A decode failure throws here; Forge logs it and skips that modifier.
                if (result.result().isEmpty()) throw new IOException("Cannot decode loot modifier " + id + ": " + result);
                MODIFIERS.add(result.result().get());
            }
        }
        return List.copyOf(MODIFIERS);
    }

    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> loot, LootContext context) {
        for (IGlobalLootModifier modifier : MODIFIERS) loot = modifier.apply(loot, context);
        return loot;
    }

    private static JsonObject read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
