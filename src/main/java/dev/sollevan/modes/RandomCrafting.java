package dev.sollevan.modes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

/**
 * Random Crafting breaks recipe *results* for a round: every recipe still takes
 * the same ingredients, but what comes out of the crafting table is another
 * recipe's result.
 *
 * <p>A small set of basic results is protected and never shuffled.
 *
 * <p>Pure and recipe-manager free: this answers "what does crafting this recipe
 * actually give me" and can be tested without booting Minecraft.
 */
public final class RandomCrafting {

    private final Map<String, String> mapping;
    private final long seed;

    /** Results that must keep working; they always map to themselves. */
    private static final Set<String> KEEP = Set.of(
            "minecraft:crafting_table",
            "minecraft:stick",
            "minecraft:torch",
            "minecraft:chest",
            "minecraft:furnace",
            "minecraft:bread",
            "minecraft:oak_planks",
            "minecraft:ladder"
    );

    /**
     * @param results the crafting-table results in play this round (one entry per
     *                recipe; duplicates are collapsed)
     * @param seed    drives every swap, so a round reproduces
     */
    public RandomCrafting(List<String> results, long seed) {
        if (results.size() < 2) {
            throw new IllegalArgumentException("Nothing to shuffle");
        }
        this.seed = seed;

        List<String> unique = results.stream().distinct().toList();
        List<String> movable = new ArrayList<>();
        List<String> pinned = new ArrayList<>();
        for (String result : unique) {
            (protectedResult(result) ? pinned : movable).add(result);
        }

        // Seeded Fisher-Yates shuffle of the movable results.
        List<String> shuffled = new ArrayList<>(movable);
        Random rng = new Random(seed);
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            String tmp = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, tmp);
        }
        // Swap any result that still maps to itself with its neighbour.
        for (int i = 0; i < shuffled.size(); i++) {
            if (shuffled.get(i).equals(movable.get(i))) {
                int swap = (i + 1) % shuffled.size();
                String tmp = shuffled.get(i);
                shuffled.set(i, shuffled.get(swap));
                shuffled.set(swap, tmp);
            }
        }

        Map<String, String> table = new LinkedHashMap<>();
        for (int i = 0; i < movable.size(); i++) {
            table.put(movable.get(i), shuffled.get(i));
        }
        for (String keep : pinned) {
            table.put(keep, keep);
        }
        this.mapping = Collections.unmodifiableMap(table);
    }

    public long seed() {
        return seed;
    }

    /** @return the shuffled result, or {@code originalResult} if it is not in the table. */
    public String result(String originalResult) {
        return mapping.getOrDefault(originalResult, originalResult);
    }

    public static boolean protectedResult(String id) {
        return KEEP.contains(id);
    }

    public Map<String, String> table() {
        return mapping;
    }

    /** How many recipes this round actually changed. */
    public long changed() {
        return mapping.entrySet().stream().filter(e -> !e.getKey().equals(e.getValue())).count();
    }

    /**
     * A few {@code "original now makes new"} lines worth telling people about,
     * ordered by how much {@code rarityRank} rises from the original result to
     * the new one.
     */
    public List<String> highlights(Function<String, Integer> rarityRank,
                                   int limit) {
        List<Map.Entry<String, String>> changed = new ArrayList<>(mapping.entrySet());
        changed.sort((a, b) -> {
            int gapA = rarityRank.apply(a.getValue()) - rarityRank.apply(a.getKey());
            int gapB = rarityRank.apply(b.getValue()) - rarityRank.apply(b.getKey());
            int byGap = Integer.compare(gapB, gapA);
            return byGap != 0 ? byGap : a.getKey().compareTo(b.getKey());
        });
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> entry : changed) {
            if (lines.size() >= limit) {
                break;
            }
            if (entry.getKey().equals(entry.getValue())) {
                continue;
            }
            lines.add(entry.getKey() + " now makes " + entry.getValue());
        }
        return List.copyOf(lines);
    }
}
