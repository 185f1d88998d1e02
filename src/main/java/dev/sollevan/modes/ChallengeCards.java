package dev.sollevan.modes;

import java.util.ArrayList;
import java.util.List;

/**
 * Challenge cards: small weighted twists a round can draw. "Mild" is a design
 * rule enforced in code — no card may apply an effect above amplifier
 * {@value #MAX_AMPLIFIER} or any hazard effect.
 */
public final class ChallengeCards {
    public static final int MAX_AMPLIFIER = 1;

    /** When the twist runs. */
    public enum When {LOOTING, BATTLE, WHOLE_ROUND}

    /**
     * @param effect vanilla effect id for effect-based cards, null otherwise
     * @param amplifier always 0..MAX_AMPLIFIER; the banned effect list is
     *     consulted in the constructor so a bad card cannot exist.
     */
    public record Card(String id, String name, String description, When when,
            String effect, int amplifier, int weight) {
        public Card {
            if (amplifier < 0 || amplifier > MAX_AMPLIFIER) {
                throw new IllegalArgumentException("Challenge cards stay mild: amplifier 0..1");
            }
            if (weight < 1) {
                throw new IllegalArgumentException("Weightless card");
            }
            if (effect != null && BANNED_EFFECTS.contains(effect)) {
                throw new IllegalArgumentException("That effect is not mild: " + effect);
            }
        }
    }

    /** Hazard effects no card may ever carry. */
    private static final List<String> BANNED_EFFECTS = List.of(
            "minecraft:instant_damage", "minecraft:wither", "minecraft:poison",
            "minecraft:blindness", "minecraft:harm", "minecraft:levitation",
            "minecraft:darkness", "minecraft:health_boost", "minecraft:resistance",
            "minecraft:invisibility");

    private static final List<Card> CARDS = build();

    private ChallengeCards() {
    }

    public static List<Card> all() {
        return CARDS;
    }

    public static int totalWeight() {
        return CARDS.stream().mapToInt(Card::weight).sum();
    }

    /** Deterministic weighted draw for a 0..1 roll. */
    public static Card draw(double roll) {
        int pick = (int) (Math.min(0.9999999, Math.max(0.0, roll)) * totalWeight());
        int passed = 0;
        for (Card card : CARDS) {
            passed += card.weight();
            if (pick < passed) {
                return card;
            }
        }
        return CARDS.get(CARDS.size() - 1);
    }

    /** Whether a card is active in the battle half (true) or the looting half (false). */
    public static boolean appliesNow(Card card, boolean battle) {
        if (card == null) {
            return false;
        }
        return switch (card.when()) {
            case WHOLE_ROUND -> true;
            case BATTLE -> battle;
            case LOOTING -> !battle;
        };
    }

    /** The plain round: no twist. */
    public static Card plain() {
        return get("plain_round");
    }

    /**
     * Mild effects the wild card draws from for the fight. Positive or neutral
     * only, matching the rest of the deck.
     */
    public static final List<String> WILD_EFFECTS = List.of(
            "minecraft:speed", "minecraft:jump_boost", "minecraft:fire_resistance",
            "minecraft:water_breathing", "minecraft:haste", "minecraft:night_vision");

    /** The wild-card effect for a 0..1 roll. */
    public static String wildEffect(double roll) {
        int pick = (int) (Math.min(0.9999999, Math.max(0.0, roll)) * WILD_EFFECTS.size());
        return WILD_EFFECTS.get(Math.min(WILD_EFFECTS.size() - 1, pick));
    }

    /**
     * Tolerant lookup: an unknown card id degrades to the plain round
     * instead of throwing mid-game.
     */
    public static Card getOrPlain(String id) {
        Card card = get(id);
        return card == null ? plain() : card;
    }

    public static Card get(String id) {
        for (Card card : CARDS) {
            if (card.id().equals(id)) {
                return card;
            }
        }
        return null;
    }

    private static List<Card> build() {
        List<Card> cards = new ArrayList<>();
        cards.add(new Card("quick_feet", "Quick Feet", "Everyone has Speed I for the whole round.",
                When.WHOLE_ROUND, "minecraft:speed", 0, 12));
        cards.add(new Card("strong_arms", "Strong Arms", "Everyone fights with Strength I. (Slowness still applies in battle.)",
                When.BATTLE, "minecraft:strength", 0, 10));
        cards.add(new Card("light_step", "Light Step", "Everyone has Jump Boost I while looting.",
                When.LOOTING, "minecraft:jump_boost", 0, 10));
        cards.add(new Card("night_owl", "Night Owl", "Everyone can see in the dark.",
                When.WHOLE_ROUND, "minecraft:night_vision", 0, 10));
        cards.add(new Card("hearty", "Hearty", "Everyone regenerates slowly while looting.",
                When.LOOTING, "minecraft:regeneration", 0, 8));
        cards.add(new Card("sure_footed", "Sure Footed", "Nobody takes fall damage worth worrying about.",
                When.WHOLE_ROUND, "minecraft:slow_falling", 0, 8));
        cards.add(new Card("fire_proof", "Fireproof", "Everyone resists fire for the battle.",
                When.BATTLE, "minecraft:fire_resistance", 0, 8));
        cards.add(new Card("deep_breath", "Deep Breath", "Everyone breathes underwater.",
                When.WHOLE_ROUND, "minecraft:water_breathing", 0, 6));
        cards.add(new Card("swift_hands", "Swift Hands", "Everyone mines a little faster.",
                When.LOOTING, "minecraft:haste", 0, 8));
        cards.add(new Card("lucky_day", "Lucky Day", "Everyone is a little luckier with what they find.",
                When.LOOTING, "minecraft:luck", 0, 6));
        cards.add(new Card("second_helping", "Second Helping", "Everyone starts the battle with a golden apple.",
                When.BATTLE, null, 0, 6));
        cards.add(new Card("wild_card", "Wild Card", "Everyone gets the same random mild effect for the fight.",
                When.BATTLE, null, 0, 5));
        cards.add(new Card("plain_round", "Straight Up", "No twist this round.",
                When.WHOLE_ROUND, null, 0, 14));
        return List.copyOf(cards);
    }
}
