/*
 * Hooks the start of each container click and hands server-side clicks to LobbyHotbarService,
 * which decides from slot, key and click type whether the click is refused.
 */
package dev.sollevan.mixin;

import dev.sollevan.lobby.LobbyHotbarService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rejects clicks that would move the protected lobby hotbar items and resyncs
 * the menu so the client shows the untouched slots again.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class LobbyNavigationMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void sollevan$keepNavigation(int slot, int key, ClickType type, Player player,
            CallbackInfo callback) {
        // The cast through Object lets the mixin reach its target menu, since the mixin class is
        // not itself typed as one.
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // Client-side players fail this check, so only server clicks are ever refused.
        if (player instanceof ServerPlayer serverPlayer
                && LobbyHotbarService.protectsClick(serverPlayer, menu, slot, key, type)) {
            menu.m_150429_();
            // Cancelling at HEAD skips all of the vanilla click handling, so no slot changes.
            callback.cancel();
        }
    }
}
