/*
 * Gives round spectators a marked compass and turns a right-click with it into opening the
 * spectate menu. The tick handler asks the round manager whether the player qualifies, scans the
 * inventory with isNavigator, and places a new compass only when none is found. The right-click
 * handler uses the same marker test, so both handlers agree on which stack counts as the
 * navigator.
 */
package dev.sollevan.presentation;

import dev.sollevan.SolleVanMod;
import dev.sollevan.menu.MenuActions;
import dev.sollevan.round.RoundManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A compass for round spectators who are alive, in spectator mode and
 * recovering: it is handed out once a second if missing, and a
 * right-click opens the spectate menu. The navigator is recognised by
 * a boolean NBT marker.
 */
@Mod.EventBusSubscriber(modid = "sollevan")
public final class SpectatorNavigator
{
    /**
     * A stack counts only if its tag holds this key set to true, so changing the key stops earlier
     * compasses from matching and a fresh one is handed out.
     */
    public static final String MARKER = "SolleVanSpectatorNavigator";

    public static boolean isNavigator(ItemStack stack)
    {
        // The checks short-circuit in order, so m_41783_ is read only after the first two pass.
        return stack.m_150930_(Items.f_42522_)
            && stack.m_41782_()
            && stack.m_41783_().m_128471_(MARKER);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event)
    {
        // Work continues only in the END phase, only for a ServerPlayer, and only when f_19797_ is
        // a multiple of 20; for example 40 passes and 41 returns.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer p)
            || p.f_19797_ % 20 != 0)
        {
            return;
        }

        RoundManager rounds = SolleVanMod.rounds();

        // A null manager means there is no round state, so nothing is handed out; every listed
        // condition must hold together.
        if (rounds == null
            || !rounds.isRoundSpectator(p)
            || !rounds.hasRecovery(p)
            || !p.m_6084_()
            || !p.m_5833_())
        {
            return;
        }

        var inv = p.m_150109_();

        // Any navigator in any slot stops the hand-out, so this handler never gives a player a
        // second one.
        for (int i = 0; i < inv.m_6643_(); i++)
        {
            if (isNavigator(inv.m_8020_(i)))
            {
                return;
            }
        }

        int slot = inv.m_36062_();

        // A negative slot ends this check without an item; the next multiple of 20 tries again.
        if (slot < 0)
        {
            return;
        }

        ItemStack nav = new ItemStack(Items.f_42522_);
        CompoundTag tag = nav.m_41784_();

        tag.m_128379_(MARKER, true);
        nav.m_41714_(Component.m_237113_("Watch players \u2022 Right-click"));

        inv.m_6836_(slot, nav);
        inv.m_6596_();
        p.f_36095_.m_38946_();
    }

    @SubscribeEvent
    public static void use(
        PlayerInteractEvent.RightClickItem event)
    {
        if (!(event.getEntity() instanceof ServerPlayer p)
            || !isNavigator(event.getItemStack()))
        {
            return;
        }

        RoundManager rounds = SolleVanMod.rounds();

        if (rounds == null || !rounds.isRoundSpectator(p))
        {
            return;
        }

        // Cancelling before opening the menu keeps the compass's normal use from running as well;
        // players who are not round spectators return earlier and keep that default use.
        event.setCanceled(true);
        MenuActions.openNamed(p, "spectate", "");
    }
}
