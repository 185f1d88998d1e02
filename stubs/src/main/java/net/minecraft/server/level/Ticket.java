// Stand-in for Minecraft's Ticket (written for this project).
package net.minecraft.server.level;

import java.util.Objects;

/**
 * Carries no creation tick, which Minecraft's ticket keeps so tickets of types with a lifespan can
 * time out.
 */
public final class Ticket<T> implements Comparable<Ticket<?>> {
    private final TicketType<T> type;
    private final int level;
    private final T key;

    public Ticket(TicketType<T> type, int level, T key) {
        this.type = type;
        this.level = level;
        this.key = key;
    }

    public TicketType<T> m_9428_() { return type; } // getType
    public int m_9433_() { return level; } // getTicketLevel

    @SuppressWarnings("unchecked")
    public int compareTo(Ticket<?> other) {
        int byLevel = Integer.compare(level, other.level);
        if (byLevel != 0) return byLevel;
        int byType = Integer.compare(System.identityHashCode(type), System.identityHashCode(other.type));
        if (byType != 0) return byType;
        return type.comparator.compare(key, (T) other.key);
    }

    public boolean equals(Object o) {
        return o instanceof Ticket<?> t && t.type == type && t.level == level && Objects.equals(t.key, key);
    }

    public int hashCode() { return Objects.hash(type, level, key); }

    public String toString() { return "Ticket[" + type + " " + level + " (" + key + ")]"; }
}
