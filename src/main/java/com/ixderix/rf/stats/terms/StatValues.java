/*
 * Represents the values one statistic takes for an issue, in several shapes: none, a single null,
 * a single value, a fixed array, a growing list or set, or an immutable set. The static factory
 * immutable picks the shape from the argument count and nullness, while the Mutable variants are
 * filled through setValue, setValues, add or set before they are read. Every variant answers size,
 * isEmpty, isUnique and unique and supplies its own iterator and spliterator; stream and toString
 * are built on the spliterator. equals and hashCode always throw, so instances cannot be compared
 * or used as keys.
 */
package com.ixderix.rf.stats.terms;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.ixderix.rf.util.Immutable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A utility class to track multiple (assigned to a (i)ssue) values of a statistic.
 * Each statistic being tracked with this class is responsible for providing its values.
 */
public abstract class StatValues<T> implements Iterable<@Nullable T> {

    /**
     * Yields nothing and holds no state, so the one SINGLETON instance is shared by every
     * NoStatValues and is cast to the caller's element type.
     */
    private static final class EmptySpliterator<T> implements Spliterator<T> {
        public static final EmptySpliterator<?> SINGLETON = new EmptySpliterator<>();
        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            return false;
        }

        @Nullable
        @Override
        public Spliterator<T> trySplit() {
            return null;
        }

        @Override
        public long estimateSize() {
            return 0;
        }

