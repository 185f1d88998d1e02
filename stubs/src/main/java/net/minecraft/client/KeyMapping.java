// Stand-in for Minecraft's KeyMapping (written for this project).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private final String name;
    private final IKeyConflictContext context;
    private final InputConstants.Type type;
    private final int key;
    private final String category;
    private int clicks;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.context = context;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    // Harness hook: the number of presses waiting to be consumed (what key presses add in the game).
    public void setClickCount(int count) { clicks = count; }

    public String m_90860_() { return name; } // getName

    // consumeClick
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    @Override public String toString() { return name + " (" + type + " " + key + ", " + category + ", " + context + ")"; }
}
