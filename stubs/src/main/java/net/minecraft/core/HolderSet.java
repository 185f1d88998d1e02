// Stand-in for Minecraft's HolderSet (written for this project): a fixed set of holders.
package net.minecraft.core;

import java.util.List;

public interface HolderSet<T> {
    int m_203632_(); // size

    boolean m_203333_(Holder<T> holder); // contains

    static <T> HolderSet<T> m_205800_(List<? extends Holder<T>> holders) { // direct
        List<Holder<T>> contents = List.copyOf(holders);
        return new HolderSet<>() {
            public int m_203632_() {
                return contents.size();
            }

            public boolean m_203333_(Holder<T> holder) {
                return contents.contains(holder);
            }
        };
    }
}
