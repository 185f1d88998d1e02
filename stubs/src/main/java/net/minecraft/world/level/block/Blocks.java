// Stand-in for Minecraft's Blocks (written for this project): the vanilla blocks the project names, by constant or by id.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers a small set of vanilla ids in the first static block, and the constants below fetch
 * them by id, so that block must stay above the fields. Vanilla Blocks instead registers every
 * block itself, each with its own properties.
 */
public final class Blocks {
    // "id [kind] [shape]": kind chest/barrel/fire/leaves/entity (a block with a block entity), else a plain block;
    // shape n = no collision, p = partial (collides, faces do not hold things up), else a full cube.
    static {
        for (String row : new String[] {"air n", "water n", "jungle_log", "jungle_leaves leaves", "gold_block", "iron_block",
                "obsidian", "fire fire n", "soul_fire n", "diamond_block", "snow n", "snow_block", "cactus p",
                "cyan_stained_glass", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "emerald_block",
                "polished_diorite", "quartz_pillar", "packed_ice", "barrier", "prismarine_bricks", "sea_lantern",
                "polished_andesite", "magma_block", "smooth_stone", "smooth_quartz", "dark_oak_fence p", "purpur_block",
                "lime_glazed_terracotta", "blue_ice", "barrel barrel", "smooth_quartz_slab p", "warped_planks", "lantern p",
                "campfire entity p", "soul_campfire entity p", "sweet_berry_bush n", "polished_blackstone_slab p",
                "quartz_bricks", "lodestone", "polished_blackstone", "polished_blackstone_bricks",
                "chiseled_polished_blackstone", "amethyst_block", "calcite", "tinted_glass", "powder_snow n", "cut_copper",
                "azalea p", "flowering_azalea p", "moss_carpet p", "moss_block", "polished_deepslate",
                "polished_deepslate_slab p", "deepslate_tiles", "chiseled_deepslate", "ochre_froglight",
                "bedrock", "chest chest p", "comparator entity p", "crafting_table", "end_portal_frame p",
                "ender_chest entity p", "furnace entity", "gray_stained_glass_pane p", "infested_cobblestone",
                "infested_stone", "infested_stone_bricks", "ladder p", "light n", "oak_planks", "player_head entity p",
                "reinforced_deepslate", "spawner entity", "structure_void n", "torch n"}) {
            String[] cell = row.split(" ");
            String kind = cell.length > 1 ? cell[1] : "";
            String shape = cell[cell.length - 1];
            BlockBehaviour.Properties properties = BlockBehaviour.Properties.m_284310_();
            if (shape.equals("n")) properties.m_60910_();
            if (shape.equals("p")) properties.m_60955_();
            // Vanilla gives air, water, soul fire, campfires, furnaces and the rest their own
            // block classes. This stub uses only five classes, so each entity row becomes a bare
            // BaseEntityBlock and the other rows become Blocks with at most a collision or
            // occlusion setting.
            Block block = switch (kind) {
                case "chest" -> new ChestBlock(properties);
                case "barrel" -> new BarrelBlock(properties);
                case "fire" -> new FireBlock(properties);
                case "leaves" -> new LeavesBlock(properties);
                case "entity" -> new BaseEntityBlock(properties);
                default -> new Block(properties);
            };
            ForgeRegistries.BLOCKS.register(new ResourceLocation(cell[0]), block);
        }
    }

    public static final Block f_50016_ = get("air");
    public static final Block f_49990_ = get("water");
    public static final Block f_50002_ = get("jungle_log");
    public static final Block f_50053_ = get("jungle_leaves");
    public static final Block f_50074_ = get("gold_block");
    public static final Block f_50075_ = get("iron_block");
    public static final Block f_50080_ = get("obsidian");
    public static final Block f_50083_ = get("fire");
    public static final Block f_50084_ = get("soul_fire");
    public static final Block f_50090_ = get("diamond_block");
    public static final Block f_50125_ = get("snow");
    public static final Block f_50127_ = get("snow_block");
    public static final Block f_50128_ = get("cactus");
    public static final Block f_50209_ = get("cyan_stained_glass");
    public static final Block f_50222_ = get("stone_bricks");
    public static final Block f_50223_ = get("mossy_stone_bricks");
    public static final Block f_50224_ = get("cracked_stone_bricks");
    public static final Block f_50268_ = get("emerald_block");
    public static final Block f_50281_ = get("polished_diorite");
    public static final Block f_50283_ = get("quartz_pillar");
    public static final Block f_50354_ = get("packed_ice");
    public static final Block f_50375_ = get("barrier");
    public static final Block f_50378_ = get("prismarine_bricks");
    public static final Block f_50386_ = get("sea_lantern");
    public static final Block f_50387_ = get("polished_andesite");
    public static final Block f_50450_ = get("magma_block");
    public static final Block f_50470_ = get("smooth_stone");
    public static final Block f_50472_ = get("smooth_quartz");
    public static final Block f_50483_ = get("dark_oak_fence");
    public static final Block f_50492_ = get("purpur_block");
    public static final Block f_50531_ = get("lime_glazed_terracotta");
    public static final Block f_50568_ = get("blue_ice");
    public static final Block f_50618_ = get("barrel");
    public static final Block f_50650_ = get("smooth_quartz_slab");
    public static final Block f_50656_ = get("warped_planks");
    public static final Block f_50681_ = get("lantern");
    public static final Block f_50683_ = get("campfire");
    public static final Block f_50684_ = get("soul_campfire");
    public static final Block f_50685_ = get("sweet_berry_bush");
    public static final Block f_50708_ = get("polished_blackstone_slab");
    public static final Block f_50714_ = get("quartz_bricks");
    public static final Block f_50729_ = get("lodestone");
    public static final Block f_50734_ = get("polished_blackstone");
    public static final Block f_50735_ = get("polished_blackstone_bricks");
    public static final Block f_50737_ = get("chiseled_polished_blackstone");
    public static final Block f_152490_ = get("amethyst_block");
    public static final Block f_152497_ = get("calcite");
    public static final Block f_152498_ = get("tinted_glass");
    public static final Block f_152499_ = get("powder_snow");
    public static final Block f_152510_ = get("cut_copper");
    public static final Block f_152541_ = get("azalea");
    public static final Block f_152542_ = get("flowering_azalea");
    public static final Block f_152543_ = get("moss_carpet");
    public static final Block f_152544_ = get("moss_block");
    public static final Block f_152555_ = get("polished_deepslate");
    public static final Block f_152557_ = get("polished_deepslate_slab");
    public static final Block f_152559_ = get("deepslate_tiles");
    public static final Block f_152593_ = get("chiseled_deepslate");
    public static final Block f_220859_ = get("ochre_froglight");

    static {
        // Vanilla binds block tags from data packs as they load; this stub binds this tag here
        // once, to fire and soul_fire only.
        f_50083_.m_204297_().bindTag(BlockTags.f_13076_);
        f_50084_.m_204297_().bindTag(BlockTags.f_13076_);
    }

    private Blocks() {
    }

    private static Block get(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
    }
}
