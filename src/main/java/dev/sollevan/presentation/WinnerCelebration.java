/*
 * Runs a timed particle and sound celebration for a round's winners. start resets all state, keeps
 * a sorted and bounded audience, records each qualifying winner's dimension, sends titles, and
 * cancels at once if no winner qualifies. tick must then be called once per server tick with the
 * same server: it advances age, draws particles, and calls cancel when age reaches DURATION_TICKS.
 * The winners map, audience set, owner and age are shared by all four methods, and isActive
 * reports whether owner is set and winners remain.
 */
package dev.sollevan.presentation;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * The winners' celebration: a title and sound for audience members in
 * a winner's dimension, then a gold/cyan dust column around each winner
 * and periodic bursts for {@link #DURATION_TICKS} ticks. Each winner's
 * dimension is recorded at start and checked before drawing. Only the
 * server that started it can tick or cancel it.
 */
public final class WinnerCelebration
{
    /** 8 s. */
    public static final int DURATION_TICKS = 8 * 20;

    /**
     * Caps both the audience and the winners; sorting before the limit makes the kept players
     * depend on UUID order, not on the caller's set order.
     */
    private static final int MAX_PLAYERS = 64;

    private static final DustParticleOptions GOLD =
        new DustParticleOptions(new Vector3f(1.0f, 0.72f, 0.12f), 1.3f);

    private static final DustParticleOptions CYAN =
        new DustParticleOptions(new Vector3f(0.10f, 0.90f, 1.00f), 1.0f);

    /**
     * Insertion-ordered map from a winner's UUID to the dimension recorded at start; tick skips a
     * winner whose current dimension differs from it.
     */
    private final Map<UUID, ResourceKey<Level>> winners =
        new LinkedHashMap<>();

    private final Set<UUID> audience = new LinkedHashSet<>();
    /**
     * tick and cancel compare against this by reference, so calls that pass any other server do
     * nothing.
     */
    private MinecraftServer owner;
    /**
     * Counts the ticks since start; it is incremented before any drawing, so the first tick sees
     * 1.
     */
    private int age;

    public void start(MinecraftServer server, Set<UUID> winningPlayers,
        Set<UUID> roundAudience, String headline)
    {
        Objects.requireNonNull(server);

        // Resetting first means a second start replaces a running celebration instead of merging
        // with it.
        winners.clear();
        audience.clear();
        age = 0;
        owner = server;

        // The audience is bounded first: only named round members,
        // at most MAX_PLAYERS, receive anything.
        roundAudience.stream()
            .filter(Objects::nonNull)
            .sorted()
            .limit(MAX_PLAYERS)
            .forEach(audience::add);

        // Winners must be in the audience, online, alive and not
        // spectating; at most MAX_PLAYERS of them are kept.
        winningPlayers.stream()
            .filter(audience::contains)
            .sorted()
            .limit(MAX_PLAYERS)
            .forEach(id ->
        {
            // Winners not found at start are dropped for the whole celebration, even if they later
            // return.
            ServerPlayer sp = server.m_6846_().m_11259_(id);

            if (sp != null && sp.m_6084_() && !sp.m_5833_())
            {
                winners.put(id, sp.m_9236_().m_46472_());
            }
        });

        if (winners.isEmpty())
        {
            // This call takes effect because owner was set to this server just above.
            cancel(server);
            return;
        }

        // A null headline falls back to the default text, and longer text is cut to its first 180
        // characters.
        String tail = Objects.requireNonNullElse(
            headline, "The champions of Crystal Chaos!");

        if (tail.length() > 180)
        {
            tail = tail.substring(0, 180);
        }

        // Titles go to online audience members standing in the same
        // dimension as some winner.
        for (UUID id : audience)
        {
            ServerPlayer sp = server.m_6846_().m_11259_(id);

            // A member gets titles when standing in the dimension of any winner, however far away
            // that winner is.
            if (sp == null || !winners.containsValue(sp.m_9236_().m_46472_()))
            {
                continue;
            }

            // Fade-in 5, stay 145 and fade-out 10 add up to 160, so the title lasts exactly
            // DURATION_TICKS.
            sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
                5, DURATION_TICKS - 15, 10));

            sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237113_(tail)
                    .m_130940_(ChatFormatting.WHITE)));

            // Membership is checked in winningPlayers rather than winners, so a winner filtered
            // out at start still sees the gold VICTORY! title while everyone else sees aqua
            // CHAMPIONS!.
            sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237113_(
                        winningPlayers.contains(id) ? "VICTORY!" : "CHAMPIONS!")
                    .m_130944_(winningPlayers.contains(id)
                            ? ChatFormatting.GOLD
                            : ChatFormatting.AQUA,
                        ChatFormatting.BOLD)));

            sp.m_6330_(SoundEvents.f_12496_,
                SoundSource.PLAYERS, 0.45f, 1.1f);
        }
    }

    public void tick(MinecraftServer server)
    {
        // Does nothing unless this server started the celebration and at least one winner remains.
        if (owner != server || winners.isEmpty())
        {
            return;
        }

        age++;

        // Five bursts over the celebration; the dust column is drawn
        // every fourth tick.
        boolean burst = age == 1 || age == 41 || age == 81
            || age == 121 || age == 156;

        if (age % 4 == 0 || burst)
        {
            for (var e : winners.entrySet())
            {
                ServerPlayer sp = server.m_6846_()
                    .m_11259_(e.getKey());

                // A winner who fails these checks is skipped only for this tick and is drawn again
                // once the checks pass.
                if (sp == null || !sp.m_6084_()
                    || sp.m_5833_()
                    || !e.getValue().equals(sp.m_9236_().m_46472_()))
                {
                    continue;
                }

                ServerLevel level = sp.m_284548_();

                double x = sp.m_20185_(), y = sp.m_20186_(), z = sp.m_20189_();

                if (age % 4 == 0)
                {
                    level.m_8767_(GOLD, x, y + 0.9, z, 6,
                        0.38, 0.45, 0.38, 0.015);

                    level.m_8767_(CYAN, x, y + 0.25, z, 4,
                        0.32, 0.12, 0.32, 0.010);

                    level.m_8767_(ParticleTypes.f_123810_, x,
                        y + 1.9, z, 3, 0.30, 0.20, 0.30, 0.015);
                }

                if (burst)
                {
                    // The final burst at age 156 uses 60 particles instead of 36.
                    level.m_8767_(ParticleTypes.f_123815_,
                        x, y + 3.0, z,
                        age == 156 ? 60 : 36,
                        1.0, 0.6, 1.0, 0.16);

                    level.m_8767_(GOLD,
                        x, y + 3.0, z, 16,
                        1.25, 0.65, 1.25, 0.020);

                    // Audience members within 96 blocks of the winner
                    // hear the burst.
                    for (UUID id : audience)
                    {
                        ServerPlayer ear =
                            server.m_6846_().m_11259_(id);

                        // 9216 is 96 squared, so the squared distance is compared; the level is
                        // compared by reference.
                        if (ear == null
                            || ear.m_9236_() != level
                            || ear.m_20280_(sp) > 9216.0)
                        {
                            continue;
                        }

                        // Pitch varies with age % 3: age 1 gives 1.02, age 41 gives 1.14 and age
                        // 81 gives 0.9. A listener near several winners hears one sound for each
                        // of them.
                        ear.m_6330_(
                            SoundEvents.f_11928_,
                            SoundSource.PLAYERS,
                            0.40f, 0.9f + (age % 3) * 0.12f);
                    }
                }
            }
        }

        // At 160, which is divisible by 4, the column is drawn one last time before cancel clears
        // the state, and later ticks return at the owner check.
        if (age >= DURATION_TICKS)
        {
            cancel(server);
        }
    }

    public void cancel(MinecraftServer server)
    {
        // Only the server passed to start can clear the state; after clearing, owner is null, so
        // isActive is false.
        if (owner != server)
        {
            return;
        }

        winners.clear();
        audience.clear();
        owner = null;
        age = 0;
    }

    public boolean isActive()
    {
        return owner != null && !winners.isEmpty();
    }
}
