/*
 * Builds a /chaos command tree whose menu subcommands open a named menu for the calling player
 * through MenuActions, and whose next subcommands cast a post-round vote through the round
 * manager. Each handler returns 1 on success and 0 otherwise.
 */
package dev.sollevan.menu;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.sollevan.SolleVanMod;
import dev.sollevan.round.PostRoundLoop;
import dev.sollevan.round.RoundManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /chaos ...} commands that open the same menus as the clicks do. */
public final class MenuCommands {

	private MenuCommands() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		LiteralArgumentBuilder<CommandSourceStack> next = Commands.m_82127_("next");
		// One next subcommand is made per Choice constant, named by its id, so a new constant gets
		// its own vote command without edits here.
		for (PostRoundLoop.Choice choice : PostRoundLoop.Choice.values()) {
			next.then(Commands.m_82127_(choice.id()).executes(ctx ->
					vote(ctx.getSource(), choice)));
		}

		dispatcher.register(Commands.m_82127_("chaos")
				.then(Commands.m_82127_("crystals").executes(ctx -> open(ctx.getSource(), "crystals")))
				.then(Commands.m_82127_("crates").executes(ctx -> open(ctx.getSource(), "crates")))
				.then(Commands.m_82127_("perks").executes(ctx -> open(ctx.getSource(), "perks")))
				.then(Commands.m_82127_("playlists").executes(ctx -> open(ctx.getSource(), "playlists")))
				.then(next));
	}

	/** Casts a post-round vote by command. */
	private static int vote(CommandSourceStack source, PostRoundLoop.Choice choice) {
		ServerPlayer player = source.m_230896_();
		RoundManager rounds = SolleVanMod.rounds();
		// A non-player source or missing round manager returns 0 with no message, unlike a refused
		// vote below.
		if (player == null || rounds == null) return 0;
		if (!rounds.votePostRound(player, choice)) {
			source.m_81352_(Component.m_237113_("There is no vote running, or you were not in that round."));
			return 0;
		}
		return 1;
	}

	private static int open(CommandSourceStack source, String menu) {
		ServerPlayer player = source.m_230896_();
		if (player == null) {
			source.m_81352_(Component.m_237113_("Only a player can open that."));
			return 0;
		}
		// Menus opened by command always pass an empty third argument.
		MenuActions.openNamed(player, menu, "");
		return 1;
	}
}
