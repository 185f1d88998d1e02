// Stand-in for Minecraft's CommandSourceStack (written for this project).
// Every message sent is kept in messages() (shared with the copies made by withPermission/withSource).
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;
    private final List<Component> messages;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String textName,
            MinecraftServer server, Entity entity) {
        this(source, position, level, permission, textName, server, entity, new ArrayList<>());
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String textName,
            MinecraftServer server, Entity entity, List<Component> messages) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
        this.messages = messages;
    }

    public List<Component> messages() { return messages; }

    public boolean m_6761_(int level) { return permission >= level; } // hasPermission

    public CommandSourceStack m_81325_(int permission) { // withPermission
        return new CommandSourceStack(source, position, level, permission, textName, server, entity, messages);
    }

    public CommandSourceStack m_165484_(CommandSource source) { // withSource
        return new CommandSourceStack(source, position, level, permission, textName, server, entity, messages);
    }

    /**
     * broadcastToAdmins is ignored here; Minecraft may also relay the message to operators and the
     * log when it is true, and skips sending when the source is silent.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { // sendSuccess
        Component text = message.get();
        messages.add(text);
        if (source.m_6999_()) source.m_213846_(text);
    }

    public void m_81352_(Component message) { // sendFailure
        messages.add(message);
        // The failure text is passed on unstyled in this stub, whereas Minecraft colours a copy of
        // it red before sending.
        if (source.m_7028_()) source.m_213846_(message);
    }

    public MinecraftServer m_81377_() { return server; } // getServer

    public ServerLevel m_81372_() { return level; } // getLevel

    public Vec3 m_81371_() { return position; } // getPosition

    public Entity m_81373_() { return entity; } // getEntity

    public String m_81368_() { return textName; } // getTextName

    public ServerPlayer m_230896_() { // getPlayer, null when not run by a player
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException { // getPlayerOrException
        if (entity instanceof ServerPlayer player) return player;
        throw new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here")).create();
    }
}
