/*
 * Holds player Crystal accounts in a Wallet and adds saving on top. get looks the ledger up under
 * STORAGE_KEY, passing load and the empty constructor for when it must be built. Reads go straight
 * to the wallet. Writes stamp the wall-clock time, then call m_77762_ when something changed. load
 * and m_7176_ convert to and from a tag with a "players" list, one compound per account holding
 * id, balance and history.
 */
package dev.sollevan.economy;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Keeps every player's Crystal balance and recent history in the overworld's saved data.
 */
public final class CoinLedger extends SavedData {

    public static final String STORAGE_KEY = "sollevan_crystals";
    /**
     * Written on save as schema_version.
     */
    private static final int SCHEMA = 1;

    private final Wallet wallet = new Wallet();

    public static CoinLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(CoinLedger::load, CoinLedger::new, STORAGE_KEY);
    }

    public long balance(UUID player) {
        return wallet.balance(player);
    }

    public boolean canAfford(UUID player, int price) {
        return wallet.canAfford(player, price);
    }

    public List<Wallet.Entry> history(UUID player, int limit) {
        return wallet.history(player, limit);
    }

    public List<Map.Entry<UUID, Long>> richest(int limit) {
        return wallet.richest(limit);
    }

    /**
     * m_77762_ runs after every earn, even when the amount adds nothing.
     */
    public long earn(UUID player, int amount, String reason) {
        long balance = wallet.earn(player, amount, reason, System.currentTimeMillis());
        m_77762_();
        return balance;
    }

    /**
     * A refused spend leaves the wallet as it was, so m_77762_ is skipped.
     */
    public boolean spend(UUID player, int amount, String reason) {
        boolean bought = wallet.spend(player, amount, reason, System.currentTimeMillis());
        if (bought) {
            m_77762_();
        }
        return bought;
    }

    /**
     * Reading the balance first lets a set to the same value skip m_77762_; the wallet's returned
     * balance is compared, not the requested one.
     */
    public long setBalance(UUID player, long balance, String reason) {
        long before = wallet.balance(player);
        long after = wallet.setBalance(player, balance, reason, System.currentTimeMillis());
        if (after != before) {
            m_77762_();
        }
        return after;
    }

    /**
     * As with spend, m_77762_ runs only when the wallet reports the coins moved.
     */
    public boolean transfer(UUID from, UUID to, int amount, String reason) {
        boolean moved = wallet.transfer(from, to, amount, reason, System.currentTimeMillis());
        if (moved) {
            m_77762_();
        }
        return moved;
    }

    /**
     * Credits a round result and tells the player what they earned and why.
     */
    public void payRound(ServerPlayer player, CoinRewards.Round round) {
        // A payout of zero or less returns before anything is credited or any message is sent.
        int earned = CoinRewards.payout(round);
        if (earned <= 0) {
            return;
        }
        earn(player.m_20148_(), earned, "round");
        player.m_213846_(Component.m_237113_(CoinRewards.explain(round)).m_130940_(ChatFormatting.AQUA));
    }

    public static CoinLedger load(CompoundTag tag) {
        CoinLedger ledger = new CoinLedger();
        // 10 is the compound tag type
        ListTag accounts = tag.m_128437_("players", 10);
        for (int i = 0; i < accounts.size(); i++) {
            CompoundTag entry = accounts.m_128728_(i);
            // Entries without an id are skipped, along with their balance and history.
            if (!entry.m_128403_("id")) {
                continue;
            }
            UUID id = entry.m_128342_("id");
            // Stored balances are clamped at zero, so a saved -40 loads as 0.
            ledger.wallet.restore(id, Math.max(0L, entry.m_128454_("balance")));
            ListTag history = entry.m_128437_("history", 10);
            // History lines are restored from the last stored line back to the first, the reverse
            // of the order m_7176_ writes them in.
            for (int h = history.size() - 1; h >= 0; h--) {
                CompoundTag line = history.m_128728_(h);
                ledger.wallet.restore(id, new Wallet.Entry(line.m_128454_("at"), line.m_128451_("delta"),
                        line.m_128461_("reason"), line.m_128454_("after")));
            }
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("schema_version", SCHEMA);
        ListTag accounts = new ListTag();
        // Each account the wallet lists gets one compound in the players list.
        wallet.balances().forEach((id, balance) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("id", id);
            entry.m_128356_("balance", balance);
            ListTag history = new ListTag();
            // HISTORY_PER_PLAYER is passed as the limit, and the lines are written in the order
            // history returns them.
            for (Wallet.Entry line : wallet.history(id, Wallet.HISTORY_PER_PLAYER)) {
                CompoundTag stored = new CompoundTag();
                stored.m_128356_("at", line.atMillis());
                stored.m_128405_("delta", line.delta());
                stored.m_128359_("reason", line.reason());
                stored.m_128356_("after", line.balanceAfter());
                history.add(stored);
            }
            entry.m_128365_("history", history);
            accounts.add(entry);
        });
        tag.m_128365_("players", accounts);
        return tag;
    }
}
