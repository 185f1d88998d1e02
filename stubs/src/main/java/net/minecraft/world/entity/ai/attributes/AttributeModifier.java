// Stand-in for Minecraft's AttributeModifier (written for this project).
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * Uses identity equality, unlike Minecraft's, whose equals and hashCode compare only the UUID.
 */
public class AttributeModifier {
    public enum Operation { ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL }

    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID m_22209_() { // getId
        return id;
    }

    public double m_22218_() { // getAmount
        return amount;
    }

    public Operation m_22217_() { // getOperation
        return operation;
    }

    @Override
    public String toString() {
        return "AttributeModifier{" + name + ", " + amount + ", " + operation + ", " + id + "}";
    }
}
