/*
 * Collects one round's events into buffers, then on finishRound builds a BalanceLog.Round from
 * copies of them, feeds it to one long-lived BalanceLog and rewrites a JSON report in the config
 * directory. The expected order is beginRound, optionally beginBattle, any number of found,
 * carried and kill calls, then finishRound. Only beginRound clears the buffers; finishRound leaves
 * them as they are. report() turns the log into three item lists that Gson pretty-prints.
 */
package dev.sollevan.telemetry;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The in-match side of the report: it notices what happened and hands each finished round to {@link BalanceLog}.
 */
public final class BalanceRecorder {
    /** Below this many carried battles an item has not shown a kill rate yet. */
    public static final int MINIMUM_BATTLES = 4;

    /** Below this many finds an item has not shown a pick rate yet. */
    public static final int MINIMUM_FINDS = 6;

    /** Picked less often than this when found is ignored, whatever else is true of it. */
    public static final double IGNORED_BELOW = 0.15D;

    /**
     * Totals build up for the life of this recorder and are not read back from the report file
     * here.
     */
    private final BalanceLog log = new BalanceLog();

    private final List<BalanceLog.Found> found = new ArrayList<>();
    private final List<BalanceLog.Carried> carried = new ArrayList<>();
    private final List<BalanceLog.Kill> kills = new ArrayList<>();
    private long startedAtMillis;
    /**
     * -1 means the battle has not begun, and kills then get 0 seconds.
     */
    private int battleStartTick = -1;

    public void beginRound() {
        found.clear();
        carried.clear();
        kills.clear();
        startedAtMillis = System.currentTimeMillis();
        // Reset so a kill before beginBattle in a new round does not measure from the previous
        // round's tick.
        battleStartTick = -1;
    }

    public void beginBattle(int serverTick) {
        this.battleStartTick = serverTick;
    }

    public void found(String item, String tier, String source) {
        // Events without an item name are dropped; a null tier or source becomes "".
        if (item == null || item.isBlank()) return;
        found.add(new BalanceLog.Found(item, tier == null ? "" : tier, source == null ? "" : source));
    }

    public void carried(UUID player, String item, String slot) {
        // Entries without a player or item name are dropped; a null slot becomes "".
        if (player == null || item == null || item.isBlank()) return;
        carried.add(new BalanceLog.Carried(player, item, slot == null ? "" : slot));
    }

    public void kill(UUID killer, UUID victim, String weapon, int serverTick, double distance) {
        if (killer == null || victim == null) return;
        // Ticks are turned into whole seconds at 20 per second: a battle starting at tick 1000 and
        // a kill at tick 1630 give 630 / 20 = 31; a tick before the start is clamped to 0.
        int seconds = battleStartTick < 0 ? 0 : Math.max(0, (serverTick - battleStartTick) / 20);
        // A null or blank weapon is recorded as "unarmed", and a negative distance as 0.
        kills.add(new BalanceLog.Kill(killer, victim, weapon == null || weapon.isBlank() ? "unarmed" : weapon, seconds, Math.max(0.0, distance)));
    }

    /** Close out the round and rewrite the report. */
    public void finishRound(MinecraftServer server, String roundId, int players, String mode, UUID winner, int battleSeconds) {
        // Returns before building a Round, whose constructor would reject this; nothing is logged
        // and the report is not rewritten.
        if (players < 1) return;
        // Any RuntimeException while building or recording the round is logged, and that round is
        // skipped without rewriting the report.
        try {
            log.record(new BalanceLog.Round(
                    roundId,
                    startedAtMillis,
                    players,
                    mode == null ? "" : mode,
                    List.copyOf(found),
                    List.copyOf(carried),
                    List.copyOf(kills),
                    winner,
                    Math.max(0, battleSeconds)));
        } catch (RuntimeException error) {
            LogUtils.getLogger().warn("Could not record the round for balance: {}", error.getMessage());
            return;
        }
        // The report is rewritten only after the round is recorded.
        write(server);
    }

    public BalanceLog log() {
        return log;
    }

    /** Rewrite the whole report file rather than appending to it. */
    public void write(MinecraftServer server) {
        try {
            // The report goes to sollevan/balance-report.json inside the config directory, which
            // is created when missing.
            Path directory = FMLPaths.CONFIGDIR.get().resolve("sollevan");
            Files.createDirectories(directory);
            // The whole file is replaced on each call, with a trailing line separator.
            Files.writeString(
                    directory.resolve("balance-report.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(report()) + System.lineSeparator(),
                    StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException error) {
            // Failures are logged rather than thrown, so the caller carries on.
            LogUtils.getLogger().warn("Cannot write the balance report: {}", error.getMessage());
        }
    }

    public Map<String, Object> report() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("schemaVersion", 1);
        root.put("roundsRecorded", log.roundCount());
        // Changes on every write, so two reports with the same data still differ here.
        root.put("writtenAtMillis", System.currentTimeMillis());
        root.put("readMe", "killsPerBattle is the number that exposes an overpowered item: kills per time it was carried "
                + "into a battle. pickRate is how often a found item is actually taken. winRate is how often its holder won. "
                + "ttkSeconds is how quickly it gets its kills.");

        List<Map<String, Object>> strongest = new ArrayList<>();
        // Uses a minimum of 4 carried battles, so an item can appear both here and in the lists
        // below.
        for (BalanceLog.ItemStats stats : log.overperforming(MINIMUM_BATTLES)) {
            strongest.add(row(stats));
        }
        root.put("strongest", strongest);

        List<Map<String, Object>> ignored = new ArrayList<>();
        // Needs at least 6 finds and a pick rate strictly below 0.15.
        for (BalanceLog.ItemStats stats : log.ignored(MINIMUM_FINDS, IGNORED_BELOW)) {
            ignored.add(row(stats));
        }
        root.put("ignored", ignored);

        List<Map<String, Object>> everything = new ArrayList<>();
        // Lists every item in the log's unspecified order.
        for (BalanceLog.ItemStats stats : log.all()) {
            everything.add(row(stats));
        }
        root.put("allItems", everything);
        return root;
    }

    private static Map<String, Object> row(BalanceLog.ItemStats stats) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("item", stats.item());
        row.put("tier", stats.tier());
        row.put("found", stats.found());
        row.put("carriedIntoBattle", stats.carriedIntoBattle());
        row.put("pickRate", round(stats.pickRate()));
        row.put("kills", stats.kills());
        row.put("killsPerBattle", round(stats.killsPerBattle()));
        row.put("deathsHolding", stats.deathsHolding());
        row.put("killDeathRatio", round(stats.killDeathRatio()));
        row.put("roundsHeld", stats.roundsHeld());
        row.put("winRate", round(stats.winRate()));
        row.put("ttkSeconds", round(stats.averageKillSeconds()));
        return row;
    }

    private static double round(double value) {
        // Keeps three decimals: 0.33333 becomes 333.333, rounds to 333 and gives 0.333.
        return Math.round(value * 1000.0D) / 1000.0D;
    }
}
