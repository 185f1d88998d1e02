// Stand-in for Minecraft's ArmorMaterial (written for this project).
package net.minecraft.world.item;

public interface ArmorMaterial {
    int m_266425_(ArmorItem.Type type); // getDurabilityForType

    int m_7366_(ArmorItem.Type type); // getDefenseForType

    float m_6651_(); // getToughness
}
