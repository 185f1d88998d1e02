/*
 * Caches values by source id for one current phase key, reusing a value for the same id until the
 * phase key changes.
 */
package dev.sollevan.block;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Caches results per source id; the cache is cleared whenever the phase changes. */
public final class PhaseBlockMapping<T> {
    private String phase = "";
    private final Map<String, T> values = new HashMap<>();

    public T get(String phaseKey, String sourceId, Function<String, T> factory) {
        if (phaseKey == null || phaseKey.isBlank()) {
            throw new IllegalArgumentException("No active looting phase");
        }
        // A different phase key clears every cached value, so nothing from one phase is returned
        // in the next.
        if (!this.phase.equals(phaseKey)) {
            this.values.clear();
            this.phase = phaseKey;
        }
        return this.values.computeIfAbsent(Objects.requireNonNull(sourceId), factory);
    }
}
