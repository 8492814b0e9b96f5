// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;

/** An optional value. */
public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(Objects.requireNonNull(value));
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }

    public T getOrElse(T other) {
        return value != null ? value : other;
    }

    public <U> Option<U> flatMap(Function<? super T, Option<U>> f) {
        return value != null ? f.apply(value) : none();
    }
}
