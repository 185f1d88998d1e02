// Stand-in for Minecraft's FormattedText (written for this project).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
