package dev.sollevan.economy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Per-player state that is not money: what perks they own, what is armed, and how long the pity
 * counter has been waiting.
 *
 * <p>Pure java.util; {@link PlayerProgress} serialises this. Perks are held as charges, and pity
 * is a count of opens since the last headline drop at a grade.
 */
public final class ProgressState {

    /** Charges per perk are capped at this. */
    public static final int MAX_CHARGES = 5;

    private final Map<UUID, Map<String, Integer>> perkCharges = new HashMap<>();
    private final Map<UUID, String> armed = new HashMap<>();
    /** Opens since the last headline drop, keyed by the grade name. */
    private final Map<UUID, Map<String, Integer>> pity = new HashMap<>();

    public ProgressState() {}

    public int charges(UUID player, String perkId) {
        if (player == null || perkId == null) return 0;
        return perkCharges.getOrDefault(player, Map.of()).getOrDefault(perkId, 0);
    }

    public Set<String> owned(UUID player) {
        Map<String, Integer> held = perkCharges.get(player);
        if (held == null) return Set.of();
        Set<String> ids = new TreeSet<>();
        held.forEach((id, count) -> {
            if (count > 0) ids.add(id);
        });
        return Set.copyOf(ids);
    }

    /** Add a charge. Returns false when that perk is already at the cap instead of overflowing it. */
    public boolean grant(UUID player, String perkId) {
        if (player == null || perkId == null || perkId.isBlank()) return false;
        Map<String, Integer> held = perkCharges.computeIfAbsent(player, ignored -> new TreeMap<>());
        int now = held.getOrDefault(perkId, 0);
        if (now >= MAX_CHARGES) return false;
        held.put(perkId, now + 1);
        return true;
    }

    /** Mark a perk as carried into the next battle. Arming one you don't hold changes nothing. */
    public boolean arm(UUID player, String perkId) {
        if (charges(player, perkId) <= 0) return false;
        armed.put(player, perkId);
        return true;
    }

    public Optional<String> armed(UUID player) {
        return Optional.ofNullable(armed.get(player));
    }

    /**
     * Disarm the armed perk and spend one of its charges. Empty if nothing was armed or no charge
     * was left.
     */
    public Optional<String> consumeArmed(UUID player) {
        String perkId = armed.remove(player);
        if (perkId == null) return Optional.empty();
        Map<String, Integer> held = perkCharges.get(player);
        if (held == null) return Optional.empty();
        int now = held.getOrDefault(perkId, 0);
        if (now <= 0) return Optional.empty();
        if (now == 1) held.remove(perkId);
        else held.put(perkId, now - 1);
        return Optional.of(perkId);
    }

    /** Clear the arming without spending a charge. */
    public void disarm(UUID player) {
        armed.remove(player);
    }

    public int sinceHeadline(UUID player, String grade) {
        if (player == null || grade == null) return 0;
        return pity.getOrDefault(player, Map.of()).getOrDefault(grade, 0);
    }

    /**
     * Update the streak for a roll of {@code grade}: a headline resets it, anything else is one more
     * waiting.
     */
    public void recordCrate(UUID player, String grade, boolean headline) {
        if (player == null || grade == null) return;
        Map<String, Integer> counts = pity.computeIfAbsent(player, ignored -> new TreeMap<>());
        if (headline) counts.put(grade, 0);
        else counts.merge(grade, 1, Integer::sum);
    }

    public Map<String, Integer> chargesOf(UUID player) {
        return Map.copyOf(perkCharges.getOrDefault(player, Map.of()));
    }

    public Map<String, Integer> pityOf(UUID player) {
        return Map.copyOf(pity.getOrDefault(player, Map.of()));
    }

    public Set<UUID> players() {
        Set<UUID> all = new HashSet<>(perkCharges.keySet());
        all.addAll(armed.keySet());
        all.addAll(pity.keySet());
        return Set.copyOf(all);
    }

    public void restore(UUID player, Map<String, Integer> charges, String armedPerk, Map<String, Integer> pityCounts) {
        if (player == null) return;
        if (charges != null && !charges.isEmpty()) {
            Map<String, Integer> held = new TreeMap<>();
            charges.forEach((id, count) -> {
                if (id != null && !id.isBlank() && count != null && count > 0) {
                    held.put(id, Math.min(MAX_CHARGES, count));
                }
            });
            if (!held.isEmpty()) perkCharges.put(player, held);
        }
        if (armedPerk != null && !armedPerk.isBlank() && charges(player, armedPerk) > 0) {
            armed.put(player, armedPerk);
        }
        if (pityCounts != null && !pityCounts.isEmpty()) {
            Map<String, Integer> counts = new TreeMap<>();
            pityCounts.forEach((grade, count) -> {
                if (grade != null && !grade.isBlank() && count != null && count > 0) {
                    counts.put(grade, count);
                }
            });
            if (!counts.isEmpty()) pity.put(player, counts);
        }
    }

    /** A compact view for diagnostics. */
    public Map<String, Integer> summary(UUID player) {
        Map<String, Integer> out = new LinkedHashMap<>();
        out.put("perks", owned(player).size());
        out.put("charges", perkCharges.getOrDefault(player, Map.of())
                .values().stream().mapToInt(Integer::intValue).sum());
        return Map.copyOf(out);
    }
}
