/*
 * Turns a party setup name from NAMES into HostSettings built from the defaults with a few keys
 * overridden, and rejects any other name with an error that lists NAMES.
 */
package dev.sollevan.settings;

import java.util.List;

/** Complete one-click party setups for /chaos party and the dashboard. */
public final class PartyPresets {
    public static final List<String> NAMES = List.of("chestduos", "speedduos", "chaosduos", "freeforall");

    private PartyPresets() {}

    public static HostSettings settings(String name) {
        HostSettings base = HostSettings.defaults();
        // A null name becomes the empty string, because switching on a null String throws
        // NullPointerException; it then reaches default.
        return switch (name == null ? "" : name) {
            case "chestduos" -> base.withValue("teams", "2").withValue("loot", "10");
            case "speedduos" -> base.withValue("teams", "2").withValue("loot", "5").withValue("lootboost", "2");
            case "chaosduos" -> base.withValue("teams", "2").withValue("mode", "chaos");
            case "freeforall" -> base.withValue("teams", "solo");
            default -> throw new IllegalArgumentException("Unknown party setup '" + name + "'. Available: "
                    + String.join(", ", NAMES));
        };
    }
}
