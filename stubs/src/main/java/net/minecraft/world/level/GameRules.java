// Stand-in for Minecraft's GameRules (written for this project).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", true); // RULE_DAYLIGHT
    public static final Key<BooleanValue> f_46146_ = new Key<>("spectatorsGenerateChunks", true); // RULE_SPECTATORSGENERATECHUNKS
    private final Map<Key<?>, Value<?>> values = new HashMap<>();

    public static final class Key<T extends Value<T>> {
        private final boolean defaultValue;

        private Key(String id, boolean defaultValue) { this.defaultValue = defaultValue; }
    }

    public abstract static class Value<T extends Value<T>> { }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean m_46223_() { return value; } // get
        /**
         * The server argument is ignored, so the rule's change callback never runs, unlike
         * vanilla, which calls onChanged with it.
         */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; } // set
    }

    public BooleanValue m_46170_(Key<BooleanValue> key) { // getRule
        return (BooleanValue) values.computeIfAbsent(key, k -> new BooleanValue(key.defaultValue));
    }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); } // getBoolean
}
