/*
 * Hooks the Simply Swords step that adds pity loot to generated containers and skips it whenever
 * StructureLootModifier claims generation of that container. @Pseudo lets the target class be
 * absent at build time, and remap=false keeps the given names unmapped.
 */
package dev.sollevan.mixin;

import dev.sollevan.loot.StructureLootModifier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.sweenus.simplyswords.loot.PityLootManager", remap = false)
public abstract class SimplySwordsContainerMixin {
    @Inject(method = "applyGeneratedContainerLoot", at = @At("HEAD"), cancellable = true, remap = false)
    private static void sollevan$keepOwnedContainerLoot(Container inventory, ResourceLocation table,
            Player player, BlockPos position, Level world, CallbackInfo callback) {
        // A non-server Level, or a container at a position and table the modifier does not own,
        // falls through to the normal loot step.
        if (world instanceof ServerLevel level
                && StructureLootModifier.ownsContainerGeneration(level, position, table)) {
            // Cancelling at HEAD leaves the inventory untouched by the pity-loot logic.
            callback.cancel();
        }
    }
}
