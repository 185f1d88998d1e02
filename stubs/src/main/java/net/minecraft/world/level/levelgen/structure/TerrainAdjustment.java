// Stand-in for Minecraft's TerrainAdjustment (written for this project).
package net.minecraft.world.level.levelgen.structure;

import java.util.Locale;

public enum TerrainAdjustment {
    NONE, BURY, BEARD_THIN, BEARD_BOX;

    public String m_7912_() { return name().toLowerCase(Locale.ROOT); } // getSerializedName
}
