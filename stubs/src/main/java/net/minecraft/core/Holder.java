// Stand-in for Minecraft's Holder (written for this project).
package net.minecraft.core;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_(); // value

    // A registered value's own holder; it carries the tags bound to the value.
    class Reference<T> implements Holder<T> {
        private final T value;
        private final Set<TagKey<T>> tags = new LinkedHashSet<>();

        public Reference(T value) {
            this.value = value;
        }

        public T m_203334_() {
            return value;
        }

        public boolean m_203656_(TagKey<T> tag) { // is
            return tags.contains(tag);
        }

        public Stream<TagKey<T>> m_203616_() { // tags
            return tags.stream();
        }

        public void bindTag(TagKey<T> tag) {
            tags.add(tag);
        }
    }
}
