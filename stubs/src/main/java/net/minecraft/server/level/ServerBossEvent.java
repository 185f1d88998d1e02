// Stand-in for Minecraft's ServerBossEvent (written for this project).
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Only stores players and visibility; Minecraft also sends each change to the affected players as
 * boss-bar packets.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void m_6539_(ServerPlayer player) { // addPlayer
        players.add(player);
    }

    public void m_6543_(ServerPlayer player) { // removePlayer
        players.remove(player);
    }

    public void m_7706_() { // removeAllPlayers
        players.clear();
    }

    public Collection<ServerPlayer> m_8324_() { // getPlayers
        return Collections.unmodifiableSet(players);
    }

    public boolean m_8323_() { // isVisible
        return visible;
    }

    public void m_8321_(boolean visible) { // setVisible
        this.visible = visible;
    }
}
