// Stand-in for Minecraft's AttributeInstance (written for this project).
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute m_22099_() { // getAttribute
        return attribute;
    }

    public double m_22115_() { // getBaseValue
        return baseValue;
    }

    public Set<AttributeModifier> m_22104_(AttributeModifier.Operation operation) { // getModifiers
        Set<AttributeModifier> result = new LinkedHashSet<>();
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.m_22217_() == operation) result.add(modifier);
        }
        return result;
    }

    public AttributeModifier m_22111_(UUID id) { // getModifier
        return modifiers.get(id);
    }

    public void m_22118_(AttributeModifier modifier) { // addPermanentModifier
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void m_22120_(UUID id) { // removeModifier
        modifiers.remove(id);
    }

    // getValue: base plus additions, then the multipliers on the base, then the multipliers on the total.
    public double m_22135_() {
        double added = baseValue;
        for (AttributeModifier modifier : m_22104_(AttributeModifier.Operation.ADDITION)) added += modifier.m_22218_();
        double value = added;
        for (AttributeModifier modifier : m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) value += added * modifier.m_22218_();
        for (AttributeModifier modifier : m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0 + modifier.m_22218_();
        // Not clamped to the attribute's range as in Minecraft, so e.g. max health can fall below
        // 1.
        return value;
    }
}