        @Override
        public int characteristics() {
            // An empty source reports every characteristic, because NONNULL and DISTINCT hold
            // trivially when there are no elements.
            return SIZED | SUBSIZED | NONNULL | DISTINCT | IMMUTABLE;
        }
    }

    /**
     * Yields exactly one null element; the consumed flag makes each instance single-use, which is
     * why NullStatValues builds a fresh one on each spliterator call.
     */
    private static final class NullSpliterator<@Nullable T> implements Spliterator<T> {

        private boolean consumed = false;

        public NullSpliterator() { }

        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            if (consumed) {
                return false;
            }
            consumed = true;
            action.accept(null);
            return true;
        }

        @Nullable
        @Override
        public Spliterator<T> trySplit() {
            return null;
        }

        @Override
        public long estimateSize() {
            return 1;
        }

        @Override
        public int characteristics() {
            // NONNULL is left out because the only element is null.
            return SIZED | SUBSIZED | DISTINCT | IMMUTABLE;
        }
    }

    /**
     * Same single-use pattern as NullSpliterator but for a non-null value, so NONNULL can be
     * reported.
     */
    private static final class SingletonSpliterator<@NonNull T> implements Spliterator<T> {

        private boolean consumed = false;

        private final T value;

        protected SingletonSpliterator(final T value) {
            this.value = value;
        }

        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            if (consumed) {
                return false;
            }
            consumed = true;
            action.accept(value);
            return true;
        }


        @Override
        public @Nullable Spliterator<T> trySplit() {
            return null;
        }

        @Override
        public long estimateSize() {
            return 1;
        }

        @Override
        public int characteristics() {
            return SIZED | SUBSIZED | NONNULL | DISTINCT | IMMUTABLE;
        }
    }

    /**
     * A statistic with no value: size 0 and not unique, and unique throws; one shared instance is
     * cast to any element type by noStatValues.
     */
    public static final class NoStatValues<T> extends StatValues<T> {

        public static final NoStatValues<?> SINGLETON = new NoStatValues<>();

        private NoStatValues() { }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean isUnique() {
            return false;
        }

        @Override
        public @NonNull T unique() throws NoSuchElementException {
            throw new NoSuchElementException();
        }

        @Override
        public Iterator<@Nullable T> iterator() {
            return Collections.emptyIterator();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Spliterator<@Nullable T> spliterator() {
            return (Spliterator<@Nullable T>) EmptySpliterator.SINGLETON;
        }
    }

    /**
     * Exactly one value that is null: size 1 and isUnique true, and unique returns null instead of
     * throwing, which is why the base unique is declared nullable.
     */
    public static final class NullStatValues<T>
    extends StatValues<T> {

        public static final NullStatValues<?> SINGLETON = new NullStatValues<>();

        private NullStatValues() { }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isUnique() {
            return true;
        }

        @Override
        public @Nullable T unique() {
            return null;
        }

        @Override
        public Iterator<@Nullable T> iterator() {
            return Iterators.singletonIterator(null);
        }

        @Override
        public Spliterator<@Nullable T> spliterator() {
            return new NullSpliterator<>();
        }
    }

    /**
     * Holds one non-null value fixed at construction; each iterator and spliterator call builds a
     * new single-use view of it.
     */
    public static final class SingletonStatValues<T>
    extends StatValues<T> {

        @NonNull
        private final T value;

        public SingletonStatValues(final @NonNull T value) {
            this.value = value;
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isUnique() {
            return true;
        }

        @Override
        public @NonNull T unique() {
            return value;
        }

        @Override
        public Iterator<T> iterator() {
            return Iterators.singletonIterator(value);
        }

        @Override
        public Spliterator<T> spliterator() {
            return new SingletonSpliterator<>(value);
        }
    }

    /**
     * A one-value holder whose public field is assigned through setValue, which returns this so
     * the same instance can be reassigned and passed on. Reading before any value is set finds a
     * null field, and the asserts catch that only when assertions are enabled.
     */
    public static final class MutableValueStatValues<T>
    extends StatValues<T> {

        @NonNull
        public T value;

        MutableValueStatValues<T> setValue(@NonNull final T v) {
            assert null != v;
            value = v;
            return this;
        }

        @Override
        public int size() {
            assert null != value;
            return 1;
        }

        @Override
        public boolean isEmpty() {
            assert null != value;
            return false;
        }

        @Override
        public boolean isUnique() {
            return true;
        }

        @Override
        public @NonNull T unique() {
            assert null != value;
            return value;
        }

        @Override
        public Iterator<T> iterator() {
            assert null != value;
            return Iterators.singletonIterator(value);
        }

        @Override
        public Spliterator<T> spliterator() {
            assert null != value;
            return new SingletonSpliterator<>(value);
        }
    }

    /**
     * Two or more distinct non-null values, backed by the array passed to setValues; the array is
     * stored as is, not copied, so later writes to it show through.
     */
    public static final class MutableValuesStatValues<T>
    extends StatValues<T> {

        @NonNull
        public T[] values;

        MutableValuesStatValues<T> setValues(final T[] vals) {
            // The assert message lists the array; for example {a, a} fails the distinct check (1
            // distinct against length 2) and {a} fails the length check.
            assert null != vals && vals.length > 1
            && Arrays.stream(vals).allMatch(Objects::nonNull)
            && Arrays.stream(vals).distinct().count() == vals.length
            : Arrays.asList(vals);
            values = vals;
            return this;
        }

        @Override
        public int size() {
            assert null != values;
            return values.length;
        }

        @Override
        public boolean isEmpty() {
            assert null != values;
            return false;
        }

        @Override
        public boolean isUnique() {
            // There are always at least two values here, so this is never unique and unique
            // throws.
            return false;
        }

        @Override
        public @NonNull T unique() throws NoSuchElementException {
            throw new NoSuchElementException();
        }

        @Override
        public Iterator<T> iterator() {
            assert null != values;
            return new Iterator<T>() {
                private int consumed = 0;
                // Walks the array by index; calling next past the end throws
                // NoSuchElementException, as the Iterator contract requires.
                @Override public boolean hasNext() { return consumed < values.length; }
                @Override public T next() {
                    if (consumed < values.length) {
                        return values[consumed++];
                    }
                    throw new NoSuchElementException();
                }
            };
        }

        @Override
        public Spliterator<T> spliterator() {
            assert null != values;
            return new Spliterator<T>() {

                private int consumed = 0;

                @Override
                public boolean tryAdvance(Consumer<? super T> action) {
                    if (consumed >= values.length) {
                        return false;
                    }
                    action.accept(values[consumed++]);
                    return true;
                }

                @Nullable
                @Override
                public Spliterator<T> trySplit() {
                    return null;
                }

                @Override
                public long estimateSize() {
                    // Counts what is left, e.g. three values after one tryAdvance gives 2.
                    return values.length - consumed;
                }

                @Override
                public int characteristics() {
                    return SIZED | SUBSIZED | NONNULL | DISTINCT | IMMUTABLE;
                }
            };
        }
    }

    /**
     * Collects values in insertion order; duplicates and nulls are rejected only by assertions,
     * and the contains check scans the whole list on each add.
     */
    public static final class MutableListStatValues<T>
    extends StatValues<T> {

        private final List<T> items = new ArrayList<>();

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        public MutableListStatValues<T> add(final T item) {
            assert !items.contains(item) : item + " @ " + items;
            assert null != item;
            items.add(item);
            return this;
        }

        @Override
        public boolean isUnique() {
            // Exactly one element counts as unique; zero or several do not, and unique then
            // throws.
            return items.size() == 1;
        }

        @Override
        public T unique() throws NoSuchElementException {
            if (items.size() == 1) {
                return items.get(0);
            }
            throw new NoSuchElementException();
        }

        @Override
        public Iterator<T> iterator() {
            // Wrapped so that callers cannot remove items through the iterator.
            return Iterators.unmodifiableIterator(items.iterator());
        }

        @Override
        public Spliterator<T> spliterator() {
            return Spliterators.spliterator(items, Spliterator.NONNULL | Spliterator.DISTINCT | Spliterator.IMMUTABLE);
        }
    }

    /**
     * Collects values in a HashSet, so adding a value already present changes nothing and
     * iteration follows hash order.
     */
    public static final class MutableSetStatValues<T>
    extends StatValues<T> {

        private final Set<T> items = new HashSet<>();

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public boolean isUnique() {
            return items.size() == 1;
        }

        public MutableSetStatValues<T> add(final T item) {
            items.add(item);
            return this;
        }

        /**
         * Replaces the whole contents; the parameter shadows the field, hence the explicit
         * this.items.
         */
        public MutableSetStatValues<T> set(final Collection<? extends T> items) {
            assert !items.contains(null) : items;
            this.items.clear();
            this.items.addAll(items);
            return this;
        }


        @Override
        public T unique() throws NoSuchElementException {
            if (items.size() == 1) {
                // With exactly one element, the first iterator result is that element.
                return items.iterator().next();
            }
            throw new NoSuchElementException();
        }

        @Override
        public Iterator<T> iterator() {
            return Iterators.unmodifiableIterator(items.iterator());
        }

        @Override
        public Spliterator<T> spliterator() {
            return Spliterators.spliterator(items, Spliterator.NONNULL | Spliterator.DISTINCT | Spliterator.IMMUTABLE);
        }
    }

    /**
     * Wraps the Guava ImmutableSet built from the given set in the constructor, so its contents
     * cannot change afterwards.
     */
    public static final class ImmutableSetStatValues<T>
    extends StatValues<@NonNull T> {

        private final ImmutableSet<@NonNull T> items;

        public ImmutableSetStatValues(final Set<@NonNull ? extends T> items) {
            this.items = Immutable.immutableSetCopy(items);
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public boolean isUnique() {
            return items.size() == 1;
        }

        @Override
        public T unique() throws NoSuchElementException {
            if (items.size() == 1) {
                return items.iterator().next();
            }
            throw new NoSuchElementException();
        }

        @Override
        public Iterator<@Nullable T> iterator() {
            // The raw casts only adapt the nullness annotations on the element type; the elements
            // are those of the immutable set.
            return (Iterator) items.iterator();
        }

        @Override
        public Spliterator<T> spliterator() {
            return (Spliterator) Spliterators.spliterator(items, Spliterator.NONNULL | Spliterator.DISTINCT | Spliterator.IMMUTABLE);
        }
    }

    /**
     * The unchecked cast works because NoStatValues stores and returns no T, so one instance can
     * serve every element type.
     */
    @SuppressWarnings("unchecked")
    public static <T> NoStatValues<T> noStatValues() {
        return (NoStatValues<T>)NoStatValues.SINGLETON;
    }

    /**
     * Shared the same way as noStatValues; its only element is null, which fits any T.
     */
    @SuppressWarnings("unchecked")
    public static <T> NullStatValues<T> nullStatValue() {
        return (NullStatValues<T>)NullStatValues.SINGLETON;
    }

    public static <@NonNull T> SingletonStatValues<T> singleton(final T value) {
        assert null != value;
        return new SingletonStatValues<>(value);
    }

    /**
     * Picks the shape from the arguments: none gives NoStatValues, one non-null gives
     * SingletonStatValues, one null gives NullStatValues, and two or more go into
     * ImmutableSetStatValues, where the set keeps one copy of repeats, so immutable(a, a) has size
     * 1 and is unique.
     */
    @SafeVarargs
    public static <T> StatValues<T> immutable(T... values) {    // FIXME switch on params with if/else of immutable(T first, T... rest)
        if (values.length == 0) {
            return noStatValues();
        }
        if (values.length == 1) {
            final T value = values[0];
            if (null != value) {
                return singleton(value);
            }
            return nullStatValue();
        }
        return new ImmutableSetStatValues<>(Immutable.immutableSetCopy(values));
    }

    public abstract int size();

    public abstract boolean isEmpty();

    public abstract boolean isUnique();

    /**
     * In the variants here, unique returns the sole value when isUnique is true (null for
     * NullStatValues) and throws NoSuchElementException otherwise.
     */
    public abstract @Nullable T unique() throws NoSuchElementException;

    @Override
    public abstract Iterator<@Nullable T> iterator();

    @Override
    public abstract Spliterator<@Nullable T> spliterator();

    public final Stream<? extends @Nullable T> stream() {
        // Always sequential; the spliterators defined in this class never split, since their
        // trySplit returns null.
        return StreamSupport.stream(spliterator(), false);
    }

    @Override
    public final boolean equals(@Nullable Object obj) throws UnsupportedOperationException {
        // Always throws, so instances cannot be compared by equals or used in hash-based
        // collections.
        throw new UnsupportedOperationException();
    }

    @Override
    public final int hashCode() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public final @NonNull String toString() {
        // Joins the string form of each value, with null printed as the text null; e.g. values a
        // and b give [a, b], and NoStatValues gives [].
        return stream().map(Objects::toString).collect(Collectors.joining(", ", "[", "]"));
    }
}
