// Stand-in for Minecraft's GenerationStep (written for this project).
package net.minecraft.world.level.levelgen;

import java.util.Locale;

/**
 * Unlike vanilla, there is no Carving enum here.
 */
public class GenerationStep {
    public enum Decoration {
        RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS,
        UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION;

        public String m_224194_() { return name().toLowerCase(Locale.ROOT); } // getName
    }
}
