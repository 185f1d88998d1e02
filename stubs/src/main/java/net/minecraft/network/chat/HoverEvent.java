// Stand-in for Minecraft's HoverEvent (written for this project). Only text tooltips are used.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) { return action == wanted ? (T) value : null; }

    public boolean equals(Object o) { return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value); }

    public int hashCode() { return Objects.hash(action, value); }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text"); // SHOW_TEXT

        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }
    }
}
