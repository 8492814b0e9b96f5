// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.util.lang;

import java.util.Objects;

public final class Pair<A, B> {
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /** A pair of two non-null values. */
    public static <A, B> Pair<A, B> strictPairOf(A first, B second) {
        return new Pair<>(Objects.requireNonNull(first), Objects.requireNonNull(second));
    }

    /** A pair whose values may be null. */
    public static <A, B> Pair<A, B> nicePairOf(A first, B second) {
        return new Pair<>(first, second);
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "Pair[" + first + ", " + second + "]";
    }
}
