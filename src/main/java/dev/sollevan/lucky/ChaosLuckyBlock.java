package dev.sollevan.lucky;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A themed lucky block; when a server player breaks it, the lucky block
 * service rolls an outcome for that player.
 */
public final class ChaosLuckyBlock extends Block {
	private final int theme;

	public ChaosLuckyBlock(int theme, BlockBehaviour.Properties properties) {
		super(properties);
		this.theme = theme;
	}

	@Override
	public void m_6240_(Level level, Player player, BlockPos pos, BlockState state,
			BlockEntity entity, ItemStack tool) {
		super.m_6240_(level, player, pos, state, entity, tool);
		if (player instanceof ServerPlayer serverPlayer) {
			LuckyBlockService.open(serverPlayer, pos, theme);
		}
	}
}
