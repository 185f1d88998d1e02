// Stand-in for Minecraft's InteractionResult (written for this project).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL
}
