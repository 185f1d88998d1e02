/*
 * Builds the command tree under "chaos", with settings, preset, drops, party and speedround
 * branches, plus a top-level "speedround". Every handler goes through execute, which fetches the
 * RoundManager from the supplier and, for changes, refuses when source.m_6761_(2) is false or a
 * round is active. It then runs the action and turns the caught exception types into an error
 * message with result 0, returning 1 on success. Changes are applied by passing a new HostSettings
 * to manager.updateHostSettings. That value comes from withValue, defaults, a stored preset or
 * PartyPresets.settings, and the reply reads the settings back afterward.
 */
package dev.sollevan.settings;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.sollevan.round.RoundManager;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/** Host commands for settings, presets, supply drops and party setups. */
public final class HostSettingsCommands {
    /**
     * Holds only static members and is never instantiated.
     */
    private HostSettingsCommands() {}

    /**
     * The supplier may return null, and every handler path checks for that through execute or
     * presetName. Each changing branch carries requires(source.m_6761_(2)) in the tree, and
     * execute checks it again because mutation is true.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, Supplier<RoundManager> managers) {
        // The bare form only reads, so it works during a round and for any source.
        LiteralArgumentBuilder<CommandSourceStack> settings = Commands.m_82127_("settings")
                .executes(context -> execute(context.getSource(), managers, false, manager ->
                        reply(context.getSource(), "Phase: " + manager.phaseName() + ". Saved settings for the next round: "
                                + manager.hostSettings().summary(), false)))
                .then(Commands.m_82127_("set").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(HostSettings.KEYS, builder))
                                .then(Commands.m_82129_("value", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                                                HostSettings.suggestions(StringArgumentType.getString(ctx, "key")), builder))
                                        .executes(context -> execute(context.getSource(), managers, true, manager -> {
                                            // The value suggestions depend on the key already
                                            // typed. Any IllegalArgumentException from withValue
                                            // is reported by execute before updateHostSettings
                                            // runs, so a bad value changes nothing.
                                            String key = StringArgumentType.getString(context, "key");
                                            manager.updateHostSettings(manager.hostSettings().withValue(key,
                                                    StringArgumentType.getString(context, "value")));
                                            reply(context.getSource(), "Saved for the next round: "
                                                    + manager.hostSettings().summary(), true);
                                        })))))
                .then(Commands.m_82127_("reload").requires(source -> source.m_6761_(2))
                        .executes(context -> execute(context.getSource(), managers, true, manager -> {
                            // Any IOException, IllegalArgumentException or IllegalStateException
                            // thrown here is reported by execute instead of escaping the command.
                            manager.reloadHostSettings();
                            reply(context.getSource(), "Host settings and presets reloaded. "
                                    + manager.hostSettings().summary(), true);
                        })))
                .then(Commands.m_82127_("reset").requires(source -> source.m_6761_(2))
                        .executes(context -> execute(context.getSource(), managers, true, manager -> {
                            // Replaces the saved settings with HostSettings.defaults(), and the
                            // store is not touched on this path.
                            manager.updateHostSettings(HostSettings.defaults());
                            reply(context.getSource(), "Default settings saved. Custom presets remain available.", true);
                        })));

        // The bare form and "list" share one handler. "show" only reads a preset's summary, so it
        // stays usable while a round runs.
        LiteralArgumentBuilder<CommandSourceStack> presets = Commands.m_82127_("preset")
                .executes(context -> list(context.getSource(), managers))
                .then(Commands.m_82127_("list").executes(context -> list(context.getSource(), managers)))
                .then(Commands.m_82127_("show")
                        .then(presetName(managers)
                                .executes(context -> execute(context.getSource(), managers, false, manager -> reply(
                                        context.getSource(), StringArgumentType.getString(context, "name") + ": "
                                                + manager.hostSettingsStore().preset(StringArgumentType.getString(context, "name")).summary(),
                                        false)))))
                .then(Commands.m_82127_("load").requires(source -> source.m_6761_(2))
                        .then(presetName(managers).executes(context -> execute(context.getSource(), managers, true, manager -> {
                            // The preset is fetched and applied in one step, and the reply reads
                            // the settings back after the update.
                            String name = StringArgumentType.getString(context, "name");
                            manager.updateHostSettings(manager.hostSettingsStore().preset(name));
                            reply(context.getSource(), "Preset '" + name + "' loaded and saved. "
                                    + manager.hostSettings().summary(), true);
                        }))))
                .then(Commands.m_82127_("save").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(context -> execute(context.getSource(), managers, true, manager -> {
                                    // Save and delete call requireHostSettingsEditable on the
                                    // manager before touching the store, in addition to execute's
                                    // checks, so a throw there stops the store call.
                                    String name = StringArgumentType.getString(context, "name");
                                    manager.requireHostSettingsEditable();
                                    manager.hostSettingsStore().savePreset(name);
                                    reply(context.getSource(), "Current settings saved as preset '" + name + "'.", true);
                                }))))
                .then(Commands.m_82127_("delete").requires(source -> source.m_6761_(2))
                        .then(presetName(managers).executes(context -> execute(context.getSource(), managers, true, manager -> {
                            String name = StringArgumentType.getString(context, "name");
                            manager.requireHostSettingsEditable();
                            manager.hostSettingsStore().deletePreset(name);
                            reply(context.getSource(), "Custom preset '" + name + "' deleted. Current settings are unchanged.", true);
                        }))));

        // The requires check sits on the "drops" literal itself, covering all three branches. The
        // 2..30 bound on the minutes argument equals the HostSettings range, so the parser rejects
        // those numbers before setDrop runs.
        LiteralArgumentBuilder<CommandSourceStack> drops = Commands.m_82127_("drops")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("on").executes(context -> setDrop(context.getSource(), managers, "drops", "on")))
                .then(Commands.m_82127_("off").executes(context -> setDrop(context.getSource(), managers, "drops", "off")))
                .then(Commands.m_82127_("interval").then(Commands.m_82129_("minutes", IntegerArgumentType.integer(2, 30))
                        .executes(context -> setDrop(context.getSource(), managers, "dropinterval",
                                Integer.toString(IntegerArgumentType.getInteger(context, "minutes"))))));

        // The suggestions come from PartyPresets.NAMES, but any word reaches
        // PartyPresets.settings, which decides whether it is valid.
        LiteralArgumentBuilder<CommandSourceStack> party = Commands.m_82127_("party")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("choice", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(PartyPresets.NAMES, builder))
                        .executes(context -> execute(context.getSource(), managers, true, manager -> {
                            manager.updateHostSettings(PartyPresets.settings(StringArgumentType.getString(context, "choice")));
                            reply(context.getSource(), "Party setup saved: " + manager.hostSettings().summary()
                                    + " Get everyone online, then /startround.", true);
                        })));

        // Both /chaos speedround and /speedround reach the same speedRound handler.
        dispatcher.register(Commands.m_82127_("chaos").then(settings).then(presets).then(drops).then(party)
                .then(Commands.m_82127_("speedround").requires(source -> source.m_6761_(2))
                        .executes(context -> speedRound(context.getSource(), managers, dispatcher))));
        dispatcher.register(Commands.m_82127_("speedround").requires(source -> source.m_6761_(2))
                .executes(context -> speedRound(context.getSource(), managers, dispatcher)));
    }

    /** Loads the "speedrun" preset and runs the normal start command. */
    private static int speedRound(CommandSourceStack source, Supplier<RoundManager> managers,
            CommandDispatcher<CommandSourceStack> dispatcher) throws CommandSyntaxException {
        // "startround" is dispatched as the same source only when applying the preset returned 1,
        // so a refused or failed load never starts a round. Its result is returned as is, and a
        // CommandSyntaxException from it propagates.
        int applied = execute(source, managers, true,
                manager -> manager.updateHostSettings(manager.hostSettingsStore().preset("speedrun")));
        return applied == 1 ? dispatcher.execute("startround", source) : 0;
    }

