package dev.sollevan.loot;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether an edible loot entry is safe to hand out: an id known to harm,
 * a harmful word in the id's path, or a class that overrides
 * {@code Item#finishUsingItem} all make it unsafe.
 */
public final class FoodSafety {
    /** Names by which `Item#finishUsingItem` is referenced (mapped and obfuscated). */
    public static final List<String> FINISH_EATING = List.of("finishUsingItem", "m_5922_");

    /** Ids known to harm when eaten. */
    private static final Set<String> KNOWN_UNSAFE = Set.of(
            "iceandfire:fire_dragon_flesh", "iceandfire:ice_dragon_flesh",
            "iceandfire:lightning_dragon_flesh", "iceandfire:fire_dragon_heart",
            "iceandfire:ice_dragon_heart", "iceandfire:lightning_dragon_heart",
            "iceandfire:rotten_egg", "iceandfire:hippogryph_egg",
            "minecraft:chorus_fruit", "minecraft:pufferfish",
            "minecraft:poisonous_potato", "minecraft:spider_eye",
            "minecraft:rotten_flesh");

    /** Words that make an id unsafe, matched against the path. */
    private static final List<String> UNSAFE_WORDS = List.of(
            "rotten", "poison", "toxic", "cursed", "raw_flesh", "spider_eye", "bile", "venom");

    private FoodSafety() {}

    public static boolean isSafeFood(String itemId, Class<?> itemClass, Class<?> vanillaItemClass) {
        return unsafeReason(itemId, itemClass, vanillaItemClass) == null;
    }

    /**
     * The reason an edible is unsafe, or {@code null} when it is safe. Keys with an
     * `@` suffix are judged on the id before it.
     */
    public static String unsafeReason(String itemId, Class<?> itemClass, Class<?> vanillaItemClass) {
        // A null id becomes empty, which matches no known id or word, so only the class check can
        // reject it.
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        int member = id.indexOf('@');
        // Only an `@` after the first character splits the key, so "minecraft:pufferfish@2" is
        // judged as "minecraft:pufferfish", while a key starting with `@` is kept whole.
        if (member > 0) id = id.substring(0, member);
        if (KNOWN_UNSAFE.contains(id)) return "known_harmful_food";
        // The path follows the first colon; an id without a namespace is searched whole.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        for (String word : UNSAFE_WORDS) if (path.contains(word)) return "harmful_food_name: " + word;
        if (overridesFinishEating(itemClass, vanillaItemClass)) return "food_with_custom_eat_behaviour";
        return null;
    }

    /** True when a class between itemClass and the vanilla item class declares finishUsingItem. */
    public static boolean overridesFinishEating(Class<?> itemClass, Class<?> vanillaItemClass) {
        if (itemClass == null) return false;
        // The walk stops before the vanilla class and Object, so their own declarations never
        // count; if vanillaItemClass is null or not an ancestor, every superclass up to Object is
        // checked.
        for (Class<?> type = itemClass; type != null && !type.equals(vanillaItemClass)
                && !type.equals(Object.class); type = type.getSuperclass()) {
            // Only the method name is compared, so any overload of the same name marks the class.
            for (String method : declared(type)) {
                if (FINISH_EATING.contains(method)) return true;
            }
        }
        return false;
    }

    private static List<String> declared(Class<?> type) {
        try {
            return Arrays.stream(type.getDeclaredMethods()).map(Method::getName).toList();
        } catch (RuntimeException | LinkageError unreadable) {
            // A class that cannot be read is treated as overriding the hook.
            return FINISH_EATING;
        }
    }
}
