// Stand-in for Minecraft's Options (written for this project).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class Options {
    public boolean f_92083_; // skipMultiplayerWarning
    public final KeyMapping f_92095_ = new KeyMapping("key.use", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 1, "key.categories.gameplay"); // keyUse
    public KeyMapping[] f_92059_ = {f_92095_}; // keyMappings
}
