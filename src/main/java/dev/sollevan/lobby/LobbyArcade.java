/*
 * Builds and runs the lobby's arcade building. cell maps any block coordinate inside a fixed box
 * to the block state it should hold, and returns null outside the box or on walkway floor. The
 * three Station records supply both the counter blocks for cell and the menu names for clicks. A
 * right-click on a station position in the lobby is intercepted, checked by canOpen and passed by
 * menu name to MenuActions.openNamed. Every 100 server ticks updateLabels rewrites one floating
 * text display per station plus a welcome sign, finding existing ones by entity tag so repeated
 * calls reuse them instead of adding more.
 */
package dev.sollevan.lobby;

import dev.sollevan.SolleVanMod;
import dev.sollevan.menu.MenuActions;
import dev.sollevan.round.RoundManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The arcade building in the lobby plaza, its counters and their floating labels.
 */
@Mod.EventBusSubscriber(modid = "sollevan")
public final class LobbyArcade {
	/**
	 * Inclusive bounds of the footprint; cell returns null outside x -35..-15, z 5..17 and y
	 * 98..107.
	 */
	public static final int MIN_X = -35;
	public static final int MAX_X = -15;
	public static final int MIN_Z = 5;
	public static final int MAX_Z = 17;
	/**
	 * Every label gets this tag, plus a second tag made of this prefix, an underscore and the
	 * label's id, e.g. sollevan_arcade_label_slots.
	 */
	public static final String LABEL_TAG = "sollevan_arcade_label";

	/** A counter block and the menu it opens. */
	public record Station(String menu, String title, String subtitle, BlockPos position, Block block, ChatFormatting color) {
	}

	/**
	 * All stations share y 99 and z 12 and sit six blocks apart in x (-31, -25, -19); the fittings
	 * in cell and the label positions assume that single row.
	 */
	private static final List<Station> STATIONS = List.of(
			new Station("slots", "CRYSTAL SLOTS", "Choose a stake • Crystals only", new BlockPos(-31, 99, 12),
					Blocks.f_50074_, ChatFormatting.GOLD),
			new Station("bets", "PREDICTIONS", "Back a player before the round", new BlockPos(-25, 99, 12),
					Blocks.f_50268_, ChatFormatting.AQUA),
			new Station("crates", "PRIZE VAULT", "Browse crates and their rewards", new BlockPos(-19, 99, 12),
					Blocks.f_152490_, ChatFormatting.LIGHT_PURPLE));

	private LobbyArcade() {
	}

	public static List<Station> stations() {
		return STATIONS;
	}

	/**
	 * Linear scan by exact position; returns null for any non-station position, which cell and
	 * click both use to tell counters apart.
	 */
	public static Station station(BlockPos position) {
		for (Station station : STATIONS) {
			if (station.position().equals(position)) {
				return station;
			}
		}
		return null;
	}

