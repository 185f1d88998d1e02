/*
 * Rebuilds the floating labels above the lobby podium from the leaderboard. refresh ranks the
 * profiles by wins and removes every tagged text display near the origin. It then spawns a name
 * label and a stats label for each podium place, or a single prompt when nobody is ranked. Each
 * label goes through spawnText, which tags it so clear can find it later, and then through dress,
 * which applies the text and display settings. The first dressed tag is logged once, and its
 * billboard value is test-parsed so that an unreadable setting shows up in the log.
 */
package dev.sollevan.lobby;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;

import dev.sollevan.SolleVanMod;
import dev.sollevan.stats.LeaderboardSavedData;
import dev.sollevan.stats.LeaderboardService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/** Spawns and clears the tagged text displays above the lobby podium. */
public final class LobbyPodiumBoard {
  public static final String TAG = "sollevan_podium";
  /**
   * At the standard 20 ticks per second, 600 ticks is 30 seconds.
   */
  public static final int REFRESH_TICKS = 600;

  /**
   * This is set on the first dress call, so the tag dump and billboard check run only once while
   * the class stays loaded.
   */
  private static boolean reported;
  private static final String BILLBOARD = "vertical";
  private static final float VIEW_RANGE = 24.0F;

  private LobbyPodiumBoard() {}

  public static void refresh(ServerLevel lobby) {
    LeaderboardService leaderboard = SolleVanMod.leaderboard();
    // Without a lobby level or a leaderboard service there is nothing to draw, so the old labels
    // are left untouched.
    if (lobby == null || leaderboard == null) return;
    try {
    List<LeaderboardSavedData.Profile> ranked = leaderboard.data().ranked("wins");
    // Clearing happens after the ranking lookup, so if the lookup throws, the previous labels stay
    // in place.
    clear(lobby);
    // No more places are requested than there are ranked profiles, which the ranked.get(index)
    // call below relies on.
    List<LobbyPodium.Place> places = LobbyPodium.layout(Math.min(LobbyPodium.PLACES, ranked.size()));
    for (int index = 0; index < places.size(); index++) {
      LobbyPodium.Place place = places.get(index);
      LeaderboardSavedData.Profile profile = ranked.get(index);
      // The name label sits above the stats label at the same centre and yaw, and only rank 1 is
      // gold.
      spawnText(lobby, place.centreX(), place.nameY(), place.centreZ(), place.yaw(),
          Component.m_237113_("#" + place.rank() + " " + profile.name())
              .m_130940_(place.rank() == 1 ? ChatFormatting.GOLD : ChatFormatting.WHITE));
      spawnText(lobby, place.centreX(), place.statsY(), place.centreZ(), place.yaw(),
          Component.m_237113_(LobbyPodium.record(profile.wins(), profile.kills(),
                  profile.deaths(), profile.rounds()))
              .m_130940_(ChatFormatting.GRAY));
    }
    // Places are empty only when no profile is ranked, so a prompt stands in for the board.
    if (places.isEmpty()) {
      spawnText(lobby, 0.5D, LobbyPodium.FLOOR_Y + 3.5D, LobbyPodium.PODIUM_Z + 0.5D, 0.0F,
          Component.m_237113_("Play a round to take the podium").m_130940_(ChatFormatting.GRAY));
    }
    } catch (RuntimeException error) {
      // Failures are logged rather than rethrown, so a bad profile cannot break the caller's tick.
      LogUtils.getLogger().error("Could not refresh the lobby podium", error);
    }
  }

  public static void clear(ServerLevel lobby) {
    // The box spans x and z from -60 to 60 and runs from 4 below the floor to 20 above it, so a
    // tagged display outside it is never removed.
    AABB area = new AABB(-60, LobbyPodium.FLOOR_Y - 4, -60, 60, LobbyPodium.FLOOR_Y + 20, 60);
    for (Entity entity : lobby.m_142425_(EntityType.f_268607_, area,
        candidate -> candidate.m_19880_().contains(TAG))) {
      entity.m_146870_();
    }
  }

  private static void spawnText(ServerLevel lobby, double x, double y, double z, float yaw, Component text) {
    Entity display = EntityType.f_268607_.m_20615_(lobby);
    // If the entity factory returns null, the label is skipped without an error.
    if (display == null) return;
    display.m_7678_(x, y, z, yaw, 0.0F);
    // The tag is added before spawning, because clear selects displays by this tag alone.
    display.m_20049_(TAG);
    dress(display, text);
    lobby.m_7967_(display);
  }

  /** Writes the text and display settings into the entity's saved data and loads them back. */
  public static void dress(Entity display, Component text) {
    CompoundTag tag = display.m_20240_(new CompoundTag());
    tag.m_128359_("text", Component.Serializer.m_130703_(text));
    tag.m_128359_("billboard", BILLBOARD);
    tag.m_128405_("background", 0x00000000);
    tag.m_128379_("shadow", true);
    tag.m_128350_("view_range", VIEW_RANGE);
    // The check runs on the finished tag before it is loaded, so it sees exactly what the entity
    // will read.
    reportUnreadableFields(tag);
    display.m_20258_(tag);
  }

  private static void reportUnreadableFields(CompoundTag tag) {
    if (reported) return;
    reported = true;
    LogUtils.getLogger().info("Lobby podium display tag: {}", tag);
    Tag billboard = tag.m_128423_("billboard");
    if (billboard == null) return;
    // Decoding the billboard value with the constraint codec over NBT reveals whether the entity
    // could read it.
    DataResult<Display.BillboardConstraints> result =
        Display.BillboardConstraints.f_268505_.parse(NbtOps.f_128958_, billboard);
    result.error().ifPresent(error -> LogUtils.getLogger().warn(
        "Lobby podium: billboard {} (nbt type {}) is not readable: {}",
        billboard, billboard.m_7060_(), error.message()));
  }
}