    /**
     * Suggestions are rebuilt from the store on each request, and an empty list is offered while
     * the manager is still null.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> presetName(Supplier<RoundManager> managers) {
        return Commands.m_82129_("name", StringArgumentType.word()).suggests((ctx, builder) -> {
            RoundManager manager = managers.get();
            return SharedSuggestionProvider.m_82970_(manager == null ? List.of()
                    : manager.hostSettingsStore().presets().keySet(), builder);
        });
    }

    /**
     * Names are joined in the iteration order of the store's preset map.
     */
    private static int list(CommandSourceStack source, Supplier<RoundManager> managers) {
        return execute(source, managers, false, manager -> reply(source,
                "Presets: " + String.join(", ", manager.hostSettingsStore().presets().keySet())
                        + ". Use /chaos preset show <name> or /chaos preset load <name>.", false));
    }

    /**
     * Goes through withValue, so the on/off and interval values are parsed and checked the same
     * way as /chaos settings set. The reply is built from the stored result.
     */
    private static int setDrop(CommandSourceStack source, Supplier<RoundManager> managers, String key, String value) {
        return execute(source, managers, true, manager -> {
            manager.updateHostSettings(manager.hostSettings().withValue(key, value));
            HostSettings settings = manager.hostSettings();
            reply(source, "Supply drops " + (settings.supplyDropsEnabled()
                    ? "on, every " + settings.supplyDropIntervalMinutes() + " minutes" : "off")
                    + ". Saved for the next round.", true);
        });
    }

    /**
     * The checks run in order: source.m_6761_(2) for changes, then the manager's presence, then
     * the active round for changes only. A read skips both change checks. Exceptions outside the
     * three caught types propagate to the caller, and a null exception message falls back to a
     * fixed text.
     */
    private static int execute(CommandSourceStack source, Supplier<RoundManager> managers, boolean mutation, Action action) {
        if (mutation && !source.m_6761_(2)) { source.m_81352_(message("Only the host can change settings.")); return 0; }
        RoundManager manager = managers.get();
        if (manager == null) { source.m_81352_(message("Crystal Chaos is still starting.")); return 0; }
        if (mutation && manager.hasActiveRound()) {
            source.m_81352_(message("A round is running. Stop it before changing settings or presets.")); return 0;
        }
        try { action.run(manager); return 1; }
        catch (IOException | IllegalArgumentException | IllegalStateException error) {
            source.m_81352_(message(error.getMessage() == null ? "Host settings could not be changed." : error.getMessage()));
            return 0;
        }
    }

    /**
     * broadcast is true for every changing command and false for each read-only reply.
     */
    private static void reply(CommandSourceStack source, String text, boolean broadcast) {
        source.m_288197_(() -> message(text), broadcast);
    }

    /**
     * Every reply and error carries the same bracketed prefix.
     */
    private static Component message(String text) { return Component.m_237113_("[Crystal Chaos] " + text); }

    /**
     * Declaring IOException lets store operations throw checked exceptions into execute's catch.
     */
    @FunctionalInterface private interface Action { void run(RoundManager manager) throws IOException; }
}
