// Stand-in for Minecraft's Block (written for this project).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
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

    // playerDestroy: the block drops its loot for the player who broke it.
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity entity, ItemStack tool) {
        // No stat is awarded and no food exhaustion is added, unlike vanilla.
        m_49881_(state, level, pos, entity, player, tool);
    }

    // dropResources: the block's loot table ("<ns>:blocks/<path>") after Forge's global loot modifiers, popped at the block.
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity entity, Entity breaker, ItemStack tool) {
        // No experience is dropped, since spawnAfterBreak is never called on the state as vanilla
        // does.
        if (!(level instanceof ServerLevel server)) return;
        ResourceLocation block = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        ResourceLocation table = new ResourceLocation(block.m_135827_(), "blocks/" + block.m_135815_());
        Map<LootContextParam<?>, Object> params = new HashMap<>();
        params.put(LootContextParams.f_81460_, Vec3.m_82512_(pos));
        params.put(LootContextParams.f_81461_, state);
        params.put(LootContextParams.f_81463_, tool);
        if (entity != null) params.put(LootContextParams.f_81462_, entity);
        if (breaker != null) params.put(LootContextParams.f_81455_, breaker);
        for (ItemStack stack : server.m_7654_().m_278653_().m_278676_(table).getRandomItems(new LootContext(server, params, table)))
            m_49840_(level, pos, stack);
    }

    /**
     * Drops always land at the exact centre and ignore the doTileDrops rule, where vanilla offsets
     * the item by up to 0.25 blocks and skips drops when the rule is off.
     */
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
