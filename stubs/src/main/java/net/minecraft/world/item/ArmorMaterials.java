// Stand-in for Minecraft's ArmorMaterials (written for this project): the vanilla armour materials the project's items use.
package net.minecraft.world.item;

public enum ArmorMaterials implements ArmorMaterial {
    // durability multiplier; defence for boots, leggings, chestplate, helmet; toughness
    LEATHER(5, new int[] {1, 2, 3, 1}, 0), IRON(15, new int[] {2, 5, 6, 2}, 0),
    DIAMOND(33, new int[] {3, 6, 8, 3}, 2), NETHERITE(37, new int[] {3, 6, 8, 3}, 3);

    private static final int[] BASE_DURABILITY = {13, 15, 16, 11};
    private final int multiplier;
    private final int[] defense;
    private final float toughness;

    ArmorMaterials(int multiplier, int[] defense, float toughness) {
        this.multiplier = multiplier;
        this.defense = defense;
        this.toughness = toughness;
    }

    private static int index(ArmorItem.Type type) {
        return switch (type) {
            case BOOTS -> 0;
            case LEGGINGS -> 1;
            case CHESTPLATE -> 2;
            case HELMET -> 3;
        };
    }

    public int m_266425_(ArmorItem.Type type) {
        return BASE_DURABILITY[index(type)] * multiplier;
    }

    public int m_7366_(ArmorItem.Type type) {
        return defense[index(type)];
    }

    public float m_6651_() {
        return toughness;
    }
}
