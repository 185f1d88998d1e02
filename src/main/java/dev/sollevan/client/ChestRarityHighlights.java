/*
 * Draws rarity outlines over the slots of chest-like container menus that hold chaos loot, during
 * each foreground render of a container screen. render checks the chest glow preference and the
 * menu type, then asks tier for each slot's Tier and frame for its colours. It draws a faint
 * two-pixel halo, a one-pixel border and a notch bar along the slot's bottom edge. frame takes its
 * base colour from RarityPresentation and, with motion on, pulses the border alpha from the
 * millisecond clock.
 */
package dev.sollevan.client;

import dev.sollevan.loot.ContainerFiller;
import dev.sollevan.loot.LootService;
import dev.sollevan.loot.Tier;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "sollevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChestRarityHighlights {
    /**
     * Menus with more slots than this get no highlights at all, whatever their type.
     */
    private static final int MAX_SLOTS = 90;
    private ChestRarityHighlights() {}

    @SubscribeEvent
    public static void render(ContainerScreenEvent.Render.Foreground event) {
        if (!MenuPreferences.chestGlow()) return;
        AbstractContainerMenu menu = event.getContainerScreen().m_6262_();
        if (!supported(menu)) return;
        boolean motion = MenuPreferences.motion();
        long time = Util.m_137550_();
        for (Slot slot : menu.f_38839_) {
            Tier tier = tier(menu, slot);
            if (tier == null) continue;
            Frame frame = frame(tier, motion, time);
            // The halo is a 20-pixel square starting two pixels outside the slot's 16-pixel item
            // area, and the border an 18-pixel square one pixel outside it.
            outline(event.getGuiGraphics(), slot.f_40220_ - 2, slot.f_40221_ - 2, 20, frame.halo());
            outline(event.getGuiGraphics(), slot.f_40220_ - 1, slot.f_40221_ - 1, 18, frame.border());
            // The notch is a one-pixel-tall bar just under the item area whose width grows with
            // the tier: ordinal 0 gives 2 pixels, ordinal 2 gives 6.
            event.getGuiGraphics().m_280509_(slot.f_40220_ + 1, slot.f_40221_ + 16, slot.f_40220_ + 1 + frame.notchWidth(), slot.f_40221_ + 17, frame.notch());
        }
    }

    private static boolean supported(AbstractContainerMenu menu) {
        return menu != null && menu.f_38839_.size() <= MAX_SLOTS && (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu || menu instanceof DispenserMenu || menu instanceof HopperMenu);
    }

    @Nullable
    public static Tier tier(AbstractContainerMenu menu, Slot slot) {
        // Only active container slots of the menu itself count, never the player's inventory.
        if (!supported(menu) || slot == null || !slot.m_6659_() || slot.f_40218_ instanceof Inventory
                || slot.f_40219_ < 0 || slot.f_40219_ >= menu.f_38839_.size() || menu.f_38839_.get(slot.f_40219_) != slot) return null;
        ItemStack stack = slot.m_7993_();
        // Stacks that are not chaos loot, and filler stacks, get no highlight.
        if (!LootService.isChaosLoot(stack) || ContainerFiller.isFiller(stack)) return null;
        try {
            // The tier name stored under "tier" in the "SolleVan" tag must match a Tier constant
            // exactly; any other name throws IllegalArgumentException and yields null.
            return Tier.valueOf(stack.m_41783_().m_128469_("SolleVan").m_128461_("tier"));
        } catch (IllegalArgumentException invalidTier) {
            return null;
        }
    }

    public record Frame(int border, int halo, int notch, int notchWidth) {}

    public static Frame frame(Tier tier, boolean motion, long milliseconds) {
        int color = RarityPresentation.color(tier, motion, milliseconds);
        // With motion on, the border alpha pulses over a four-second cycle.
        double pulse = motion ? Math.sin((Math.floorMod(milliseconds, 4000L) * Math.PI / 2000.0D)) : 0.0D;
        // Alpha ranges from 136 to 168: at 1000 ms sin is 1, giving 168; at 3000 ms it gives 136;
        // with motion off it stays at 152.
        int alpha = 152 + (int) Math.round(16.0D * pulse);
        // The halo keeps alpha 0x1C and the notch 0xD0, and only the border pulses.
        return new Frame((alpha << 24) | color, 0x1C000000 | color, 0xD0000000 | color, 2 * (tier.ordinal() + 1));
    }

    /**
     * Draws a hollow square as four one-pixel fills, with the side columns running between the top
     * and bottom rows so the corners are not painted twice.
     */
    private static void outline(GuiGraphics graphics, int x, int y, int width, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + width - 1, x + width, y + width, color);
        graphics.m_280509_(x, y + 1, x + 1, y + width - 1, color);
        graphics.m_280509_(x + width - 1, y + 1, x + width, y + width - 1, color);
    }
}
