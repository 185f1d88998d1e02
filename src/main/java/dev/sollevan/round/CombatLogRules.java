/*
 * Keeps one combat tag per victim, holding the latest attacker and tick. From it the class answers
 * whether leaving within COMBAT_TAG_TICKS credits that attacker, and how many whole seconds
 * remain.
 */
package dev.sollevan.round;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Last player hit counts as the killer if the victim leaves before the window expires. */
public final class CombatLogRules {
    public static final int COMBAT_TAG_SECONDS = 15; private static final int TICKS_PER_SECOND = 20; public static final int COMBAT_TAG_TICKS = COMBAT_TAG_SECONDS * TICKS_PER_SECOND;
    public record Tag(UUID attacker, long tick) {}
    private final Map<UUID,Tag> tags = new HashMap<>();
    /**
     * Null players and self-hits are ignored; an older tick never replaces a newer tag, but an
     * equal tick does.
     */
    public void tag(UUID victim, UUID attacker, long tick) { if (victim == null || attacker == null || victim.equals(attacker)) return; Tag existing=tags.get(victim); if (existing == null || tick >= existing.tick()) tags.put(victim,new Tag(attacker,tick)); }
    /**
     * The window is inclusive, so ages 0 through 300 ticks credit the attacker; a tag stamped
     * later than tick gives empty.
     */
    public Optional<UUID> creditedKiller(UUID victim, long tick) { Tag tag=tags.get(victim); if (tag == null) return Optional.empty(); long age=tick-tag.tick(); return age >= 0 && age <= COMBAT_TAG_TICKS ? Optional.of(tag.attacker()) : Optional.empty(); }
    public boolean leavingCountsAsADeath(UUID victim, long tick) { return creditedKiller(victim,tick).isPresent(); }
    /**
     * Rounds up to whole seconds: age 0 gives 15, age 281 leaves 19 ticks and gives 1, and age 300
     * gives 0.
     */
    public int secondsRemaining(UUID victim, long tick) { Tag tag=tags.get(victim); if (tag == null) return 0; long age=tick-tag.tick(); return age < 0 || age > COMBAT_TAG_TICKS ? 0 : (int) Math.ceil((COMBAT_TAG_TICKS-age)/(double) TICKS_PER_SECOND); }
    public void clear(UUID victim) { if (victim != null) tags.remove(victim); }
    public void clearAll() { tags.clear(); }
    /**
     * Expired tags stay in the map until clear or clearAll, so they are still counted here.
     */
    public int tracked() { return tags.size(); }
}
