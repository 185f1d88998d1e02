/*
 * Injects at the start of the fire block's server tick and cancels it when the ticking level is a
 * round dimension or the lobby, so fire in every other level behaves as usual.
 */
package dev.sollevan.mixin;

import dev.sollevan.round.RoundManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FireBlock.class)
public abstract class RoundFireMixin {
    // Fire does not tick (spread or burn out) in round dimensions or the lobby.
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void sollevan$stopRoundFire(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
            CallbackInfo callback) {
        // A level counts as the lobby when its dimension key's location prints as sollevan:lobby;
        // round dimensions are whatever RoundManager reports.
        if (RoundManager.isRoundDimension(level.m_46472_())
                || level.m_46472_().m_135782_().toString().equals("sollevan:lobby")) {
            // Cancelling at HEAD skips the whole tick body.
            callback.cancel();
        }
    }
}
