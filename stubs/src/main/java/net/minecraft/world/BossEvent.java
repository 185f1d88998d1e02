// Stand-in for Minecraft's BossEvent (written for this project).
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's BossEvent, has no UUID or darken-screen, music or fog flags; the constructor
 * takes no id.
 */
public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public Component m_18861_() { // getName
        return name;
    }

    public void m_6456_(Component name) { // setName
        this.name = name;
    }

    public float m_142717_() { // getProgress
        return progress;
    }

    public void m_142711_(float progress) { // setProgress
        this.progress = progress;
    }

    public BossBarColor m_18862_() { // getColor
        return color;
    }

    public void m_6451_(BossBarColor color) { // setColor
        this.color = color;
    }
}
