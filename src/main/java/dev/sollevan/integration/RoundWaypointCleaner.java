/*
 * Deletes death waypoints from the minimap worlds that belong to round dimensions, reaching the
 * minimap API only by reflection on the session object passed in. clean works in three passes.
 * First it scans every world and records, for each owned world, which waypoint sets hold death
 * markers. Next it resolves every remove, add and save method against those exact objects, so a
 * missing or ambiguous method fails before anything changes. Last it removes markers and saves one
 * world at a time, re-adding the current world's markers if a removal or the save throws.
 */
package dev.sollevan.integration;

import dev.sollevan.round.WorldTheme;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;

public final class RoundWaypointCleaner {
    /**
     * worldsChanged counts the worlds that held at least one death marker and were saved;
     * deathMarkersRemoved counts only markers whose world save returned.
     */
    public record Result(int worldsChanged, int deathMarkersRemoved) {}

    private static final int MAX_WORLDS = 4096, MAX_WAYPOINTS = 100_000;

    private RoundWaypointCleaner() {}

    public static Result clean(Object minimapSession) throws ReflectiveOperationException {
        Object manager = call(minimapSession, "getWorldManager");
        Object root = call(manager, "getAutoRootContainer");
        if (root == null) throw new IllegalStateException("Xaero server-world root is not ready");
        Object io = call(minimapSession, "getWorldManagerIO");
        // Collect the death markers of every round world before the first live mutation.
        List<Change> changes = new ArrayList<>();
        int worlds = 0, marks = 0;
        for (Object world : iterable(call(root, "getAllWorldsIterable"))) {
            // The counter includes worlds that are then skipped as not owned, so the 4097th world
            // of any kind aborts the scan before any mutation.
            if (++worlds > MAX_WORLDS) throw new IllegalStateException("Waypoint world scan exceeds its bound");
            if (!(call(world, "getDimId") instanceof ResourceKey<?> dimension) || !owned(dimension)) continue;
            List<Removal> removals = new ArrayList<>();
            for (Object set : iterable(call(world, "getIterableWaypointSets"))) {
                for (Object waypoint : iterable(call(set, "getWaypoints"))) {
                    // Every waypoint in an owned world counts here, not just death markers, and
                    // the 100,001st aborts the whole clean.
                    if (++marks > MAX_WAYPOINTS) throw new IllegalStateException("Waypoint scan exceeds its bound");
                    // Boolean.TRUE.equals treats a null or non-Boolean result as not a death
                    // marker, while a null purpose makes call throw IllegalStateException.
                    if (Boolean.TRUE.equals(call(call(waypoint, "getPurpose"), "isDeath")))
                        removals.add(new Removal(set, waypoint));
                }
            }
            if (!removals.isEmpty()) changes.add(new Change(world, removals));
        }
        // Resolve every Xaero method needed below before anything is changed.
        for (Change change : changes) {
            // These method calls only look up the Method and discard it; add is checked too, so
            // rollback cannot fail for lack of a method.
            method(io, "saveWorld", change.world);
            for (Removal removal : change.removals) {
                method(removal.set, "remove", removal.waypoint);
                method(removal.set, "add", removal.waypoint);
            }
        }

        int removed = 0;
        for (Change change : changes) {
            List<Removal> done = new ArrayList<>();
            try {
                for (Removal removal : change.removals) {
                    call(removal.set, "remove", removal.waypoint);
                    done.add(removal);
                }
                // Saved before the next world is touched. A failing save invokes rollback;
                // a failing rollback carries both causes.
                call(io, "saveWorld", change.world);
                removed += done.size();
            } catch (ReflectiveOperationException | RuntimeException failure) {
                // Only removals that already succeeded for this world are re-added; worlds saved
                // in earlier iterations keep their removals.
                for (Removal removal : done) {
                    try { call(removal.set, "add", removal.waypoint); }
                    catch (ReflectiveOperationException | RuntimeException rollback) { failure.addSuppressed(rollback); }
                }
                throw failure;
            }
        }
        return new Result(changes.size(), removed);
    }

    /**
     * A key counts as owned when its m_135782_() value equals that of any WorldTheme dimension.
     */
    private static boolean owned(ResourceKey<?> key) {
        return WorldTheme.dimensions().stream().map(ResourceKey::m_135782_).anyMatch(key.m_135782_()::equals);
    }

    private record Removal(Object set, Object waypoint) {}
    private record Change(Object world, List<Removal> removals) {}

    private static Iterable<?> iterable(Object value) {
        if (value instanceof Iterable<?> i) return i;
        throw new IllegalStateException("Unexpected Xaero iterable API");
    }

    /**
     * Searches the target's public methods, skipping bridge and synthetic ones, for exactly one
     * method with this name and arity whose parameter types accept each argument; a null argument
     * matches nothing, two matches raise the ambiguity error and none raises NoSuchMethodException
     * naming class and method.
     */
    private static Method method(Object target, String name, Object... arguments) throws NoSuchMethodException {
        if (target == null) throw new IllegalStateException("Xaero API object is unavailable: " + name);
        Method found = null;
        for (Method method : target.getClass().getMethods()) {
            if (method.isBridge() || method.isSynthetic()) continue;
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            boolean compatible = true;
            for (int i = 0; i < arguments.length; i++) compatible &= arguments[i] != null
                    && method.getParameterTypes()[i].isInstance(arguments[i]);
            if (compatible) {
                if (found != null) throw new NoSuchMethodException("Ambiguous Xaero API: " + name);
                found = method;
            }
        }
        if (found == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        return found;
    }

    private static Object call(Object target, String name, Object... arguments) throws ReflectiveOperationException {
        try { return method(target, name, arguments).invoke(target, arguments); }
        catch (InvocationTargetException e) {
            // Runtime exceptions thrown inside the target come out unwrapped, so clean's rollback
            // catch sees them directly; any other cause stays wrapped in the
            // InvocationTargetException.
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            throw e;
        }
    }
}
