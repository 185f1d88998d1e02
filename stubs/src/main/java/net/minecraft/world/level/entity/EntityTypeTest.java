// Stand-in for Minecraft's EntityTypeTest (written for this project).
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T m_141992_(B base); // tryCast: the value as T, or null

    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) { // forClass
        return base -> type.isInstance(base) ? type.cast(base) : null;
    }
}
