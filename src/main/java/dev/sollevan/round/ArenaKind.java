/*
 * Defines the arena types a round can be fought in, each with a display title and description,
 * plus helpers that classify them and turn the RANDOM placeholder into a concrete arena. id() and
 * parse() convert between a constant and its lowercase name.
 */
package dev.sollevan.round;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public enum ArenaKind {
    RANDOM("Random battlefield", "A fresh pick from custom arenas, generated towns and natural terrain."),
    NATURAL("Natural terrain", "A safe battlefield found in this round's generated landscape."),
    GENERATED("Infinite Battlefields", "A seeded compact town, city, temple or fortress with connected streets and safe starts. Favorite it to replay the exact layout."),
    COLOSSEUM("Crystal Colosseum", "A circular amphitheatre with crystal pillars and stepped cover."),
    CROSSROADS("Ruined Crossroads", "Broken streets, windowed ruins and competing sightlines."),
    SKYISLES("Skyshard Isles", "Floating crystal islands and bridges above open gaps."),
    EMBERFORGE("Ember Forge", "An industrial furnace, raised catwalks and hot slag lanes."),
    FROSTKEEP("Frostkeep", "An icy courtyard surrounded by broken watchtowers."),
    SUNKENRUINS("Sunken Ruins", "Shallow flooded ruins, raised crossings and drowned pillars."),
    OVERGROWTH("Overgrown Temple", "Mossy chambers, dense hedges and a towering jungle canopy."),
    RIFTBRIDGES("Rift Bridges", "A clear midnight battlefield with split platforms, diagonal bridges and a raised crossing over the rift.");

    private final String title;
    private final String description;

    ArenaKind(String title, String description) { this.title = title; this.description = description; }
    public String id() { return name().toLowerCase(Locale.ROOT); }
    public String title() { return title; }
    public String description() { return description; }
    /**
     * Only RIFTBRIDGES reports a night theme.
     */
    public boolean nightTheme() { return this == RIFTBRIDGES; }
    /**
     * False only for RANDOM and NATURAL, the two kinds not tied to one fixed build.
     */
    public boolean constructed() { return this != RANDOM && this != NATURAL; }

    /**
     * RANDOM picks evenly from the ten choices, which exclude RANDOM itself, so the result is
     * never RANDOM. Any other kind returns itself without drawing from random.
     */
    public ArenaKind resolve(Random random) {
        return this == RANDOM ? choices().get(random.nextInt(choices().size())) : this;
    }

    public static List<ArenaKind> choices() {
        return List.of(NATURAL, GENERATED, COLOSSEUM, CROSSROADS, SKYISLES, EMBERFORGE, FROSTKEEP, SUNKENRUINS, OVERGROWTH, RIFTBRIDGES);
    }

    /**
     * Reverses id(): "frostkeep" becomes FROSTKEEP. An unknown id makes valueOf throw
     * IllegalArgumentException, and a null id fails at toUpperCase.
     */
    public static ArenaKind parse(String id) {
        return ArenaKind.valueOf(id.toUpperCase(Locale.ROOT));
    }
}
