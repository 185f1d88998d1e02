/*
 * Captures a player's state into one tag before a round, wipes the player for the round, and later
 * puts everything back from that tag. load accepts a stored tag only as version 1 or 2 with the
 * required keys, and version 2 also needs a valid OptionalState block. capture always writes
 * version 2 with a fresh random token. restore teleports the player back, refills inventory,
 * effects, abilities, food, experience, health and spawn, then stamps the token into
 * PlayerPersisted so restoredMarker can tell this snapshot was already applied. sync sends
 * experience and health packets after both the round wipe and the restore.
 */
package dev.sollevan.round;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VanillaPlayerSnapshot {
	/**
	 * Key under PlayerPersisted that holds the token of the last snapshot restore wrote.
	 */
	private static final String RESTORE_MARKER = "SolleVanRestoredSession";

	private final CompoundTag data;

	private VanillaPlayerSnapshot(CompoundTag data) {
		this.data = data.m_6426_();
	}

	public static VanillaPlayerSnapshot load(CompoundTag data) {
		int version = data.m_128451_("Version");

		// tag type ids: 9 = list, 10 = compound, 3 = int, 8 = string
		if ((version != 1 && version != 2)
				|| !data.m_128403_("Token")
				|| !data.m_128425_("Inventory", 9)
				|| !data.m_128425_("EnderItems", 9)
				|| !data.m_128425_("Effects", 9)
				|| !data.m_128425_("abilities", 10)
				|| !data.m_128425_("XpLevel", 3)
				|| !data.m_128425_("Dimension", 8)) {
			throw new IllegalArgumentException("Incomplete player recovery snapshot.");
		}

		// Only version 2 tags must carry OptionalState; restore checks for that key each time, so
		// version 1 tags still restore without it.
		if (version == 2) {
			if (!data.m_128425_("OptionalState", 10)) {
				throw new IllegalArgumentException("Missing optional-player recovery state.");
			}

			OptionalPlayerState.validate(data.m_128469_("OptionalState"));
		}

		return new VanillaPlayerSnapshot(data);
	}

	public CompoundTag save() {
		return data.m_6426_();
	}

	public UUID token() {
		return data.m_128342_("Token");
	}

	public static VanillaPlayerSnapshot capture(ServerPlayer player) {
		// Capture is refused unless the player passes both checks, and the message asks them to
		// respawn and reconnect.
		if (!player.m_6084_() || player.m_9232_()) {
			throw new IllegalStateException("Respawn and reconnect before starting a round.");
		}

		// These run before any field is read, so the tag records the player as it is after they
		// act.
		OptionalPlayerState.prepareCapture(player);
		OriginalMenuSettlement.closeForSnapshot(player);

		CompoundTag data = new CompoundTag();
		data.m_128405_("Version", 2);
		// A new random token per capture identifies this snapshot; restore later writes it into
		// the persistent data.
		data.m_128362_("Token", UUID.randomUUID());
		data.m_128365_("Inventory", player.m_150109_().m_36026_(new ListTag()));
		data.m_128365_("EnderItems", player.m_36327_().m_7927_());
		data.m_128405_("SelectedSlot", player.m_150109_().f_35977_);

		ListTag effects = new ListTag();
		player.m_21220_().forEach(effect -> effects.add(effect.m_19555_(new CompoundTag())));
		data.m_128365_("Effects", effects);

		data.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
		data.m_128347_("X", player.m_20185_());
		data.m_128347_("Y", player.m_20186_());
		data.m_128347_("Z", player.m_20189_());
		data.m_128350_("Yaw", player.m_146908_());
		data.m_128350_("Pitch", player.m_146909_());
		data.m_128350_("Health", player.m_21223_());
		data.m_128350_("Absorption", player.m_6103_());
		data.m_128405_("Air", player.m_20146_());
		data.m_128405_("Fire", player.m_20094_());
		data.m_128405_("XpLevel", player.f_36078_);
		data.m_128405_("XpTotal", player.f_36079_);
		data.m_128350_("XpProgress", player.f_36080_);
		data.m_128405_("GameMode", player.f_8941_.m_9290_().m_46392_());

		// Abilities and food write into data itself, so their keys sit beside the ones above in
		// the same tag.
		player.m_150110_().m_35945_(data);
		player.m_36324_().m_38719_(data);

		data.m_128359_("SpawnDimension", player.m_8963_().m_135782_().toString());

		// SpawnPosition is written only when there is one; restore passes null back when the key
		// is absent.
		if (player.m_8961_() != null) {
			data.m_128356_("SpawnPosition", player.m_8961_().m_121878_());
		}

		data.m_128350_("SpawnAngle", player.m_8962_());
		data.m_128379_("SpawnForced", player.m_8964_());
		data.m_128365_("OptionalState", OptionalPlayerState.capture(player));
		return new VanillaPlayerSnapshot(data);
	}

	/**
	 * Wipes a player for the round. Inventory and ender chest are cleared both before and after
	 * OptionalPlayerState.clear, so anything that step leaves in them is removed as well.
	 */
	public static void cleanForRound(ServerPlayer player) {
		BattleHealth.clear(player);
		RoundDeathSnapshot.closeDiscardingReturns(player);
		player.m_150109_().m_6211_();
		player.m_36327_().m_6211_();
		OptionalPlayerState.clear(player);
		player.m_150109_().m_6211_();
		player.m_36327_().m_6211_();
		player.m_21219_();
		player.m_143403_(GameType.SURVIVAL);

		Abilities abilities = player.m_150110_();
		abilities.f_35934_ = false;
		abilities.f_35935_ = false;
		abilities.f_35936_ = false;
		abilities.f_35937_ = false;
		abilities.f_35938_ = true;
		abilities.m_35948_(0.1F);
		abilities.m_35943_(0.05F);

		// Health becomes 20, or the maximum health if that is lower.
		player.m_21153_(Math.min(20.0F, player.m_21233_()));
		player.m_7911_(0.0F);
		player.f_36078_ = 0;
		player.f_36079_ = 0;
		player.f_36080_ = 0.0F;
		player.m_36324_().m_38705_(20);
		player.m_36324_().m_38717_(5.0F);
		player.m_36324_().m_150378_(0.0F);
		player.m_20095_();
		player.m_20301_(player.m_6062_());
		player.f_19789_ = 0.0F;
		player.m_20256_(Vec3.f_82478_);

		player.m_9158_(Level.f_46428_, player.f_8924_.m_129783_().m_220360_(), 0.0F, true, false);
		sync(player);
	}

	/**
	 * Falls back to the level from m_129783_ when the stored dimension no longer exists or belongs
	 * to a round, so a player captured inside a round world is not sent back into it.
	 */
	public ServerLevel returnLevel(ServerPlayer player) {
		ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(data.m_128461_("Dimension")));
		ServerLevel world = player.f_8924_.m_129880_(key);
		return world == null || RoundManager.isRoundDimension(key) ? player.f_8924_.m_129783_() : world;
	}

	public void restore(ServerPlayer player) {
		BattleHealth.clear(player);

		if (data.m_128441_("OptionalState")) {
			// The optional-state check runs before anything is wiped.
			OptionalPlayerState.requireAvailable(data.m_128469_("OptionalState"));
			OptionalPlayerState.prepareRestore(player);
		}

		RoundDeathSnapshot.closeDiscardingReturns(player);
		player.m_8127_();
		player.m_9213_(player);
		player.m_150109_().m_6211_();
		player.m_36327_().m_6211_();

		if (data.m_128441_("OptionalState")) {
			OptionalPlayerState.clear(player);
		}

		player.m_150109_().m_6211_();
		player.m_36327_().m_6211_();

		ServerLevel world = returnLevel(player);
		// False when returnLevel fell back; the player then stands at the centre of that level's
		// spawn block, so a spawn at (10, 64, -3) gives 10.5, 64, -2.5.
		boolean originalWorld = world.m_46472_().m_135782_().toString().equals(data.m_128461_("Dimension"));
		BlockPos fallback = world.m_220360_();
		double x = originalWorld ? data.m_128459_("X") : fallback.m_123341_() + 0.5;
		double y = originalWorld ? data.m_128459_("Y") : fallback.m_123342_();
		double z = originalWorld ? data.m_128459_("Z") : fallback.m_123343_() + 0.5;
		player.m_8999_(world, x, y, z, data.m_128457_("Yaw"), data.m_128457_("Pitch"));

		// Throwing here stops before items and the marker are written, so the snapshot can be
		// applied again later.
		if (player.m_284548_() != world) {
			throw new IllegalStateException("Another mod blocked the return teleport; recovery remains pending.");
		}

		player.m_150109_().m_36035_(data.m_128437_("Inventory", 10));
		// Clamped to hotbar slots 0 to 8: a stored 12 becomes 8 and -1 becomes 0.
		player.m_150109_().f_35977_ = Math.max(0, Math.min(8, data.m_128451_("SelectedSlot")));
		player.m_36327_().m_6211_();
		player.m_36327_().m_7797_(data.m_128437_("EnderItems", 10));

		// Optional state comes back after the inventory and before effects are cleared and
		// reapplied.
		if (data.m_128441_("OptionalState")) {
			OptionalPlayerState.restore(player, data.m_128469_("OptionalState"));
		}

		player.m_21219_();

		for (Tag tag : data.m_128437_("Effects", 10)) {
			MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) tag);

			// Effect tags that m_19560_ turns into null are skipped.
			if (effect != null) {
				player.m_7292_(effect);
			}
		}

		player.m_143403_(GameType.m_46393_(data.m_128451_("GameMode")));
		player.m_150110_().m_35950_(data);
		player.m_36324_().m_38715_(data);
		player.f_36078_ = data.m_128451_("XpLevel");
		player.f_36079_ = data.m_128451_("XpTotal");
		player.f_36080_ = data.m_128457_("XpProgress");
		// Kept between 1 and the maximum, so a stored 0 returns as 1 and a stored 30 with a
		// maximum of 20 returns as 20.
		player.m_21153_(Math.max(1.0F, Math.min(player.m_21233_(), data.m_128457_("Health"))));
		player.m_7911_(data.m_128457_("Absorption"));
		player.m_20301_(data.m_128451_("Air"));
		player.m_7311_(data.m_128451_("Fire"));
		player.f_19789_ = 0.0F;
		player.m_20256_(Vec3.f_82478_);

		ResourceKey<Level> spawnDimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(data.m_128461_("SpawnDimension")));
		BlockPos spawnPosition = data.m_128441_("SpawnPosition") ? BlockPos.m_122022_(data.m_128454_("SpawnPosition")) : null;
		// Replaces the round respawn point set in cleanForRound with the captured one.
		player.m_9158_(spawnDimension, spawnPosition, data.m_128457_("SpawnAngle"), data.m_128471_("SpawnForced"), false);
		if (data.m_128441_("OptionalState")) {
			OptionalPlayerState.restoreAfterEffects(player, data.m_128469_("OptionalState"));
		}
		// The marker is written last, so a matching token means every step above completed.
		CompoundTag persistent = player.getPersistentData().m_128469_("PlayerPersisted");
		persistent.m_128362_(RESTORE_MARKER, token());
		player.getPersistentData().m_128365_("PlayerPersisted", persistent);
		sync(player);
	}

	public boolean restoredMarker(CompoundTag persistentData) {
		CompoundTag persistent = persistentData.m_128469_("PlayerPersisted");
		// True only when the marker exists and equals this snapshot's token; a marker from another
		// snapshot gives false.
		return persistent.m_128403_(RESTORE_MARKER) && token().equals(persistent.m_128342_(RESTORE_MARKER));
	}

	/**
	 * Sends experience and health directly after marking the inventory and both menus, so the
	 * client sees values changed outside normal play.
	 */
	private static void sync(ServerPlayer player) {
		player.m_150109_().m_6596_();
		player.f_36095_.m_38946_();
		player.f_36096_.m_38946_();
		player.m_6885_();
		player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(player.f_36080_, player.f_36079_, player.f_36078_));
		player.f_8906_.m_9829_(new ClientboundSetHealthPacket(player.m_21223_(), player.m_36324_().m_38702_(), player.m_36324_().m_38722_()));
	}
}
