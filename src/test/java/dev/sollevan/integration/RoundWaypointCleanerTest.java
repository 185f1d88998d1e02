/*
 * Checks RoundWaypointCleaner against small records that answer the same accessor calls as the
 * minimap's worlds, waypoint sets and waypoints. One world uses the first round dimension and the
 * other uses a different level key. Only the death marker in the round world may be removed.
 */
package dev.sollevan.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.sollevan.round.WorldTheme;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class RoundWaypointCleanerTest {
    // Xaero's minimap is absent here: these records answer the calls the cleaner makes of it.
    public enum Purpose { NORMAL, DEATH; public boolean isDeath() { return this == DEATH; } }
    public record Waypoint(Purpose getPurpose) {}
    /**
     * The waypoint lists are mutable ArrayLists, so removals made by the cleaner are visible to
     * the assertions below.
     */
    public record WaypointSet(List<Waypoint> getWaypoints) {
        public boolean remove(Waypoint waypoint) { return getWaypoints.remove(waypoint); }
        public boolean add(Waypoint waypoint) { return getWaypoints.add(waypoint); }
    }
    public record World(ResourceKey<Level> getDimId, List<WaypointSet> getIterableWaypointSets) {}
    public record Minimap(List<World> getAllWorldsIterable) {
        /**
         * Every manager getter returns the same record, so one object serves each layer the
         * cleaner walks through, and saveWorld does nothing.
         */
        public Minimap getWorldManager() { return this; }
        public Minimap getAutoRootContainer() { return this; }
        public Minimap getWorldManagerIO() { return this; }
        public void saveWorld(World world) {}
    }

    @Test void onlyDeathMarkersInRoundWorldsAreRemoved() throws Exception {
        Waypoint home = new Waypoint(Purpose.NORMAL), roundDeath = new Waypoint(Purpose.DEATH), homeDeath = new Waypoint(Purpose.DEATH);
        WaypointSet round = new WaypointSet(new ArrayList<>(List.of(home, roundDeath)));
        WaypointSet overworld = new WaypointSet(new ArrayList<>(List.of(homeDeath)));
        Minimap minimap = new Minimap(List.of(new World(WorldTheme.dimensions().get(0), List.of(round)),
                new World(Level.f_46428_, List.of(overworld))));
        // For this layout the cleaner must report Result(1, 1). The round world keeps its normal
        // waypoint, and the other world keeps its death marker untouched.
        assertEquals(new RoundWaypointCleaner.Result(1, 1), RoundWaypointCleaner.clean(minimap));
        assertEquals(List.of(home), round.getWaypoints());
        assertEquals(List.of(homeDeath), overworld.getWaypoints());
    }
}
