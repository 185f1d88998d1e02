/*
 * Keeps each player's best score for each lobby minigame in the lobby level's saved data and
 * serves ranked top lists. submit replaces an entry only when the new value beats the old one in
 * the game's direction. It then bumps a revision counter and marks the data dirty so that it gets
 * written. Saving writes one list of player, name and value compounds per game, and load reads
 * them back.
 */
package dev.sollevan.lobby;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved best result per player for each lobby minigame. */
public final class LobbyRecords extends SavedData {
  public enum Game {
    /**
     * The boolean picks the winning direction: for crystal run a smaller value beats a larger one,
     * and for crystal smash the larger value wins.
     */
    CRYSTAL_RUN("crystal_run", true),
    CRYSTAL_SMASH("crystal_smash", false);

    final String id;
    final boolean lowerIsBetter;

    Game(String id, boolean lowerIsBetter) {
      this.id = id;
      this.lowerIsBetter = lowerIsBetter;
    }
  }

  public record Entry(UUID player, String name, int value) {}

  private final Map<Game, Map<UUID, Entry>> bests = new HashMap<>();
  /**
   * The revision counter is not saved, so it restarts at zero after a load, and callers can only
   * compare it within one run.
   */
  private int revision;

  public static LobbyRecords get(ServerLevel lobby) {
    return lobby.m_8895_().m_164861_(
        LobbyRecords::load, LobbyRecords::new, "sollevan_lobby_records");
  }

  public static LobbyRecords load(CompoundTag tag) {
    LobbyRecords records = new LobbyRecords();
    for (Game game : Game.values()) {
      // Type 10 is the NBT compound type, so a missing key or a list of another type reads as
      // empty.
      ListTag list = tag.m_128437_(game.id, 10);
      for (int i = 0; i < list.size(); i++) {
        CompoundTag entry = list.m_128728_(i);
        // Entries without a player id are skipped, since the map is keyed by it.
        if (!entry.m_128403_("player")) continue;
        Entry value = new Entry(entry.m_128342_("player"), entry.m_128461_("name"), entry.m_128451_("value"));
        // If a player appears twice in one list, the later entry overwrites the earlier one.
        records.bests.computeIfAbsent(game, ignored -> new HashMap<>()).put(value.player(), value);
      }
    }
    return records;
  }

  public boolean submit(Game game, UUID player, String name, int value) {
    Map<UUID, Entry> map = bests.computeIfAbsent(game, ignored -> new HashMap<>());
    Entry old = map.get(player);
    // For crystal run, an old value of 40 and a new value of 35 count as better. An equal value
    // never counts as better, so the first holder of a score keeps it.
    boolean better = old == null || (game.lowerIsBetter ? value < old.value() : value > old.value());
    if (!better) return false;
    map.put(player, new Entry(player, name, value));
    revision++;
    // Marking the data dirty makes the level save it; without this step the new best would be lost
    // on restart.
    m_77762_();
    return true;
  }

  public Entry best(Game game, UUID player) {
    // This returns null when the player has no entry for the game.
    return bests.getOrDefault(game, Map.of()).get(player);
  }

  public List<Entry> top(Game game, int limit) {
    // Values sort ascending, then reverse for higher-is-better games, so smash scores of 5 and 9
    // list 9 first. Ties fall back to name order.
    Comparator<Entry> order = Comparator.comparingInt(Entry::value);
    if (!game.lowerIsBetter) order = order.reversed();
    return bests.getOrDefault(game, Map.of()).values().stream()
        .sorted(order.thenComparing(Entry::name)).limit(limit).toList();
  }

  public int revision() { return revision; }

  @Override
  public CompoundTag m_7176_(CompoundTag tag) {
    // Every game gets a list key, even an empty one, so load finds each id.
    for (Game game : Game.values()) {
      ListTag list = new ListTag();
      for (Entry entry : bests.getOrDefault(game, Map.of()).values()) {
        CompoundTag value = new CompoundTag();
        value.m_128362_("player", entry.player());
        value.m_128359_("name", entry.name());
        value.m_128405_("value", entry.value());
        list.add(value);
      }
      tag.m_128365_(game.id, list);
    }
    return tag;
  }
}
