/*
 * Holds the vote state for one review period. vote records the latest choice of each audience
 * member. tickSecond advances a second-based clock and, once secondsRemaining reaches 0, fixes the
 * winner and moves to DECIDED. close sets CLOSED from any stage, and votes are accepted only while
 * REVIEWING. tally, winner, prompt and options all read the same votes map.
 */
package dev.sollevan.round;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One-vote-per-player continuation after a round. A strict plurality wins;
 * a tie or no votes at all returns to the lobby.
 */
public final class PostRoundLoop
{
    public static final int REVIEW_SECONDS = 45;
    /** Once everyone has chosen, the countdown shortens to at most this. */
    public static final int EARLY_FINISH_SECONDS = 3;

    public enum Choice
    {
        REMATCH("Rematch", "Same settings, fresh battlefield"),
        NEW_MAP("New battlefield", "Same rules, somewhere else"),
        CHANGE_MODE("Change mode", "Pick a different playlist"),
        LOBBY("Back to the lobby", "Stop here for now");

        private final String title;
        private final String blurb;

        Choice(String title, String blurb)
        {
            this.title = title;
            this.blurb = blurb;
        }

        public String title()
        {
            return title;
        }

        public String blurb()
        {
            return blurb;
        }

        public String id()
        {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Stage
    {
        REVIEWING,
        DECIDED,
        CLOSED
    }

    private final Map<UUID, Choice> votes = new LinkedHashMap<>();
    private final Set<UUID> audience;
    private Stage stage = Stage.REVIEWING;
    private Choice outcome;
    private int elapsedSeconds;
    private int lastVoteSecond;

    public PostRoundLoop(Set<UUID> audience)
    {
        // A null audience becomes empty. The set is copied once and never changes afterwards, and
        // Set.copyOf rejects null elements.
        this.audience = Set.copyOf(audience == null ? Set.of() : audience);
    }

    public Stage stage()
    {
        return stage;
    }

    public Set<UUID> audience()
    {
        return audience;
    }

    public int elapsedSeconds()
    {
        return elapsedSeconds;
    }

    public Optional<Choice> outcome()
    {
        return Optional.ofNullable(outcome);
    }

    public int secondsRemaining()
    {
        if (stage != Stage.REVIEWING) return 0;
        if (everyoneVoted())
            return Math.max(0, Math.min(lastVoteSecond + EARLY_FINISH_SECONDS, REVIEW_SECONDS) - elapsedSeconds);
        return Math.max(0, REVIEW_SECONDS - elapsedSeconds);
    }

    public boolean vote(UUID player, Choice choice)
    {
        if (stage != Stage.REVIEWING || player == null || choice == null) return false;
        if (!audience.contains(player)) return false;
        // A repeat vote replaces the earlier choice and moves lastVoteSecond, so changing a vote
        // pushes the early deadline back.
        votes.put(player, choice);
        lastVoteSecond = elapsedSeconds;
        return true;
    }

    public Map<Choice, Integer> tally()
    {
        // Choices nobody voted for are absent from the map. The returned copy is immutable and has
        // no defined iteration order, so winner and options only look counts up by key or scan all
        // of them.
        Map<Choice, Integer> counts = new TreeMap<>();
        votes.values().forEach(choice -> counts.merge(choice, 1, Integer::sum));
        return Map.copyOf(counts);
    }

    public boolean everyoneVoted()
    {
        // An empty audience never counts as all voted, so it runs the full 45 seconds. The
        // audience never shrinks, so a player removed by left counts as not voted until they vote
        // again.
        return !audience.isEmpty() && votes.keySet().containsAll(audience);
    }

    public void left(UUID player)
    {
        votes.remove(player);
    }

    public boolean tickSecond()
    {
        if (stage != Stage.REVIEWING) return false;
        elapsedSeconds++;
        // The clock advances before the check, so with no early finish the 45th call decides. True
        // is returned only on that transition.
        if (secondsRemaining() > 0) return false;
        outcome = winner();
        stage = Stage.DECIDED;
        return true;
    }

    public void close()
    {
        stage = Stage.CLOSED;
    }

    public Choice winner()
    {
        if (votes.isEmpty()) return Choice.LOBBY;
        var counts = tally();
        int best = counts.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        var leaders = new ArrayList<Choice>();
        counts.forEach((choice, count) ->
        {
            if (count == best) leaders.add(choice);
        });
        // Ties fall back to LOBBY. Two votes each for REMATCH and NEW_MAP give LOBBY, while three
        // for REMATCH and one for LOBBY give REMATCH.
        return leaders.size() == 1 ? leaders.get(0) : Choice.LOBBY;
    }

    public String prompt()
    {
        if (stage != Stage.REVIEWING) return "";
        int left = secondsRemaining();
        int voted = votes.size();
        return "What next? " + voted + "/" + audience.size() + " voted · "
                + left + (left == 1 ? " second" : " seconds") + " left";
    }

    public List<String> options()
    {
        var counts = tally();
        var lines = new ArrayList<String>();
        // Lists every choice in declaration order and shows 0 for choices nobody picked.
        for (var choice : Choice.values())
        {
            int count = counts.getOrDefault(choice, 0);
            lines.add(choice.title() + " (" + count + ") — " + choice.blurb());
        }
        return List.copyOf(lines);
    }

    public static Optional<Choice> parse(String text)
    {
        if (text == null || text.isBlank()) return Optional.empty();
        // Matches lower-case ids only, with spaces turned into underscores. " New Map " parses to
        // NEW_MAP, while a title such as "Back to the lobby" matches nothing.
        String wanted = text.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        for (var choice : Choice.values())
        {
            if (choice.id().equals(wanted)) return Optional.of(choice);
        }
        return Optional.empty();
    }
}
