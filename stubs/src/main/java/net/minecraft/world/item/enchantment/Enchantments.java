// Stand-in for Minecraft's Enchantments (written for this project): registers the vanilla enchantments the project names.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Vanilla keeps each enchantment in a public field; this stub exposes none, and loading the class
 * only registers them in the Forge registry.
 */
public final class Enchantments {
    // "id maxLevel rarity flags": rarity C/U/R/V; flags c = curse, t = treasure only, n = not discoverable
    static {
        for (String row : new String[] {"protection 4 C", "fire_protection 4 U", "feather_falling 4 U", "blast_protection 4 R",
                "projectile_protection 4 U", "respiration 3 R", "aqua_affinity 1 R", "thorns 3 V", "depth_strider 3 R",
                "binding_curse 1 V ct", "soul_speed 3 V tn", "swift_sneak 3 V tn", "sharpness 5 C", "smite 5 U",
                "bane_of_arthropods 5 U", "knockback 2 U", "fire_aspect 2 R", "looting 3 R", "sweeping 3 R", "efficiency 5 C",
                "silk_touch 1 V", "unbreaking 3 U", "fortune 3 R", "power 5 C", "punch 2 R", "flame 1 R", "infinity 1 V",
                "loyalty 3 U", "impaling 5 R", "riptide 3 R", "channeling 1 V", "multishot 1 R", "quick_charge 3 U",
                "piercing 4 C", "mending 1 R t", "vanishing_curse 1 V ct"}) {
            String[] cell = row.split(" ");
            String flags = cell.length > 3 ? cell[3] : "";
            Enchantment.Rarity rarity = switch (cell[2]) {
                case "C" -> Enchantment.Rarity.COMMON;
                case "U" -> Enchantment.Rarity.UNCOMMON;
                case "R" -> Enchantment.Rarity.RARE;
                default -> Enchantment.Rarity.VERY_RARE;
            };
            ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation(cell[0]), new Enchantment(rarity, Integer.parseInt(cell[1]),
                    flags.contains("c"), flags.contains("t"), !flags.contains("n")));
        }
    }

    private Enchantments() {
    }
}
