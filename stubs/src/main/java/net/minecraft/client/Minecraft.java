// Stand-in for Minecraft's Minecraft (written for this project).
package net.minecraft.client;

import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft implements Executor {
    // The GUI-scaled window every screen is laid out in (a 1280x720 window at GUI scale 2).
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static Minecraft instance;

    public Screen f_91080_; // screen
    public LocalPlayer f_91074_; // player
    public ClientLevel f_91073_; // level
    public final Options f_91066_ = new Options(); // options
    public final Font f_91062_ = new Font(); // font
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private volatile boolean running = true;

    // getInstance
    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    // setScreen: with no world loaded, closing a screen shows the title screen
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
    }

    // getConnection
    public ClientPacketListener m_91403_() { return f_91074_ == null ? null : f_91074_.f_108617_; }

    public boolean m_91400_() { return true; } // allowsMultiplayer

    public void m_91395_() { running = false; } // stop

    public TextureManager m_91097_() { return textureManager; } // getTextureManager

    public SoundManager m_91106_() { return soundManager; } // getSoundManager

    // Runs the task at once: the stand-in has no render-thread queue.
    @Override public void execute(Runnable task) { task.run(); }
}
