// Stand-in for Minecraft's ServerPlayerGameMode (written for this project).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType m_9290_() { return gameMode; } // getGameModeForPlayer

    public boolean m_143473_(GameType type) { // changeGameModeForPlayer: false when already in that mode
        if (type == gameMode) return false;
        gameMode = type;
        return true;
    }

    // destroyBlock: Forge's break event (may cancel), the block is removed, and outside creative a harvestable block
    // (Forge's harvest check; the stand-in has no tool tiers, so every block starts harvestable) drops its loot.
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return false;
        BlockEntity entity = level.m_7702_(pos);
        if (!level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3)) return false;
        if (gameMode == GameType.CREATIVE) return true;
        PlayerEvent.HarvestCheck check = new PlayerEvent.HarvestCheck(player, state, true);
        MinecraftForge.EVENT_BUS.post(check);
        if (check.canHarvest()) state.m_60734_().m_6240_(level, player, pos, state, entity, player.m_21205_().m_41777_());
        return true;
    }

    // useItemOn: Forge's right-click event (may cancel); a block entity with a menu (chest, barrel) opens it.
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit))) return InteractionResult.FAIL;
        if (gameMode != GameType.SPECTATOR && level.m_7702_(pos) instanceof MenuProvider menu) {
            player.m_5893_(menu);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
