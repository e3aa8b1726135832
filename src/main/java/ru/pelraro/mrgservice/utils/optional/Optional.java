/*
 * A minimal absent-or-present wrapper in which null means absent, so a present Optional never
 * holds null.
 */
package ru.pelraro.mrgservice.utils.optional;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {
    /**
     * One shared empty instance serves every type; empty() casts it, which is harmless because it
     * holds no value.
     */
    private static final Optional<?> EMPTY = new Optional<Object>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * Unlike ofNullable, of rejects null at once, so the failure shows when the Optional is
     * created rather than at a later get.
     */
    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("Optional.of(null)");
        }
        return new Optional<T>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Optional.<T>empty() : new Optional<T>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
