/*
 * Unit tests for the loot maths: choosing a tier and an item from two rolls, tier overrides,
 * mapping scores onto tier bands, and feature scoring. Each test builds its inputs directly, with
 * no server.
 */
package dev.sollevan.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LootTest {

    @Test void emptyTiersAreSkippedAndWeightsCombined() {
        WeightedTierPicker<String> picker = new WeightedTierPicker<>(
                Map.of(Tier.COMMON, List.of("stick", "dirt"), Tier.CHAOS, List.of("star")), WeightProfile.STRUCTURE);
        // Under STRUCTURE, with only COMMON and CHAOS filled, a first roll of 4499/4600 still
        // picks COMMON and 4500/4600 picks CHAOS, so COMMON's weight fills the first 4500 of 4600.
        // A second roll of 0.5 picks the second of the two items.
        assertEquals(new WeightedTierPicker.Choice<>(Tier.COMMON, "dirt"), picker.pick(4499 / 4600.0, 0.5));
        assertEquals(new WeightedTierPicker.Choice<>(Tier.CHAOS, "star"), picker.pick(4500 / 4600.0, 0.99));
    }

    @Test void pickerRefusesNothingToPickAndBadRolls() {
        // LUCKY_WEAPON with only COMMON filled is refused at construction. A first roll of 1.0 and
        // a NaN second roll are also refused.
        assertThrows(IllegalArgumentException.class,
                () -> new WeightedTierPicker<>(Map.of(Tier.COMMON, List.of("stick")), WeightProfile.LUCKY_WEAPON));
        WeightedTierPicker<String> picker = new WeightedTierPicker<>(Map.of(Tier.RARE, List.of("x")), WeightProfile.STRUCTURE);
        assertThrows(IllegalArgumentException.class, () -> picker.pick(1.0, 0.0));
        assertThrows(IllegalArgumentException.class, () -> picker.pick(0.0, Double.NaN));
    }

    @Test void overridesMayPlaceEveryFamily() {
        PowerTiers tiers = new PowerTiers(Map.of("blade", 10.0), Map.of(), Map.of("blade", Tier.RARE));
        // The override places blade under RARE, whatever its score of 10 alone would give.
        assertEquals(List.of("blade"), tiers.families(Tier.RARE));
    }

    @Test void scoresMapOntoTierBands() {
        // Band edges: 27.99 is COMMON and 28 starts UNCOMMON; 164.9 is still EPIC; 329 is MYTHIC
        // and 330 starts CHAOS; a negative score throws.
        assertEquals(Tier.COMMON, LootScoring.tier(27.99));
        assertEquals(Tier.UNCOMMON, LootScoring.tier(28));
        assertEquals(Tier.EPIC, LootScoring.tier(164.9));
        assertEquals(Tier.MYTHIC, LootScoring.tier(329));
        assertEquals(Tier.CHAOS, LootScoring.tier(330));
        assertThrows(IllegalArgumentException.class, () -> LootScoring.tier(-1));
    }

    @Test void scoreClampsNegativesAndRefusesNonFiniteAttributes() {
        // The -10 in the second feature is clamped to 0. That leaves 4 times 7.0 from the first
        // feature plus 12.0 from the sixth, for 40 in all.
        LootScoring.Features sword = new LootScoring.Features(4, -10, 0, 0, 0, 1, 0, 0, 0);
        assertEquals(4 * 7.0 + 12.0, LootScoring.score(sword), 1e-9);
        assertThrows(IllegalArgumentException.class,
                () -> LootScoring.score(new LootScoring.Features(Double.POSITIVE_INFINITY, 0, 0, 0, 0, 0, 0, 0, 0)));
    }
}
