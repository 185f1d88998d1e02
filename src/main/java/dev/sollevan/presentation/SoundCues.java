package dev.sollevan.presentation;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The sound played for each moment of a round: which vanilla sound,
 * how loud, at what pitch, and who hears it.
 *
 * <p>The moments are fixed (code decides <i>when</i>); the sounds,
 * volumes and pitches live in the table below.
 */
public final class SoundCues
{
    /** What a cue is played to. */
    public enum Audience
    {
        /** Just the player it concerns. */
        PLAYER,

        /** Everyone in the round. */
        ROUND,

        /** Nearby players too — for things the whole area should hear. */
        NEARBY
    }

    /**
     * @param sound      vanilla sound registry id, e.g.
     *                   {@code minecraft:block.beacon.activate}
     * @param volume     above 0.0, at most 2.0
     * @param pitch      0.5 – 2.0
     * @param audience   who hears it
     * @param because    why this sound is worth making
     */
    public record Cue(
        String sound,
        float volume,
        float pitch,
        Audience audience,
        String because)
    {
        /**
         * These checks run before the fields are set, so a Cue that exists always has a sound, a
         * reason and in-range numbers.
         */
        public Cue
        {
            if (sound == null || sound.isBlank())
            {
                throw new IllegalArgumentException("A cue needs a sound");
            }

            // Zero is rejected but 2.0 is allowed, so the valid range is (0, 2].
            if (volume <= 0f || volume > 2f)
            {
                throw new IllegalArgumentException("Silly volume: " + volume);
            }

            // Both ends are inclusive: 0.5 and 2.0 are accepted.
            if (pitch < 0.5f || pitch > 2f)
            {
                throw new IllegalArgumentException("Pitch is 0.5..2.0, not " + pitch);
            }

            if (because == null || because.isBlank())
            {
                throw new IllegalArgumentException("Say why this makes a noise");
            }
        }
    }

    /**
     * The moments that make noise, and nothing else.
     */
    public enum Moment
    {
        COUNTDOWN_TICK,
        LOOTING_BEGINS,
        RARE_FIND,
        LEGENDARY_FIND,
        SUPPLY_DROP,
        BATTLE_WARNING,
        BATTLE_BEGINS,
        BORDER_WARNING,
        KILL,
        KILL_STREAK,
        LAST_TWO,
        FELL_OFF,

        /** Taken for using gear on the ban list. */
        GEAR_CONFISCATED,

        CRYSTALS_EARNED,

        CRATE_OPEN,

        /** The rare result of a crate. */
        CRATE_HEADLINE,

        MENU_CLICK,

        /** A shop purchase. */
        PURCHASE,

        /** A request that was turned down. */
        REFUSED,

        /** The round was won. */
        VICTORY,

        VOTE_CAST
    }

    /** Default cue volume. */
    public static final float NORMAL = 0.7f;

    /** Full volume. */
    public static final float LOUD = 1f;

    /** Volume for cues that should stay in the background. */
    public static final float QUIET = 0.45f;

    /**
     * Built once when the class loads; a Cue that fails its checks in build() makes the class fail
     * to initialise, so every lookup fails with it.
     */
    private static final Map<Moment, Cue> CUES = build();

    private SoundCues()
    {
    }

    /**
     * The cue for a moment. Every moment has one.
     */
    public static Cue of(Moment moment)
    {
        // Adding a Moment without a matching put in build() makes this return null, and makes
        // byName throw from Optional.of.
        return CUES.get(moment);
    }

    /**
     * The cue for a moment given by name, ignoring case and surrounding
     * whitespace; empty for a blank or unknown name.
     */
    public static Optional<Cue> byName(String name)
    {
        if (name == null || name.isBlank())
        {
            return Optional.empty();
        }

        try
        {
            // valueOf throws IllegalArgumentException for an unknown name, caught below.
            // Locale.ROOT keeps upper-casing the same on every default locale, so " kill_streak "
            // finds KILL_STREAK anywhere.
            return Optional.of(CUES.get(
                Moment.valueOf(name.trim().toUpperCase(Locale.ROOT))));
        }
        catch (IllegalArgumentException unknown)
        {
            return Optional.empty();
        }
    }

    /**
     * Every moment and its cue.
     */
    public static Map<Moment, Cue> all()
    {
        return CUES;
    }

