// Stand-in for Minecraft's NarratedElementType (written for this project).
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
