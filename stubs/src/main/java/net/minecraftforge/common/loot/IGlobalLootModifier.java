// Stand-in for Forge's IGlobalLootModifier (written for this project).
package net.minecraftforge.common.loot;

import com.google.gson.JsonArray;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface IGlobalLootModifier {
    // Reads the "conditions" array; the stand-in knows no condition types, so only an empty array decodes.
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.of(
            json -> json == null || !json.isJsonArray() ? DataResult.error(() -> "Conditions must be an array: " + json)
                    : json.getAsJsonArray().isEmpty() ? DataResult.success(new LootItemCondition[0])
                    : DataResult.error(() -> "Unsupported loot conditions: " + json),
            conditions -> conditions.length == 0 ? DataResult.success(new JsonArray())
                    : DataResult.error(() -> "Cannot encode loot conditions"));

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}
