// Stand-in for Minecraft's LootTable (written for this project): no pools are loaded, so every table rolls nothing.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable f_79105_ = new LootTable(); // EMPTY
}