	/**
	 * The checks run in a fixed order, so earlier ones win: bounds, walkway, floor, station,
	 * corner pillars, roof edge, ceiling, back wall, side walls, counter fittings, then the
	 * default state. For example, (-16, 100, 16) gives |16 - 16| = 0 and lands in the walkway.
	 */
	public static BlockState cell(int x, int y, int z) {
		if (x < MIN_X || x > MAX_X || z < MIN_Z || z > MAX_Z || y < 98 || y > 107) return null;
		// Leave the plaza's diagonal walkway open through the building.
		if (Math.abs(Math.abs(x) - Math.abs(z)) <= 1 && y <= 105) {
			// Walkway floor returns null so the existing ground is kept, and cells above it up to
			// y 105 get the same state as the final fallback.
			return y == 98 ? null : Blocks.f_50016_.m_49966_();
		}
		// edge marks the outer ring of the footprint, which the floor, roof and ceiling rules
		// share.
		boolean edge = x == MIN_X || x == MAX_X || z == MIN_Z || z == MAX_Z;
		if (y == 98) {
			// Inside the ring, a second block marks diagonal stripes wherever (x + z) floorMod 4
			// is 0, e.g. (-32, 12) gives -20, which is 0.
			return (edge ? Blocks.f_50734_
					: (Math.floorMod(x + z, 4) == 0 ? Blocks.f_50714_ : Blocks.f_50472_)).m_49966_();
		}
		Station station = station(new BlockPos(x, y, z));
		if (station != null) return station.block().m_49966_();
		// Corner columns use one block at y 99 and y 105 as caps and another for the shaft between
		// them.
		boolean pillar = (x == MIN_X || x == MAX_X) && (z == MIN_Z || z == MAX_Z);
		if (pillar && y <= 105) return (y == 99 || y == 105 ? Blocks.f_50737_ : Blocks.f_50283_).m_49966_();
		if (y == 107 && edge) return Blocks.f_50650_.m_49966_();
		// Ceiling at y 106: the ring, a central panel over x -29..-21 and z 7..15, and the general
		// fill block elsewhere.
		if (y == 106) return (edge ? Blocks.f_50734_
				: (x >= -29 && x <= -21 && z >= 7 && z <= 15) ? Blocks.f_50209_ : Blocks.f_50472_).m_49966_();
		// Back wall with one row of glass.
		if (z == MAX_Z && y <= 103) {
			return (y == 101 ? Blocks.f_50656_ : Blocks.f_50734_).m_49966_();
		}
		// Side walls run up to y 102; the back wall check above already took the z == MAX_Z
		// corners.
		if ((x == MIN_X || x == MAX_X) && y <= 102) return Blocks.f_152498_.m_49966_();
		// Counter fittings around each station.
		for (Station booth : STATIONS) {
			// distance is measured only in x; each rule below also fixes z and y, so the same
			// fittings repeat at every booth.
			int distance = Math.abs(x - booth.position().m_123341_());
			if (z == 12 && y == 99 && distance == 1) return Blocks.f_50708_.m_49966_();
			// A three-wide column behind each counter at z 14, y 99..103, with the station's own
			// block set in its centre at y 101.
			if (z == 14 && distance <= 1 && y >= 99 && y <= 103) {
				return (y == 101 && distance == 0 ? booth.block() : Blocks.f_50737_).m_49966_();
			}
			if (z == 12 && x == booth.position().m_123341_() && y == 105) return Blocks.f_50386_.m_49966_();
		}
		// Anything not matched inside the box, including non-edge roof cells at y 107, gets this
		// default state.
		return Blocks.f_50016_.m_49966_();
	}

