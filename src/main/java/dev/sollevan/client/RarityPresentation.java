/*
 * Recolors the tooltip frame of stacks that LootService reports as chaos loot, using the tier name
 * stored in the stack's "SolleVan" tag for the border and a fixed dark background. It then passes
 * the final colors to LegendaryTooltipColors so that both use the same values.
 */
package dev.sollevan.client;

import dev.sollevan.loot.LootService;
import dev.sollevan.loot.Tier;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Rarity tooltip coloring without replacing the game's tooltip renderer. */
@Mod.EventBusSubscriber(modid = "sollevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RarityPresentation {
    private RarityPresentation() {
    }

    /**
     * LOWEST priority makes this listener run after other tooltip color handlers, so the values it
     * sets are the ones left on the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void color(RenderTooltipEvent.Color event) {
        ItemStack stack = event.getItemStack();
        if (!LootService.isChaosLoot(stack)) return;
        Tier tier;
        try {
            // A stored tier string that names no constant makes valueOf throw, and the tooltip
            // keeps its existing colors.
            tier = Tier.valueOf(stack.m_41783_().m_128469_("SolleVan").m_128461_("tier"));
        } catch (IllegalArgumentException suppressed) {
            return;
        }
        int color = color(tier, MenuPreferences.motion(), Util.m_137550_());
        int border = 0xFF000000 | color;
        // Masking with 0xFEFEFE drops each channel's low bit so the right shift halves every
        // channel without bleeding into the next; 0xFFC75D becomes 0x7F632E.
        int lower = 0xFF000000 | ((color & 0xFEFEFE) >> 1);
        event.setBackgroundStart(0xF5101628);
        event.setBackgroundEnd(0xF5080D19);
        event.setBorderStart(border);
        event.setBorderEnd(lower);
        LegendaryTooltipColors.synchronize(
                event.getBorderStart(), event.getBorderEnd(), event.getBackgroundStart(), event.getBackgroundEnd());
    }

    public static int color(Tier tier, boolean motion, long milliseconds) {
        return switch (tier) {
            case COMMON -> 0xC7D1DD;
            case UNCOMMON -> 0x62DB7D;
            case RARE -> 0x5C9BFF;
            case EPIC -> 0xB083F8;
            case LEGENDARY -> 0xFFC75D;
            case MYTHIC -> 0xFF668F;
            // floorMod keeps the phase between 0 and 7999 even for negative times, so 12000 ms
            // gives 0.5 and the cycle repeats every eight seconds.
            case CHAOS -> motion
                    ? Mth.m_14169_(Math.floorMod(milliseconds, 8_000L) / 8_000F, 0.48F, 1F)
                    : 0xDA89FF;
        };
    }
}
