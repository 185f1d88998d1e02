/*
 * Places lucky blocks in Chaos rounds and resolves them when broken. The server tick handler
 * sweeps a 7x7 chunk window around each eligible participant and fills SCATTERED with the chunks
 * it has handled, keyed per level. lastPhaseKey ties that record to the current loot phase: a new
 * phase key clears it, and so does server shutdown. open is the other entry point; it rolls one of
 * twelve outcomes and reports it with a title and subtitle.
 */
package dev.sollevan.lucky;

import dev.sollevan.SolleVanMod;
import dev.sollevan.loot.LootService;
import dev.sollevan.round.RoundManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sollevan")
public final class LuckyBlockService {
	/**
	 * Weak keys let an unloaded level's visited set be dropped; values are chunk positions packed
	 * as longs.
	 */
	private static final Map<ServerLevel, Set<Long>> SCATTERED = new WeakHashMap<>();
	private static String lastPhaseKey = "";

	private LuckyBlockService() {
	}

	/**
	 * Every 10 ticks during Chaos looting, tries up to four lucky blocks in
	 * each not yet visited loaded round chunk near a participant. Each chunk
	 * is visited once per loot phase.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 10 != 0) {
			return;
		}
		RoundManager manager = SolleVanMod.rounds();
		if (manager == null || !manager.phaseName().equals("looting") || !manager.activeMode().equals("chaos")) {
			return;
		}

		// A change of loot phase forgets every level's visited chunks, so a new phase scatters
		// again.
		String key = String.valueOf(manager.lootPhaseKey());
		if (!key.equals(lastPhaseKey)) {
			SCATTERED.clear();
			lastPhaseKey = key;
		}

		// Shared by all players, so one sweep handles at most six chunks in total and later
		// players may get none.
		int budget = 6; // chunks scattered per sweep
		for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
			if (!manager.isParticipant(player) || manager.isRespawning(player) || !player.m_6084_() || player.m_5833_()) {
				continue;
			}
			ServerLevel level = player.m_284548_();
			Set<Long> visited = SCATTERED.computeIfAbsent(level, ignored -> new HashSet<>());
			// The shift turns block coordinates into chunk coordinates and rounds down for
			// negatives, e.g. x = -1 gives chunk -1 and x = 35 gives chunk 2.
			int cx = player.m_20183_().m_123341_() >> 4;
			int cz = player.m_20183_().m_123343_() >> 4;
			for (int dx = -3; dx <= 3 && budget > 0; dx++) {
				for (int dz = -3; dz <= 3 && budget > 0; dz++) {
					int x = cx + dx;
					int z = cz + dz;
					long pos = ChunkPos.m_45589_(x, z);
					// Unloaded chunks are left unmarked, so they can still be handled on a later
					// sweep.
					if (visited.contains(pos) || level.m_7726_().m_7131_(x, z) == null) {
						continue;
					}
					// Only the chunk centre at height 100 is tested here; each block position is
					// checked again below.
					if (!manager.isRoundLocation(level, new BlockPos(x * 16 + 8, 100, z * 16 + 8))) {
						continue; // chunk outside the round area
					}
					// Marked before placing, so a chunk where all four attempts fail still counts
					// as done for this phase.
					visited.add(pos);
					budget--;
					// Seeded from the level, the packed chunk position and the phase key, so a
					// chunk gives the same candidates within one phase.
					Random random = new Random(level.m_7328_() ^ pos ^ key.hashCode());
					for (int n = 0; n < 4; n++) {
						// Offsets 2 to 13 keep candidates at least two blocks away from the chunk
						// edges.
						int bx = x * 16 + 2 + random.nextInt(12);
						int bz = z * 16 + 2 + random.nextInt(12);
						int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
						BlockPos at = new BlockPos(bx, y, bz);
						BlockState below = level.m_8055_(at.m_7495_());
						// Skips the candidate if it lies outside the round area or its block is
						// not free. It is also skipped over fluid, over a top face that is not
						// sturdy or over either excluded block, and when an entity stands in it or
						// a player is within four blocks.
						if (!manager.isRoundLocation(level, at)
								|| !level.m_46859_(at)
								|| !below.m_60819_().m_76178_()
								|| !below.m_60783_(level, at.m_7495_(), Direction.UP)
								|| below.m_60713_(Blocks.f_50450_)
								|| below.m_60713_(Blocks.f_50128_)
								|| !level.m_45933_(null, new AABB(at)).isEmpty()
								|| !level.m_45976_(ServerPlayer.class, new AABB(at).m_82400_(4.0)).isEmpty()) {
							continue;
						}
						// The same seeded Random chooses the block, so the palette choice is also
						// stable within the phase.
						level.m_7731_(at, LuckyPalette.pick(random).m_49966_(), 3);
					}
				}
			}
		}
	}

	/** Called when a round lucky block is broken: roll and apply an outcome. */
	public static void open(ServerPlayer player, BlockPos pos, int theme) {
		RoundManager manager = SolleVanMod.rounds();
		// The theme bounds check guards the THEMES[theme] lookup used for the subtitle.
		if (manager == null
				|| !manager.phaseName().equals("looting")
				|| !manager.activeMode().equals("chaos")
				|| !manager.isParticipant(player)
				|| manager.isRespawning(player)
				|| !player.m_6084_()
				|| player.m_5833_()
				|| !manager.isRoundLocation(player.m_284548_(), pos)
				|| theme < 0 || theme >= ChaosContent.THEMES.length) {
			return;
		}
		ServerLevel level = player.m_284548_();
		int roll = level.f_46441_.m_188503_(12);
		level.m_8767_(ParticleTypes.f_123815_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.7,
				pos.m_123343_() + 0.5, 18, 0.4, 0.4, 0.4, 0.07);

		String note;
		// Rolls 0 to 4 give loot, 5 of the 12 outcomes; rolls 5 to 10 are handled below, and any
		// other roll causes the explosion.
		if (roll < 5) {
			// Loot rolls: roll 0 gives a weapon, roll 4 gives three pieces starting with a weapon.
			int pieces = 1 + (roll == 4 ? 2 : 0); // jackpot
			for (int i = 0; i < pieces; i++) {
				reward(player, roll == 0 || (roll == 4 && i == 0));
			}
			// Roll 4 gives JACKPOT, roll 0 WEAPON CACHE, and rolls 1 to 3 a single non-weapon
			// LUCKY FIND.
			note = pieces == 3 ? "JACKPOT" : roll == 0 ? "WEAPON CACHE" : "LUCKY FIND";
		} else if (roll == 5) {
			give(player, new ItemStack(Items.f_42436_, 2));
			note = "GOLDEN BREAK";
		} else if (roll == 6) {
			give(player, new ItemStack(Items.f_42580_, 8));
			give(player, new ItemStack(Items.f_42584_, 2));
			note = "ESCAPE KIT";
		} else if (roll == 7) {
			player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 300, 1));
			note = "ZOOM!";
		} else if (roll == 8) {
			player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200));
			player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 200, 2));
			note = "BOING!";
		} else if (roll == 9) {
			player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
			note = "BAD LUCK • POISON";
		} else if (roll == 10) {
			for (int i = 0; i < 2; i++) {
				// Theme 2 ("frost") spawns a different mob type from the others.
				EntityType<?> type = theme == 2 ? EntityType.f_20481_ : EntityType.f_20501_;
				Mob mob = (Mob) type.m_20615_(level);
				if (mob != null) {
					// Places the two mobs side by side at x+2 and x+3, one block up and two blocks
					// along z.
					mob.m_7678_(pos.m_123341_() + i + 2, pos.m_123342_() + 1, pos.m_123343_() + 2, 0, 0);
					mob.m_20049_("sollevan_lucky");
					level.m_7967_(mob);
				}
			}
			note = "UNINVITED GUESTS";
		} else {
			// A null source with ExplosionInteraction.NONE breaks no blocks.
			level.m_254849_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
					1.5f, Level.ExplosionInteraction.NONE);
			note = "POP GOES THE LUCK";
		}

		// Fade-in, stay and fade-out times in ticks, sent before the text packets.
		player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 28, 12));
		player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
				Component.m_237113_(ChaosContent.THEMES[theme].toUpperCase(Locale.ROOT) + " LUCKY BLOCK")));
		player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(note)));
	}

	/**
	 * Does nothing when no loot service exists, so loot rolls then give nothing.
	 */
	private static void reward(ServerPlayer player, boolean weapon) {
		LootService loot = SolleVanMod.loot();
		if (loot == null) {
			return;
		}
		for (ItemStack stack : loot.withCompanions(weapon ? loot.rollLuckyWeapon() : loot.roll(false), false)) {
			give(player, stack);
		}
	}

	private static void give(ServerPlayer player, ItemStack stack) {
		// A stack the inventory cannot take is dropped instead.
		if (!player.m_150109_().m_36054_(stack)) {
			player.m_36176_(stack, false);
		}
	}

	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) {
		// Lets a later server start with no visited chunks and no stored phase key.
		SCATTERED.clear();
		lastPhaseKey = "";
	}
}
