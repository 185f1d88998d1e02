package dev.sollevan.presentation;

import com.mojang.logging.LogUtils;

import java.util.Collection;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Plays {@link SoundCues}: resolves the cue's sound, addresses it by
 * audience, and never crashes on a missing sound (an unknown registry
 * id is a logged warning, not an exception).
 */
public final class SoundPlayer
{
    /**
     * Nearby radius for {@link SoundCues.Audience#NEARBY}.
     */
    public static final double NEARBY_RADIUS = 48.0;

    private SoundPlayer()
    {
    }

    /**
     * Play a cue to ONE player, whatever the cue's declared audience.
     * Does nothing for a null player.
     */
    public static void toPlayer(ServerPlayer p,
        SoundCues.Moment moment)
    {
        SoundCues.Cue c = SoundCues.of(moment);

        if (p == null || c == null)
        {
            return;
        }

        SoundEvent e = resolve(c.sound());

        if (e == null)
        {
            return;
        }

        p.m_6330_(e, SoundSource.PLAYERS,
            c.volume(), c.pitch());
    }

    /**
     * Play {@code moment}'s cue for whoever it is aimed at —
     * {@link SoundCues.Audience#PLAYER} is {@code origin} alone,
     * {@code ROUND} is everyone on the server, {@code NEARBY} is a
     * world sound at {@code origin}'s position. A null {@code origin}
     * plays nothing.
     */
    public static void play(ServerPlayer origin,
        SoundCues.Moment moment)
    {
        SoundCues.Cue c = SoundCues.of(moment);

        if (origin == null || c == null)
        {
            return;
        }

        switch (c.audience())
        {
            case PLAYER ->
                toPlayer(origin, moment);
            case NEARBY ->
            {
                SoundEvent e = resolve(c.sound());

                if (e == null)
                {
                    return;
                }

                origin.m_284548_().m_6263_(null,
                    origin.m_20185_(), origin.m_20186_(), origin.m_20189_(),
                    e, SoundSource.PLAYERS, c.volume(), c.pitch());
            }
            case ROUND ->
                toAll(origin.f_8924_, moment);
        }
    }

    /**
     * Play {@code moment}'s cue to every player on {@code server}.
     * Does nothing for a null server.
     */
    public static void toAll(MinecraftServer server,
        SoundCues.Moment moment)
    {
        if (server == null)
        {
            return;
        }

        toEach(server.m_6846_().m_11314_(), moment);
    }

    /**
     * Play {@code moment}'s cue to each of {@code players}, resolving
     * the sound once for the whole set.
     */
    public static void toEach(Collection<ServerPlayer> players,
        SoundCues.Moment moment)
    {
        SoundCues.Cue c = SoundCues.of(moment);

        if (players == null || c == null)
        {
            return;
        }

        SoundEvent e = resolve(c.sound());

        if (e == null)
        {
            return;
        }

        for (ServerPlayer p : players)
        {
            if (p != null)
            {
                p.m_6330_(e, SoundSource.PLAYERS,
                    c.volume(), c.pitch());
            }
        }
    }

    private static SoundEvent resolve(String id)
    {
        try
        {
            ResourceLocation loc =
                ResourceLocation.m_135820_(id);

            if (loc == null)
            {
                return null;
            }

            SoundEvent e =
                BuiltInRegistries.f_256894_.m_7745_(loc);

            if (e == null)
            {
                LogUtils.getLogger().warn(
                    "Crystal Chaos cue sound is missing: {}", id);
            }

            return e;
        }
        catch (RuntimeException err)
        {
            // A bad id means a wrong sound, not a failed tick; the
            // warning says which id to fix.
            LogUtils.getLogger().warn(
                "Could not resolve cue sound {}", id, err);

            return null;
        }
    }
}
