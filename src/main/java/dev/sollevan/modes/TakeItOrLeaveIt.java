package dev.sollevan.modes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Take It Or Leave It: the mode that turns the loot box into a negotiation.
 *
 * <p>The box is exchanged slot by slot. Each slot has one item per player. The
 * <em>declarer</em> claims which item they hold, and may lie about it; the
 * <em>other</em> player then decides whether to take the declarer's item in
 * exchange for their own, or leave it.
 *
 * <p>Everything here is plain data: Minecraft tells it who said what, and it
 * tells Minecraft who ends up carrying what.
 */
public final class TakeItOrLeaveIt {

    /** The six slots a box covers, contested in this order. */
    public enum Slot {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS, WEAPON, WILDCARD
    }

    public enum Stage { DECLARING, DECIDING, REVEALING, FINISHED }

    public enum Decision { TAKE, LEAVE }

    /**
     * One slot's contest: what each player holds, what the declarer claimed
     * and what the decider decided.
     */
    public static final class Deal {
        private final Slot slot;
        private final UUID declarer;
        private String heldByDeclarer;
        private String heldByDecider;
        private String claim;
        private Decision decision;

        Deal(Slot slot, UUID declarer, String heldByDeclarer, String heldByDecider) {
            this.slot = slot;
            this.declarer = declarer;
            this.heldByDeclarer = heldByDeclarer;
            this.heldByDecider = heldByDecider;
        }

        public Slot slot() {
            return slot;
        }

        public UUID declarer() {
            return declarer;
        }

        /** Null until the declarer names an item. */
        public String claim() {
            return claim;
        }

        public Decision decision() {
            return decision;
        }

        /** Did the claim describe the item the declarer actually holds? */
        public boolean honest() {
            return claim != null && claim.equals(heldByDeclarer);
        }

        /** A claim that does not match what the declarer holds. */
        public boolean bluffed() {
            return claim != null && !honest();
        }

        /** TAKE trades the two items. */
        public boolean swapped() {
            return decision == Decision.TAKE;
        }

        /** What the declarer walks away with, given the decision. */
        public String declarerKeeps() {
            return swapped() ? heldByDecider : heldByDeclarer;
        }

        /** What the decider walks away with, given the decision. */
        public String deciderKeeps() {
            return swapped() ? heldByDeclarer : heldByDecider;
        }
    }

    private final UUID playerOne;
    private final UUID playerTwo;
    private final List<Deal> deals = new ArrayList<>();
    private final List<String> wonByOne = new ArrayList<>();
    private final List<String> wonByTwo = new ArrayList<>();

    private int index;
    private Stage stage = Stage.DECLARING;

    /**
     * Deal the six contests for game one.
     *
     * @param offers for each slot in {@link Slot} order: {@code {itemA, itemB}},
     *               the item ids player one and player two hold for it
     */
    public TakeItOrLeaveIt(UUID playerOne, UUID playerTwo, List<String[]> offers) {
        this(playerOne, playerTwo, offers, 1);
    }

    /**
     * Deal the six contests for a given game number. Declaring alternates slot
     * by slot, and the game number decides who declares the first slot.
     */
    public TakeItOrLeaveIt(UUID playerOne, UUID playerTwo, List<String[]> offers,
                           int gameNumber) {
        if (playerOne == null || playerTwo == null || playerOne.equals(playerTwo)) {
            throw new IllegalArgumentException("A duel needs two different players");
        }
        if (offers.size() != Slot.values().length) {
            throw new IllegalArgumentException("Expected one offer per slot, got " + offers.size());
        }
        if (gameNumber < 1) {
            throw new IllegalArgumentException("Game numbers start at 1");
        }
        for (int i = 0; i < offers.size(); i++) {
            String[] offer = offers.get(i);
            if (offer.length != 2 || offer[0] == null || offer[1] == null
                    || offer[0].isBlank() || offer[1].isBlank()) {
                throw new IllegalArgumentException("Slot " + Slot.values()[i]
                        + " needs an item for each player");
            }
            // Odd games start with player one declaring, even games with player two.
            boolean oneDeclares = (i + gameNumber - 1) % 2 == 0;
            deals.add(new Deal(
                    Slot.values()[i],
                    oneDeclares ? playerOne : playerTwo,
                    oneDeclares ? offer[0] : offer[1],
                    oneDeclares ? offer[1] : offer[0]));
        }
        this.playerOne = playerOne;
        this.playerTwo = playerTwo;
    }

    public Stage stage() {
        return stage;
    }

    /** The slot now on the table. */
    public Slot slot() {
        return current().slot();
    }

    public Deal current() {
        return index < deals.size() ? deals.get(index) : deals.get(deals.size() - 1);
    }

    public UUID declarer() {
        return current().declarer();
    }

    public UUID decider() {
        return other(declarer());
    }

    /** The contests already settled, in order. */
    public List<Deal> settled() {
        return List.copyOf(deals.subList(0, Math.min(index, deals.size())));
    }

    public boolean finished() {
        return stage == Stage.FINISHED;
    }

    /** The declarer names the item they claim to have. */
    public void declare(UUID player, String claim) {
        require(stage == Stage.DECLARING, "Not waiting for a declaration");
        require(player.equals(declarer()), "Only the declarer may speak");
        require(claim != null && !claim.isBlank(), "A claim must name an item");
        current().claim = claim;
        stage = Stage.DECIDING;
    }

    public Deal decide(UUID player, Decision decision) {
        require(stage == Stage.DECIDING, "Not waiting for a decision");
        require(player.equals(decider()), "Only the other player may decide");
        require(decision != null, "Take it or leave it");
        Deal deal = current();
        deal.decision = decision;
        stage = Stage.REVEALING;
        return deal;
    }

    /** Settle the reveal and advance to the next slot. */
    public Deal reveal() {
        require(stage == Stage.REVEALING, "Nothing to reveal");
        Deal deal = current();
        boolean declarerIsOne = deal.declarer().equals(playerOne);
        (declarerIsOne ? wonByOne : wonByTwo).add(deal.declarerKeeps());
        (declarerIsOne ? wonByTwo : wonByOne).add(deal.deciderKeeps());
        index++;
        stage = index >= deals.size() ? Stage.FINISHED : Stage.DECLARING;
        return deal;
    }

    /** What this player has won so far, in slot order. */
    public List<String> loadout(UUID player) {
        require(player.equals(playerOne) || player.equals(playerTwo), "Not in this duel");
        return List.copyOf(player.equals(playerOne) ? wonByOne : wonByTwo);
    }

    /** How often this player declared something that was not in their hand. */
    public int bluffs(UUID player) {
        int count = 0;
        for (Deal deal : settled()) {
            if (deal.declarer().equals(player) && deal.bluffed()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Bluffs whose item was TAKEN, so the items were swapped.
     */
    public int successfulBluffs(UUID player) {
        int count = 0;
        for (Deal deal : settled()) {
            if (deal.declarer().equals(player) && deal.bluffed() && deal.swapped()) {
                count++;
            }
        }
        return count;
    }

    private UUID other(UUID player) {
        return player.equals(playerOne) ? playerTwo : playerOne;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
