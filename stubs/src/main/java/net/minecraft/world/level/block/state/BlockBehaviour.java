// Stand-in for Minecraft's BlockBehaviour (written for this project).
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.world.level.block.SoundType;

// Shapes are coarse: a block collides as a full cube unless made with noCollission, and its faces hold things up
// unless it was also made with noOcclusion (the stand-in's mark for partial shapes such as chests, slabs and panes).
public abstract class BlockBehaviour {
    protected final boolean f_60443_; // hasCollision
    final boolean canOcclude;

    protected BlockBehaviour(Properties properties) {
        this.f_60443_ = properties.hasCollision;
        this.canOcclude = properties.canOcclude && properties.hasCollision;
    }

    // Hardness, sound, light and loot are accepted but not simulated by the stand-in.
    public static class Properties {
        boolean hasCollision = true, canOcclude = true;

        public static Properties m_284310_() { // of
            return new Properties();
        }

        public Properties m_60978_(float strength) { // strength
            return this;
        }

        public Properties m_60918_(SoundType sound) { // sound
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> light) { // lightLevel
            return this;
        }

        public Properties m_60910_() { // noCollission
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties m_60955_() { // noOcclusion
            canOcclude = false;
            return this;
        }

        public Properties m_222994_() { // noLootTable
            return this;
        }
    }
}
