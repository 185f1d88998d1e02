/*
 * Renders 48 by 48 top-down previews of arena layouts into client textures and caches their
 * locations. Arena kinds go through get(ArenaKind), which keeps one texture per constructed kind
 * for good. Blueprints go through get(ArenaBlueprint), whose cache holds at most
 * MAX_RECIPE_PREVIEWS entries and drops the least recently read one. Both paths build an
 * ArenaLayout and pass it to render, which colors each pixel by the first solid material in that
 * column.
 */
package dev.sollevan.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.sollevan.arena.ArenaBlueprint;
import dev.sollevan.round.ArenaKind;
import dev.sollevan.round.ArenaLayout;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Builds one small top-down preview image per constructed arena. */
public final class ArenaPreviewTextures {
    private static final Map<ArenaKind, ResourceLocation> CACHE =
            new EnumMap<>(ArenaKind.class);
    private static final int MAX_RECIPE_PREVIEWS = 32;
    /**
     * The true flag orders entries by access, so each RECIPES.get hit moves to the end and the
     * first entry iterated is the least recently used.
     */
    private static final Map<String, ResourceLocation> RECIPES = new LinkedHashMap<>(
            MAX_RECIPE_PREVIEWS, 0.75F, true);

    private ArenaPreviewTextures() {}

    public static ResourceLocation get(ArenaKind arena) {
        // Kinds that are not constructed get null, and nothing is cached for them.
        if (!arena.constructed()) return null;
        return CACHE.computeIfAbsent(arena, kind -> {
            // A fixed seed and fixed players keep each preview the same every time.
            ArenaLayout layout = new ArenaLayout(kind, 42L, Map.of(
                    new UUID(0, 1), 1,
                    new UUID(0, 2), 2), 40);
            return render(layout, "arena_" + kind.id());
        });
    }

    /** Preview for a battlefield recipe, kept in a bounded cache. */
    public static ResourceLocation get(ArenaBlueprint blueprint) {
        String id = blueprint.id();
        ResourceLocation existing = RECIPES.get(id);
        if (existing != null) return existing;
        // Evicting before the put keeps the cache at 32: with 32 entries the oldest is removed,
        // leaving 31, and the new preview makes 32 again. An evicted id requested later is
        // rendered again under the same texture name.
        if (RECIPES.size() >= MAX_RECIPE_PREVIEWS) {
            var oldest = RECIPES.entrySet().iterator().next();
            Minecraft.m_91087_().m_91097_().m_118513_(oldest.getValue());
            RECIPES.remove(oldest.getKey());
        }
        ResourceLocation texture = render(new ArenaLayout(blueprint, Map.of(
                new UUID(0, 1), 1)), "recipe_" + id);
        RECIPES.put(id, texture);
        return texture;
    }

    private static ResourceLocation render(ArenaLayout layout, String name) {
        NativeImage image = new NativeImage(48, 48, false);
        // Pixels map evenly onto -span/2 to span/2. With a radius of 22, span is 40, pixel 0
        // samples -20, pixel 47 samples 20 and pixel 23 rounds to 0.
        int span = (layout.radius() - 2) * 2;
        for (int px = 0; px < 48; px++) {
            for (int pz = 0; pz < 48; pz++) {
                int x = Math.round(((px / 47.0F) - 0.5F) * span);
                int z = Math.round(((pz / 47.0F) - 0.5F) * span);
                int color = 0x0D1423;
                // Scans each column from y 14 down to -3. Air and barrier are skipped so the top
                // visible material sets the color, and an all-empty column keeps the dark
                // background.
                for (int y = 14; y >= -3; y--) {
                    ArenaLayout.Material material = layout.at(x, y, z);
                    if (material == ArenaLayout.Material.AIR
                            || material == ArenaLayout.Material.BARRIER) continue;
                    color = color(material);
                    break;
                }
                // NativeImage stores ABGR; this keeps the same readable RGB color.
                image.m_84988_(px, pz, 0xFF000000
                        | ((color & 0xFF) << 16)
                        | (color & 0xFF00)
                        | (color >>> 16));
            }
        }
        return Minecraft.m_91087_().m_91097_()
                .m_118490_("sollevan/" + name, new DynamicTexture(image));
    }

    private static int color(ArenaLayout.Material material) {
        return switch (material) {
            case CRACKED, BRICK -> 0x707C8D;
            case WATER, PRISMARINE -> 0x43959C;
            case OBSIDIAN, BLACKSTONE -> 0x3B3757;
            case MOSS, LEAVES, MOSSY_BRICK -> 0x528771;
            case QUARTZ, CALCITE, SNOW -> 0xD9E6EE;
            case AMETHYST, PURPUR -> 0xB18CDA;
            case MAGMA, LAMP -> 0xF6AA57;
            case LOG -> 0x79593D;
            case PACKED_ICE, BLUE_ICE -> 0x87CAED;
            case IRON -> 0xADB5C0;
            default -> 0x56667A;
        };
    }
}
