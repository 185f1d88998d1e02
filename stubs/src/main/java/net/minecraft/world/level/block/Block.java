// Stand-in for Minecraft's Block (written for this project).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour {
    private final Holder.Reference<Block> builtInRegistryHolder = new Holder.Reference<>(this);
    private BlockState defaultState = new BlockState(this);

    public Block(Properties properties) {
        super(properties);
    }

    public Holder.Reference<Block> m_204297_() { // builtInRegistryHolder
        return builtInRegistryHolder;
    }

    public final BlockState m_49966_() { // defaultBlockState
        return defaultState;
    }

    protected final void m_49959_(BlockState state) { // registerDefaultState
        defaultState = state;
    }

    // playerDestroy: vanilla drops the block's loot here; the stand-in has no loot tables for blocks.
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity entity, ItemStack tool) {
    }

    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) { // popResource: drop a stack at the block
        if (level.f_46443_ || stack.m_41619_()) return;
        ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        item.m_32060_();
        level.m_7967_(item);
    }

    public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
