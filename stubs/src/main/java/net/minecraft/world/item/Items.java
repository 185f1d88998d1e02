// Stand-in for Minecraft's Items (written for this project): the vanilla items the project names, by constant or by id,
// each with the class and the stack size, durability, rarity, food and combat stats it has in vanilla.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    // "id [class] [options]": class b = the block's item, sword:TIER, pick:TIER, axe:TIER:damage, armor:MATERIAL:TYPE,
    // bow, crossbow, trident, shield, elytra, potion, ebook, arrow; options sN stack size, dN durability, rU/rR/rE rarity,
    // fN food with N nutrition, e:effect:amplifier:ticks:chance an effect of that food.
    static {
        // Foods get only the effects listed here: pufferfish lacks vanilla's hunger and nausea,
        // and rotten flesh lacks its 80% hunger chance. No food gets vanilla's saturation, meat,
        // always-edible or fast-eating settings.
        for (String row : new String[] {"air", "diamond_pickaxe pick:DIAMOND", "bread f5", "arrow arrow",
                "golden_apple rR f4 e:regeneration:1:100:1 e:absorption:0:2400:1", "paper", "compass", "cooked_beef f8",
                "ender_pearl s16", "potion potion s1", "written_book s16", "firework_rocket", "enchanted_book ebook s1 rU",
                "splash_potion potion s1", "tipped_arrow arrow", "lingering_potion potion s1", "barrel b", "barrier b rE",
                "bedrock b", "chest b", "chorus_fruit f4", "clock", "command_block_minecart s1 rE", "comparator b",
                "crafting_table b", "debug_stick s1 rE", "diamond_sword sword:DIAMOND", "egg s16", "elytra elytra d432 rU",
                "emerald", "emerald_block b", "end_crystal rR", "end_portal_frame b", "ender_chest b", "ender_eye",
                "experience_bottle rU", "feather", "filled_map", "flint_and_steel d64", "furnace b", "goat_horn s1",
                "gold_block b", "gold_ingot", "gold_nugget", "golden_sword sword:GOLD", "gray_stained_glass_pane b",
                "infested_cobblestone b", "infested_stone b", "infested_stone_bricks b", "knowledge_book s1 rE", "ladder b",
                "lava_bucket s1", "light b rE", "milk_bucket s1", "nether_star rU", "oak_planks b", "obsidian b",
                "player_head b rU", "poisonous_potato f2 e:poison:0:100:0.6", "pufferfish f1 e:poison:1:1200:1",
                "reinforced_deepslate b", "rotten_flesh f4", "shield shield d336", "slime_ball", "snowball s16", "spawner b",
                "spectral_arrow arrow", "spider_eye f2 e:poison:0:100:1", "spyglass s1", "stick", "structure_void b rE",
                "sugar", "suspicious_stew f6 s1", "torch b", "totem_of_undying s1 rU", "water_bucket s1", "writable_book s1",
                "stone_sword sword:STONE", "leather_chestplate armor:LEATHER:CHESTPLATE", "iron_sword sword:IRON",
                "iron_pickaxe pick:IRON", "iron_helmet armor:IRON:HELMET", "bow bow d384", "golden_carrot f6",
                "diamond_chestplate armor:DIAMOND:CHESTPLATE", "crossbow crossbow d465", "netherite_sword sword:NETHERITE",
                "netherite_chestplate armor:NETHERITE:CHESTPLATE", "trident trident d250",
                "netherite_leggings armor:NETHERITE:LEGGINGS", "netherite_axe axe:NETHERITE:5",
                "enchanted_golden_apple rE f4 e:regeneration:1:400:1 e:resistance:0:6000:1 e:fire_resistance:0:6000:1 e:absorption:3:2400:1"}) {
            String[] cell = row.split(" ");
            ForgeRegistries.ITEMS.register(new ResourceLocation(cell[0]), create(cell));
        }
    }

    public static final Item f_41852_ = get("air");
    public static final Item f_42390_ = get("diamond_pickaxe");
    public static final Item f_42406_ = get("bread");
    public static final Item f_42412_ = get("arrow");
    public static final Item f_42436_ = get("golden_apple");
    public static final Item f_42516_ = get("paper");
    public static final Item f_42522_ = get("compass");
    public static final Item f_42580_ = get("cooked_beef");
    public static final Item f_42584_ = get("ender_pearl");
    public static final Item f_42589_ = get("potion");
    public static final Item f_42615_ = get("written_book");
    public static final Item f_42688_ = get("firework_rocket");
    public static final Item f_42690_ = get("enchanted_book");
    public static final Item f_42736_ = get("splash_potion");
    public static final Item f_42738_ = get("tipped_arrow");
    public static final Item f_42739_ = get("lingering_potion");

    static {
        // Only the arrows tag is bound. Every other vanilla item tag is empty here; for example,
        // oak_planks is not in the planks tag.
        for (String id : new String[] {"arrow", "tipped_arrow", "spectral_arrow"}) get(id).m_204114_().bindTag(ItemTags.f_13161_);
    }

    private Items() {
    }

    private static Item get(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    private static Item create(String[] cell) {
        // Nothing marks the netherite rows as fire resistant, unlike vanilla, where netherite
        // items survive fire and lava.
        Item.Properties properties = new Item.Properties();
        List<Pair<MobEffectInstance, Float>> effects = new ArrayList<>();
        int nutrition = -1;
        boolean typed = cell.length > 1 && cell[1].matches("[a-z]+(:[A-Z0-9_]+)*");
        for (int i = typed ? 2 : 1; i < cell.length; i++) {
            String option = cell[i];
            switch (option.charAt(0)) {
                case 's' -> properties.m_41487_(Integer.parseInt(option.substring(1)));
                case 'd' -> properties.m_41503_(Integer.parseInt(option.substring(1)));
                case 'f' -> nutrition = Integer.parseInt(option.substring(1));
                case 'r' -> properties.m_41497_(switch (option.charAt(1)) {
                    case 'U' -> Rarity.UNCOMMON;
                    case 'R' -> Rarity.RARE;
                    default -> Rarity.EPIC;
                });
                case 'e' -> {
                    String[] e = option.split(":");
                    effects.add(Pair.of(new MobEffectInstance(ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(e[1])),
                            Integer.parseInt(e[3]), Integer.parseInt(e[2])), Float.parseFloat(e[4])));
                }
                default -> {
                }
            }
        }
        if (nutrition >= 0) properties.m_41489_(new FoodProperties(nutrition, effects));
        String[] type = typed ? cell[1].split(":") : new String[] {""};
        return switch (type[0]) {
            case "b" -> new BlockItem(ForgeRegistries.BLOCKS.getValue(new ResourceLocation(cell[0])), properties);
            case "sword" -> new SwordItem(Tiers.valueOf(type[1]), 3, -2.4F, properties);
            case "pick" -> new DiggerItem(1, -2.8F, Tiers.valueOf(type[1]), properties);
            case "axe" -> new AxeItem(Tiers.valueOf(type[1]), Float.parseFloat(type[2]), -3.0F, properties);
            case "armor" -> new ArmorItem(ArmorMaterials.valueOf(type[1]), ArmorItem.Type.valueOf(type[2]), properties);
            case "bow" -> new BowItem(properties);
            case "crossbow" -> new CrossbowItem(properties);
            case "trident" -> new TridentItem(properties);
            case "shield" -> new ShieldItem(properties);
            case "elytra" -> new ElytraItem(properties);
            // Splash and lingering potions share this class, where vanilla has SplashPotionItem
            // and LingeringPotionItem.
            case "potion" -> new PotionItem(properties);
            case "ebook" -> new EnchantedBookItem(properties);
            case "arrow" -> new ArrowItem(properties);
            // Rows without a class, such as compass, ender_pearl, egg, snowball and the buckets,
            // get a plain Item, so they lack the use behaviour of their vanilla classes.
            default -> new Item(properties);
        };
    }
}
