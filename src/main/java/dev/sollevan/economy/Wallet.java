package dev.sollevan.economy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Player balances and their history.
 *
 * <p>Every change of a balance is recorded as one entry stamped with its cause. Plain java.util,
 * with no knowledge of how it is persisted.
 */
public final class Wallet {

    /** How many history entries are kept per player. */
    public static final int HISTORY_PER_PLAYER = 40;

    /** The balance ceiling; earnings and restored balances are clamped to it. */
    public static final long MAX_BALANCE = 1_000_000_000L;

    /** One balance change and the reason for it. */
    public record Entry(long atMillis, int delta, String reason, long balanceAfter) {}

    private final Map<UUID, Long> balances = new HashMap<>();
    private final Map<UUID, Deque<Entry>> history = new HashMap<>();

    public long balance(UUID player) {
        return balances.getOrDefault(player, 0L);
    }

    /** Add Crystals from a named source. Earning zero or less is a caller bug, not a no-op. */
    public long earn(UUID player, int amount, String reason, long atMillis) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Earning must be positive");
        }
        long before = balance(player);
        long balance = Math.min(MAX_BALANCE, before + amount);
        balances.put(player, balance);
        if (balance != before) {
            // The cast cannot overflow: the difference is at most amount, an int. At the ceiling
            // nothing is added, so no entry is written.
            record(player, new Entry(atMillis, (int) (balance - before), reason, balance));
        }
        return balance;
    }

    /** Force a balance to a known value by writing the adjusting entry. */
    public long setBalance(UUID player, long target, String reason, long atMillis) {
        if (target < 0 || target > MAX_BALANCE) {
            throw new IllegalArgumentException("Balance must be between 0 and " + MAX_BALANCE);
        }
        long before = balance(player);
        if (before == target) return target;
        balances.put(player, target);
        // Both values lie in 0..MAX_BALANCE, so the difference lies within ±1,000,000,000 and fits
        // an int.
        record(player, new Entry(atMillis, (int) (target - before), reason, target));
        return target;
    }

    /** Spend if, and only if, the balance covers it. Returns whether it happened. */
    public boolean spend(UUID player, int amount, String reason, long atMillis) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Spending must be positive");
        }
        long balance = balance(player);
        if (balance < amount) {
            return false;
        }
        balance -= amount;
        balances.put(player, balance);
        record(player, new Entry(atMillis, -amount, reason, balance));
        return true;
    }

    /** Move Crystals between players, as two entries sharing a reason. Nothing moves if the payer can't cover it or the payee can't hold it. */
    public boolean transfer(UUID from, UUID to, int amount, String reason, long atMillis) {
        if (from.equals(to)) {
            throw new IllegalArgumentException("A player cannot pay themselves");
        }
        // Payee room is checked before spending so nothing is debited when the payee is full. The
        // later earn then never clamps and credits exactly what was spent.
        if (balance(to) + amount > MAX_BALANCE
                || !spend(from, amount, reason + " (to " + shortId(to) + ")", atMillis)) {
            return false;
        }
        earn(to, amount, reason + " (from " + shortId(from) + ")", atMillis);
        return true;
    }

    public boolean canAfford(UUID player, int amount) {
        // Non-positive amounts count as affordable here, while spend throws for them.
        return amount <= 0 || balance(player) >= amount;
    }

    /** Newest first. The cap applies to history only; {@link #balance} is always exact. */
    public List<Entry> history(UUID player, int limit) {
        Deque<Entry> entries = history.get(player);
        return entries == null ? List.of() : entries.stream().limit(Math.max(0, limit)).toList();
    }

    /** The richest players, tie-broken by id so the order is stable. */
    public List<Map.Entry<UUID, Long>> richest(int limit) {
        List<Map.Entry<UUID, Long>> ranked = new ArrayList<>(balances.entrySet());
        ranked.sort((a, b) -> {
            int byBalance = Long.compare(b.getValue(), a.getValue());
            return byBalance != 0 ? byBalance : a.getKey().compareTo(b.getKey());
        });
        // A negative limit yields an empty list, and a limit at or above the size yields everyone.
        return ranked.size() <= limit
                ? List.copyOf(ranked)
                : List.copyOf(ranked.subList(0, Math.max(0, limit)));
    }

    public Map<UUID, Long> balances() {
        return Map.copyOf(balances);
    }

    /** A negative stored balance is refused; one above the ceiling is clamped. */
    public void restore(UUID player, long balance) {
        if (balance < 0) {
            throw new IllegalArgumentException("A stored balance cannot be negative");
        }
        // No history entry is written, so a restored balance and restored history are not checked
        // against each other.
        balances.put(player, Math.min(MAX_BALANCE, balance));
    }

    /** Re-add a stored history entry, subject to the same cap as live recording. */
    public void restore(UUID player, Entry entry) {
        record(player, entry);
    }

    private void record(UUID player, Entry entry) {
        Deque<Entry> entries = history.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        // Adding at the front keeps newest first, and removeLast drops the oldest. Restored
        // entries must therefore be fed oldest first; feeding the newest-first output of history
        // reverses the order.
        entries.addFirst(entry); // newest first
        while (entries.size() > HISTORY_PER_PLAYER) {
            entries.removeLast();
        }
    }

    private static String shortId(UUID player) {
        // The first 8 characters are the first hex group of the UUID's string form.
        return player.toString().substring(0, 8);
    }
}
