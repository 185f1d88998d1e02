package dev.sollevan.loot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * A loot entry holding a one-item template, settled the way Minecraft itself will
 * see it: the stack is saved and reloaded until its saved form stops changing.
 */
public final class LootEntry {
    private final String key;
    private final ItemStack template;
    private final int min;
    private final int max;
    private final Tier tier;
    private final double score;
    private final String reason;

    public LootEntry(String key, ItemStack template, int min, int max, Tier tier, double score, String reason) {
        if (template.m_41619_() || min < 1 || max < min || max > template.m_41741_()) {
            throw new IllegalArgumentException("Invalid loot stack/count: " + key);
        }
        this.key = key; ItemStack t = template.m_41777_(); t.m_41764_(1);
        this.template = settle(t);
        this.min = min; this.max = max; this.tier = tier; this.score = score; this.reason = reason;
    }

    /** Let Minecraft rewrite the stack the way it will see it, until it stops rewriting. */
    private static ItemStack settle(ItemStack stack) {
        // Quiver templates are initialised before the first round.
        NativeQuiverTemplates.initialize(stack);
        ItemStack current = stack;
        for (int pass = 0; pass < 3; pass++) {
            CompoundTag before = current.m_41739_(new CompoundTag());
            ItemStack after = ItemStack.m_41712_(before);
            if (after.m_41619_()) return current; // reload came back empty; keep the last good stack
            if (after.m_41739_(new CompoundTag()).equals(before)) return after;
            current = after;
        }
        return current;
    }

    /** Stable key of the entry. */
    public String key() { return key; }
    public ItemStack template() { return template.m_41777_(); }
    public int min() { return min; }
    public int max() { return max; }
    public Tier tier() { return tier; }
    public double score() { return score; }
    public String reason() { return reason; }

    public LootEntry retier(Tier value, String note) {
        return new LootEntry(key, template, min, max, value, score, reason + "; " + note);
    }

    public LootEntry withTier(Tier value) {
        return new LootEntry(key, template, min, max, value, score, reason + "; manual_tier_override");
    }
}
