// Stand-in for Forge's LazyOptional (written for this project).
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private final Supplier<? extends T> supplier;
    private T value;
    private boolean resolved;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    private T get() {
        if (!resolved && supplier != null) {
            value = supplier.get();
            resolved = true;
        }
        return value;
    }

    public boolean isPresent() { return get() != null; }

    public Optional<T> resolve() { return Optional.ofNullable(get()); }

    /**
     * Gives a LazyOptional, mapped at once; Forge's map gives an Optional, and its lazyMap defers
     * the mapper.
     */
    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        T present = get();
        if (present == null) return empty();
        U mapped = mapper.apply(present);
        return of(() -> mapped);
    }

    public T orElse(T other) {
        T present = get();
        return present != null ? present : other;
    }
}
