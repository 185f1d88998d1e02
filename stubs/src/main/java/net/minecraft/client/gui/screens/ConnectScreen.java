// Stand-in for Minecraft's ConnectScreen (written for this project).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

// The stand-in has no network: the screen shows where it would connect and stays until closed.
public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent, ServerAddress address) {
        super(Component.m_237113_("Connecting to " + address));
        this.parent = parent;
    }

    // startConnecting
    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server, boolean quickPlay) {
        minecraft.m_91152_(new ConnectScreen(parent, address));
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
