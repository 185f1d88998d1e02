// Stand-in for Minecraft's LootTable (written for this project): no pools are loaded, so a table rolls nothing of its own and
// its loot is what Forge's global loot modifiers make of that.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.loot.LootModifierManager;

public class LootTable {
    public static final LootTable f_79105_ = new LootTable(); // EMPTY

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        return LootModifierManager.modifyLoot(new ObjectArrayList<>(), context);
    }
}
