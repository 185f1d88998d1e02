// Stand-in for Minecraft's Attribute (written for this project).
package net.minecraft.world.entity.ai.attributes;

/**
 * Lacks Minecraft's getDescriptionId, sanitizeValue and syncable flag.
 */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double m_22082_() { // getDefaultValue
        return defaultValue;
    }

    public String toString() {
        return descriptionId;
    }
}