    private static Map<Moment, Cue> build()
    {
        // A second put for the same moment silently replaces the first, so each moment must appear
        // once.
        Map<Moment, Cue> cues = new LinkedHashMap<>();

        cues.put(Moment.COUNTDOWN_TICK, new Cue(
            "minecraft:block.note_block.hat", QUIET, 1.6f,
            Audience.ROUND, "A countdown you can hear is one you do not have to watch"));

        cues.put(Moment.LOOTING_BEGINS, new Cue(
            "minecraft:entity.ender_dragon.flap", NORMAL, 1.2f,
            Audience.ROUND, "The round properly starting deserves more than a chat line"));

        cues.put(Moment.RARE_FIND, new Cue(
            "minecraft:entity.experience_orb.pickup", NORMAL, 1.4f,
            Audience.PLAYER, "Finding something good should feel like finding something good"));

        cues.put(Moment.LEGENDARY_FIND, new Cue(
            "minecraft:block.beacon.activate", LOUD, 1.5f,
            Audience.NEARBY, "Anyone nearby should know you just found something, and come and take it"));

        // Same sound as LEGENDARY_FIND; only the lower pitch (1.1 against 1.5) and the wider
        // audience tell them apart.
        cues.put(Moment.SUPPLY_DROP, new Cue(
            "minecraft:block.beacon.activate", LOUD, 1.1f,
            Audience.ROUND, "A drop nobody notices is a drop nobody contests"));

        cues.put(Moment.BATTLE_WARNING, new Cue(
            "minecraft:block.note_block.pling", NORMAL, 0.8f,
            Audience.ROUND, "Time to stop looting and start thinking about where everyone is"));

        cues.put(Moment.BATTLE_BEGINS, new Cue(
            "minecraft:entity.wither.spawn", LOUD, 1f,
            Audience.ROUND, "The moment the round turns"));

        cues.put(Moment.BORDER_WARNING, new Cue(
            "minecraft:block.note_block.bass", NORMAL, 0.6f,
            Audience.ROUND, "The border is about to move and standing still is about to cost you"));

        cues.put(Moment.KILL, new Cue(
            "minecraft:entity.player.levelup", NORMAL, 1.7f,
            Audience.PLAYER, "The single most satisfying thing that can happen, so it gets the clearest sound"));

        cues.put(Moment.KILL_STREAK, new Cue(
            "minecraft:block.beacon.power_select", LOUD, 1.6f,
            Audience.ROUND, "Everyone should know who is on a run"));

        cues.put(Moment.LAST_TWO, new Cue(
            "minecraft:entity.ender_dragon.growl", LOUD, 1.3f,
            Audience.ROUND, "Two left changes how the last minute is played"));

        cues.put(Moment.FELL_OFF, new Cue(
            "minecraft:entity.player.big_fall", NORMAL, 0.9f,
            Audience.NEARBY, "Being knocked off should sound like it hurt"));

        cues.put(Moment.GEAR_CONFISCATED, new Cue(
            "minecraft:block.anvil.land", QUIET, 1.3f,
            Audience.PLAYER,
            "Losing gear to the ban list should be unmistakable, not a chat line you missed"));

        cues.put(Moment.CRYSTALS_EARNED, new Cue(
            "minecraft:entity.item.pickup", QUIET, 1.9f, Audience.PLAYER,
            "The coin ding: small, bright, and the same every time"));

        cues.put(Moment.CRATE_OPEN, new Cue(
            "minecraft:block.note_block.bell", NORMAL, 1.6f, Audience.PLAYER,
            "A crate opening is the whole point of buying one"));

        // Shares the level-up sound with KILL, set apart by being LOUD at the lower pitch 1.2
        // against 1.7.
        cues.put(Moment.CRATE_HEADLINE, new Cue(
            "minecraft:entity.player.levelup", LOUD, 1.2f, Audience.NEARBY,
            "The rare one should sound different from the other twenty"));

        cues.put(Moment.MENU_CLICK, new Cue(
            "minecraft:ui.button.click", QUIET, 1f, Audience.PLAYER,
            "A menu that answers when you click it feels built"));

        cues.put(Moment.PURCHASE, new Cue(
            "minecraft:entity.villager.yes", NORMAL, 1.2f, Audience.PLAYER,
            "Spending Crystals should confirm itself"));

        cues.put(Moment.REFUSED, new Cue(
            "minecraft:entity.villager.no", QUIET, 1f, Audience.PLAYER,
            "A refusal you can hear saves reading the message"));

        cues.put(Moment.VICTORY, new Cue(
            "minecraft:ui.toast.challenge_complete", LOUD, 1f, Audience.ROUND,
            "Winning is the end of the story and should sound like it"));

        // Shares the pling with BATTLE_WARNING; QUIET at pitch 1.5 keeps it from being taken for
        // the warning at 0.8.
        cues.put(Moment.VOTE_CAST, new Cue(
            "minecraft:block.note_block.pling", QUIET, 1.5f, Audience.PLAYER,
            "Your vote registered, without another chat line"));

        // Map.copyOf gives an unmodifiable map with no set iteration order, so the insertion order
        // above is lost and callers of all() cannot change the table.
        return Map.copyOf(cues);
    }
}
