/*
 * An immutable round configuration whose canonical constructor checks every numeric field against
 * an inclusive range and normalizes every text choice to trimmed lowercase. The shorter
 * constructors fill the trailing fields with fixed defaults and chain down to that constructor, so
 * every instance is checked. withValue turns one key/value text pair into a new instance, and
 * fields, summary and suggestions turn the state back into text. The keys in KEYS, the cases in
 * withValue and the keys written by fields all use the same fifteen names.
 */
package dev.sollevan.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The host's explicit, immutable configuration for the next round. */
public record HostSettings(
        int lootMinutes,
        int battleMinutes,
        int countdownSeconds,
        int protectionSeconds,
        String mode,
        int teamSize,
        String arena,
        int arenaRadius,
        String mutator,
        boolean supplyDropsEnabled,
        int supplyDropIntervalMinutes,
        int lootRollMultiplier,
        String world,
        boolean borderShrinkEnabled,
        int battleDamagePercent) {

    /**
     * Used only by the fourteen-argument constructor when no damage percent is given.
     */
    public static final int DEFAULT_BATTLE_DAMAGE_PERCENT = 200;

    /**
     * The order here matches the insertion order in fields(), and the whole list is shown in the
     * unknown-key error from withValue.
     */
    public static final List<String> KEYS = List.of(
            "loot", "battle", "countdown", "protection", "mode", "teams",
            "arena", "radius", "mutator", "drops", "dropinterval", "lootboost", "world", "border",
            "damage");
    /**
     * Set.of gives no stable iteration order, so error messages and suggestions sort these sets
     * before showing them.
     */
    public static final Set<String> MODES = Set.of("structures", "randomblocks", "chaos");
    public static final Set<String> ARENAS = Set.of(
            "random", "natural", "generated", "colosseum", "crossroads", "skyisles", "emberforge", "frostkeep", "sunkenruins",
            "overgrowth", "riftbridges");
    public static final Set<String> MUTATORS = Set.of("off", "speed", "night", "lowgravity", "bulwark", "random");
    public static final Set<String> WORLDS = Set.of("temperate", "frontier", "snowy");

    /**
     * Reassigning a component parameter stores the normalized value, so " Chaos" becomes "chaos".
     * The boolean fields are not checked. A null text choice throws from normalized. The checks
     * run top to bottom, so only the first failing field is reported.
     */
    public HostSettings {
        range("Loot minutes", lootMinutes, 1, 180);
        range("Battle minutes", battleMinutes, 1, 60);
        range("Countdown seconds", countdownSeconds, 3, 60);
        range("Protection seconds", protectionSeconds, 0, 30);
        mode = choice("Mode", mode, MODES);
        range("Team size", teamSize, 0, 4);
        arena = choice("Arena", arena, ARENAS);
        range("Arena radius", arenaRadius, 32, 64);
        mutator = choice("Mutator", mutator, MUTATORS);
        range("Supply-drop interval minutes", supplyDropIntervalMinutes, 2, 30);
        range("Loot roll multiplier", lootRollMultiplier, 1, 3);
        world = choice("World", world, WORLDS);
        range("Battle damage percent", battleDamagePercent, 100, 300);
    }

    /**
     * Same as the canonical constructor, with battle damage fixed at 200 percent.
     */
    public HostSettings(int lootMinutes, int battleMinutes, int countdownSeconds, int protectionSeconds, String mode, int teamSize,
            String arena, int arenaRadius, String mutator, boolean supplyDropsEnabled, int supplyDropIntervalMinutes,
            int lootRollMultiplier, String world, boolean borderShrinkEnabled) {
        this(lootMinutes, battleMinutes, countdownSeconds, protectionSeconds, mode, teamSize, arena, arenaRadius, mutator,
                supplyDropsEnabled, supplyDropIntervalMinutes, lootRollMultiplier, world, borderShrinkEnabled,
                DEFAULT_BATTLE_DAMAGE_PERCENT);
    }

    /**
     * Border shrinking defaults to on.
     */
    public HostSettings(int lootMinutes, int battleMinutes, int countdownSeconds, int protectionSeconds, String mode, int teamSize,
            String arena, int arenaRadius, String mutator, boolean supplyDropsEnabled, int supplyDropIntervalMinutes,
            int lootRollMultiplier, String world) {
        this(lootMinutes, battleMinutes, countdownSeconds, protectionSeconds, mode, teamSize, arena, arenaRadius, mutator,
                supplyDropsEnabled, supplyDropIntervalMinutes, lootRollMultiplier, world, true);
    }

    /**
     * The loot roll multiplier defaults to 1 and the world to "temperate".
     */
    public HostSettings(int lootMinutes, int battleMinutes, int countdownSeconds, int protectionSeconds, String mode, int teamSize,
            String arena, int arenaRadius, String mutator, boolean supplyDropsEnabled, int supplyDropIntervalMinutes) {
        this(lootMinutes, battleMinutes, countdownSeconds, protectionSeconds, mode, teamSize, arena, arenaRadius, mutator,
                supplyDropsEnabled, supplyDropIntervalMinutes, 1, "temperate");
    }

    /**
     * Through the constructor chain this gives 45 loot minutes, 10 battle minutes, a 10 s
     * countdown, 5 s protection, structures mode, team size 1, a random arena with radius 40,
     * mutator off, and supply drops on every 5 minutes, plus loot x1, a temperate world, a
     * shrinking border and 200% damage.
     */
    public static HostSettings defaults() {
        return new HostSettings(45, 10, 10, 5, "structures", 1, "random", 40, "off", true, 5);
    }

    /**
     * Copies every field into a local, overwrites the one named by the key, then builds a new
     * instance, which leaves this one unchanged. Ranges are checked only by that constructor, so
     * "loot" with "200" parses and then fails with "Loot minutes must be 1..180.". A null key or
     * value throws.
     */
    public HostSettings withValue(String rawKey, String rawValue) {
        String key = normalized(rawKey);
        String value = normalized(rawValue);
        int loot = lootMinutes;
        int battle = battleMinutes;
        int countdown = countdownSeconds;
        int protection = protectionSeconds;
        int teams = teamSize;
        int radius = arenaRadius;
        int interval = supplyDropIntervalMinutes;
        int boost = lootRollMultiplier;
        int damage = battleDamagePercent;
        String nextMode = mode;
        String nextArena = arena;
        String nextMutator = mutator;
        String nextWorld = world;
        boolean drops = supplyDropsEnabled;
        boolean border = borderShrinkEnabled;
        // Text choices are passed through as they are here; choice() in the constructor rejects
        // values outside the allowed sets.
        switch (key) {
            case "loot" -> loot = integer(value);
            case "battle" -> battle = integer(value);
            case "countdown" -> countdown = integer(value);
            case "protection" -> protection = integer(value);
            case "mode" -> nextMode = value;
            // "random" stores 0 and "solo" stores 1, and any other value must be a number, so "5"
            // parses and then fails the 0..4 range.
            case "teams" -> teams = switch (value) {
                case "random" -> 0;
                case "solo" -> 1;
                default -> integer(value);
            };
            case "arena" -> nextArena = value;
            case "radius" -> radius = integer(value);
            case "mutator" -> nextMutator = value;
            // Only on/true and off/false are accepted, after normalizing.
            case "drops" -> drops = switch (value) {
                case "on", "true" -> true;
                case "off", "false" -> false;
                default -> throw new IllegalArgumentException("Drops must be on or off.");
            };
            case "dropinterval" -> interval = integer(value);
            case "lootboost" -> boost = integer(value);
            case "world" -> nextWorld = value;
            // Besides on/off and true/false, "shrink" and "fixed" are accepted here.
            case "border" -> border = switch (value) {
                case "on", "true", "shrink" -> true;
                case "off", "false", "fixed" -> false;
                default -> throw new IllegalArgumentException("Border must be on or off.");
            };
            case "damage" -> damage = integer(value);
            default -> throw new IllegalArgumentException("Unknown setting '" + key + "'. Available: " + String.join(", ", KEYS));
        }
        return new HostSettings(loot, battle, countdown, protection, nextMode, teams, nextArena, radius, nextMutator,
                drops, interval, boost, nextWorld, border, damage);
    }

    /**
     * Team size 0 and 1 are written as "random" and "solo", and booleans as "on"/"off". These are
     * exactly the words withValue accepts, so feeding an entry back into withValue gives the same
     * value. The map is a read-only view.
     */
    public Map<String, String> fields() {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("loot", Integer.toString(lootMinutes));
        fields.put("battle", Integer.toString(battleMinutes));
        fields.put("countdown", Integer.toString(countdownSeconds));
        fields.put("protection", Integer.toString(protectionSeconds));
        fields.put("mode", mode);
        fields.put("teams", teamSize == 0 ? "random" : teamSize == 1 ? "solo" : Integer.toString(teamSize));
        fields.put("arena", arena);
        fields.put("radius", Integer.toString(arenaRadius));
        fields.put("mutator", mutator);
        fields.put("drops", supplyDropsEnabled ? "on" : "off");
        fields.put("dropinterval", Integer.toString(supplyDropIntervalMinutes));
        fields.put("lootboost", Integer.toString(lootRollMultiplier));
        fields.put("world", world);
        fields.put("border", borderShrinkEnabled ? "on" : "off");
        fields.put("damage", Integer.toString(battleDamagePercent));
        return Collections.unmodifiableMap(fields);
    }

    /**
     * The teams text is taken from fields() so the summary uses the same words as settings output.
     */
    public String summary() {
        return "Loot " + lootMinutes + "m; battle " + battleMinutes + "m; countdown " + countdownSeconds + "s; protection "
                + protectionSeconds + "s; " + mode + "; teams " + fields().get("teams") + "; arena " + arena + " (radius "
                + arenaRadius + "); mutator " + mutator + "; loot rolls x" + lootRollMultiplier + "; world " + worldLabel()
                + "; supply drops "
                + (supplyDropsEnabled ? "every " + supplyDropIntervalMinutes + "m (not in Random Blocks)" : "off")
                + "; battle border " + (borderShrinkEnabled ? "shrinks" : "fixed") + "; PvP battle damage "
                + battleDamagePercent + "%.";
    }

    /** Player-facing name of the selected world type. */
    public String worldLabel() {
        // The constructor limits world to WORLDS, so the default branch is reached only for
        // "temperate".
        return switch (world) {
            case "frontier" -> "Desert Frontier";
            case "snowy" -> "Snowy Plains";
            default -> "Temperate";
        };
    }

    /**
     * The key is normalized first, so " Mode " matches, and an unknown key gives an empty list.
     * Choice sets are sorted to keep the order stable. The numeric lists are sample values, each
     * inside its constructor range.
     */
    public static List<String> suggestions(String rawKey) {
        return switch (normalized(rawKey)) {
            case "mode" -> MODES.stream().sorted().toList();
            case "arena" -> ARENAS.stream().sorted().toList();
            case "mutator" -> MUTATORS.stream().sorted().toList();
            case "teams" -> List.of("solo", "2", "3", "4", "random");
            case "drops", "border" -> List.of("on", "off");
            case "loot" -> List.of("10", "20", "45", "60");
            case "battle" -> List.of("5", "10", "15");
            case "damage" -> List.of("100", "150", "200", "250", "300");
            case "countdown" -> List.of("5", "10", "30");
            case "protection" -> List.of("0", "5", "10");
            case "radius" -> List.of("32", "40", "48", "64");
            case "dropinterval" -> List.of("2", "5", "10");
            case "lootboost" -> List.of("1", "2", "3");
            case "world" -> List.of("temperate", "frontier", "snowy");
            default -> List.of();
        };
    }

    /**
     * Returns the normalized form so the constructor stores lowercase text. For example "Colosseum
     * " becomes "colosseum".
     */
    private static String choice(String label, String value, Set<String> choices) {
        String normalized = normalized(value);
        if (!choices.contains(normalized)) {
            throw new IllegalArgumentException(label + " must be one of " + String.join(", ", choices.stream().sorted().toList()) + ".");
        }
        return normalized;
    }

    /**
     * Locale.ROOT keeps lowercasing the same whatever the server's default locale is.
     */
    private static String normalized(String value) {
        if (value == null) throw new IllegalArgumentException("Setting value is missing.");
        return value.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * The pattern allows only ASCII digits with an optional leading minus, so "+5", "2.5" and
     * "1e3" are refused. Negative numbers pass here and fail later in range(). A digit string too
     * long for an int, such as "9999999999", passes the pattern, and the parse error is turned
     * into a range message.
     */
    private static int integer(String value) {
        if (!value.matches("-?[0-9]+")) throw new IllegalArgumentException("Expected a whole number, got '" + value + "'.");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Number is outside the supported range.");
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private static void range(String label, int value, int min, int max) {
        if (value < min || value > max) throw new IllegalArgumentException(label + " must be " + min + ".." + max + ".");
    }
}
