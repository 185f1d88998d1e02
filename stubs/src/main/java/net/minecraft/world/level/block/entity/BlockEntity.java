// Stand-in for Minecraft's BlockEntity (written for this project).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike vanilla, the constructor takes no block entity type and drops the given state instead of
 * keeping it.
 */
public abstract class BlockEntity {
    protected final BlockPos f_58858_; // worldPosition
    protected Level f_58857_; // level
    private CompoundTag persistentData;
    private boolean removed;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.f_58858_ = pos;
    }

    public BlockPos m_58899_() { return f_58858_; } // getBlockPos
    public Level m_58904_() { return f_58857_; } // getLevel
    public void m_142339_(Level level) { f_58857_ = level; } // setLevel
    public boolean m_58901_() { return removed; } // isRemoved
    public void m_7651_() { removed = true; } // setRemoved
    public void m_6596_() { } // setChanged: the stand-in keeps block entities in memory, nothing to mark

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public CompoundTag m_187482_() { // saveWithoutMetadata
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    protected void m_183515_(CompoundTag tag) { // saveAdditional
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
    }

    public void m_142466_(CompoundTag tag) { // load
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
    }
}
