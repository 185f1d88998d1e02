// Stand-in for Minecraft's LootContextParam (written for this project).
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParam<T> {
    private final String name;

    LootContextParam(String name) { this.name = name; }

    public String toString() { return "<parameter " + name + ">"; }
}