	/** Whether the player may use the station now: alive, in the lobby between rounds and in clear reach of it. */
	public static boolean canOpen(ServerPlayer player, Station station) {
		RoundManager rounds = SolleVanMod.rounds();
		// Fails fast on a null station, a fake player, the two player state checks, a non-lobby
		// level, a missing, busy or recovering round manager, games not ready, or a player object
		// that the server's UUID lookup no longer returns.
		if (station == null || player instanceof FakePlayer || !player.m_6084_() || player.m_5833_()
				|| !ChaosLobby.isLobby(player.m_9236_()) || rounds == null || rounds.hasActiveRound()
				|| rounds.hasRecovery(player) || !ChaosLobby.gamesReady(player.m_20194_())
				|| player.m_20194_().m_6846_().m_11259_(player.m_20148_()) != player) {
			return false;
		}
		ServerLevel level = player.m_284548_();
		BlockPos pos = station.position();
		// The chunk lookup at x >> 4, z >> 4 (e.g. -31 >> 4 is -2) must find a chunk, and the
		// block there must still be the station's block, so a replaced counter stops opening.
		if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null
				|| !level.m_8055_(pos).m_60713_(station.block())) return false;
		// 20.25 is 4.5 squared, so the eye must be within 4.5 blocks of the counter's centre.
		if (player.m_146892_().m_82557_(Vec3.m_82512_(pos)) > 20.25) return false;
		// A collider ray from the eye to the counter's centre must hit that exact block, so a wall
		// or another block in between refuses the open.
		BlockHitResult hit = level.m_45547_(new ClipContext(player.m_146892_(), Vec3.m_82512_(pos),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(pos);
	}

	/**
	 * Runs at highest priority and cancels every lobby click on a station position with a SUCCESS
	 * result, whatever the hand or side, so the normal block use never happens there.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void click(PlayerInteractEvent.RightClickBlock event) {
		Station station = station(event.getPos());
		if (station == null || !ChaosLobby.isLobby(event.getLevel())) return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		// Only the main-hand event of a server player goes further; the off-hand event for the
		// same click is cancelled but opens nothing, so one click opens at most one menu.
		if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) return;
		if (canOpen(player, station)) {
			MenuActions.openNamed(player, station.menu(), "");
		} else {
			player.m_5661_(Component.m_237113_("Visit the arcade between rounds and stand close to a counter.")
					.m_130940_(ChatFormatting.GRAY), true);
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		// END phase only, on server tick counts divisible by 100; at 20 ticks a second that is
		// every five seconds.
		if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 100 == 0) {
			updateLabels(event.getServer());
		}
	}

	public static void updateLabels(MinecraftServer server) {
		ServerLevel level = server.m_129880_(ChaosLobby.DIMENSION);
		if (level == null || level.m_6907_().isEmpty() || !ChaosLobby.gamesReady(server)) return;
		for (Station station : STATIONS) {
			// Each label sits half a block into its station's column, at y 102.25 and z 11.8, just
			// in front of the counter row at z 12.
			label(level, station.menu(), station.position().m_123341_() + 0.5, 102.25, 11.8,
					Component.m_237113_(station.title() + "\n").m_130944_(station.color(), ChatFormatting.BOLD)
							.m_7220_(Component.m_237113_(station.subtitle() + "\n").m_130940_(ChatFormatting.WHITE))
							.m_7220_(Component.m_237113_("RIGHT-CLICK TO BROWSE").m_130940_(ChatFormatting.GRAY)));
		}
		label(level, "welcome", -24.5, 103.65, 5.4, Component.m_237113_("CRYSTAL ARCADE\n")
				.m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD).m_7220_(Component.m_237113_("Play • Predict • Discover").m_130940_(ChatFormatting.WHITE)));
	}

	private static void label(ServerLevel level, String id, double x, double y, double z, Component text) {
		// x and z are floored before the shift, so -24.5 becomes -25 and -25 >> 4 gives chunk -2.
		if (level.m_7726_().m_7131_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4) == null) return;
		String tag = LABEL_TAG + "_" + id;
		// The matches are copied into an ArrayList so extra entries can be removed from it while
		// they are discarded.
		ArrayList<? extends Display.TextDisplay> labels =
                new ArrayList<>(level.m_143280_(EntityTypeTest.m_156916_(Display.TextDisplay.class),
						entity -> entity.m_19880_().contains(tag)));
		// Keep a single label per id and discard any duplicates.
		while (labels.size() > 1) labels.remove(labels.size() - 1).m_146870_();
		// The first match is reused; a new entity is created only when none exists, and creation
		// returning null ends the call.
		Display.TextDisplay label = labels.isEmpty() ? EntityType.f_268607_.m_20615_(level) : labels.get(0);
		if (label == null) return;
		// The entity's state is written to a tag, the display keys are overwritten and the tag is
		// loaded back, so a reused label picks up fresh text on each refresh.
		CompoundTag data = label.m_20240_(new CompoundTag());
		data.m_128359_("text", Component.Serializer.m_130703_(text));
		data.m_128359_("billboard", "center");
		data.m_128405_("line_width", 220);
		data.m_128405_("background", 0xB010182A);
		data.m_128379_("shadow", true);
		label.m_20258_(data);
		label.m_7678_(x, y, z, 180f, 0f);
		// Only a freshly created label needs both tags and spawning; a reused one already has them
		// and is in the level.
		if (labels.isEmpty()) {
			label.m_20049_(LABEL_TAG);
			label.m_20049_(tag);
			level.m_7967_(label);
		}
	}
}
