// Stand-in for Minecraft's EntitySelector (written for this project): a player name, UUID, or @s / @p / @r.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) { this.text = text; }

    // findSinglePlayer
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        ServerPlayer found = switch (text) {
            case "@s" -> source.m_230896_();
            // When the source is not a player, @p takes the first listed player, while Minecraft
            // picks the player nearest the source's position.
            case "@p" -> source.m_230896_() != null ? source.m_230896_() : players.isEmpty() ? null : players.get(0);
            case "@r" -> players.isEmpty() ? null : players.get(ThreadLocalRandom.current().nextInt(players.size()));
            default -> players.stream().filter(player -> player.m_36316_().getName().equalsIgnoreCase(text)
                    || player.m_20148_().toString().equalsIgnoreCase(text)).findFirst().orElse(null);
        };
        if (found == null) throw new SimpleCommandExceptionType(new LiteralMessage("No player was found")).create();
        return found;
    }
}
