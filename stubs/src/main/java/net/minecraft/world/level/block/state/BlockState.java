// Stand-in for Minecraft's BlockState (written for this project): a block with property values; equal states are one object.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private static final Map<List<Object>, BlockState> STATES = new ConcurrentHashMap<>();
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    // The property-less state of a block; properties are added with m_61124_ while the block is built.
    public BlockState(Block owner) {
        this(owner, Map.of());
    }

    private BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() { // getBlock
        return owner;
    }

    public boolean m_60713_(Block block) { // is(Block)
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag) { // is(TagKey)
        return owner.m_204297_().m_203656_(tag);
    }

    public boolean m_60795_() { // isAir
        return owner == Blocks.f_50016_;
    }

    public boolean m_155947_() { // hasBlockEntity
        return owner instanceof EntityBlock;
    }

    public FluidState m_60819_() { // getFluidState
        return FluidState.of(this);
    }

    public boolean m_60783_(LevelAccessor level, BlockPos pos, Direction face) { // isFaceSturdy
        return ((BlockBehaviour) owner).canOcclude;
    }

    public VoxelShape m_60812_(LevelAccessor level, BlockPos pos) { // getCollisionShape: a full cube, or empty for noCollission
        return owner.f_60443_ ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    public boolean m_61138_(Property<?> property) { // hasProperty
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) { // getValue
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        @SuppressWarnings("unchecked") T typed = (T) value;
        return typed;
    }

    // setValue: the state with the property set (a block being built may add properties this way)
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (value.equals(values.get(property))) return this;
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        Map<Property<?>, Comparable<?>> frozen = Collections.unmodifiableMap(changed);
        return STATES.computeIfAbsent(List.of(owner, frozen), key -> new BlockState(owner, frozen));
    }

    public Map<Property<?>, Comparable<?>> m_61148_() { // getValues
        return values;
    }

    public String toString() {
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}
