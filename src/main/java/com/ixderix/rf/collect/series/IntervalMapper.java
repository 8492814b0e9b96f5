/*
 * Maps a slice term to the index of the time interval it falls in, given ascending boundaries
 * where n boundaries define n - 1 intervals. Both subclasses turn the term into a comparable value
 * and binary-search the boundaries. On an exact hit they return the boundary's index; otherwise
 * they return the index of the nearest boundary below, or BEFORE_INDEX when the term precedes the
 * first boundary. Every result comes from shared preallocated instances. One subclass compares
 * dates as yyyyMMdd strings and the other compares epoch milliseconds, and the static factories
 * choose between them by boundary type.
 */
package com.ixderix.rf.collect.series;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class IntervalMapper extends ReflectionToString {

    /**
     * Returned for a term earlier than the first boundary.
     */
    public static final OptionalInt BEFORE_INDEX = OptionalInt.of(-1);

    public final int intervalsCount;
    /**
     * One preallocated OptionalInt for each index from 0 through intervalsCount inclusive, so
     * lookups reuse shared instances instead of allocating one per term.
     */
    private final OptionalInt[] indexes;

    IntervalMapper(final int intervalsCount) {
        this.intervalsCount = intervalsCount;
        @SuppressWarnings("unchecked")
        final @NonNull OptionalInt[] indexes = IntStream.rangeClosed(0, intervalsCount).mapToObj(OptionalInt::of)
                .toArray(OptionalInt[]::new);
        this.indexes = indexes;
    }

    public abstract OptionalInt getTermInterval(final String sliceTerm);

    /**
     * Valid for indexes 0 through intervalsCount; the last slot serves terms at or past the final
     * boundary.
     */
    protected final OptionalInt getIntervalIndex(final int index) {
        return indexes[index];
    }

    public static final class LocalDateIndexMapper extends IntervalMapper {

        private final @NonNull String[] boundaries;
        private final Function<String, String> termToDateFn;

        public LocalDateIndexMapper(final LocalDate[] boundaries,
                final Optional<Function<String, String>> optTermToDateFn) {
            super(boundaries.length - 1);
            // Boundaries are stored as yyyyMMdd strings, whose natural order matches date order
            // for four-digit years, so the string binary search is chronological; the input must
            // be ascending.
            this.boundaries = new @NonNull String[boundaries.length];
            // Without a conversion function, the term is assumed to already be in the boundary
            // format.
            this.termToDateFn = optTermToDateFn.orElse(date -> date);
            for (int i = 0; i < boundaries.length; i++) {
                this.boundaries[i] = Utils
                        .nn(boundaries[i].format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            }
        }

        @Override
        public final OptionalInt getTermInterval(final String sliceTerm) {
            // Used only by the assertions below.
            final Comparator<String> cmp = Comparator.naturalOrder();
            final String time = termToDateFn.apply(sliceTerm);
            // With boundaries b0 < b1 < b2 (intervalsCount 2), b0 yields 0 and b2 yields 2. A term
            // between b1 and b2 yields 1, and a term past b2 also yields 2.
            final int res = Arrays.binarySearch(boundaries, time);
            if (res >= 0) {
                assert Objects.equals(time, boundaries[res])
                        : time + " ? " + res + " @ " + Arrays.toString(boundaries);
                assert res <= intervalsCount
                        : time + " ? " + res + "/" + intervalsCount + " @ " + Arrays.toString(boundaries);
                return getIntervalIndex(res);
            }
            // On a miss, binarySearch returns -(insertion point) - 1, so idx is the position of
            // the first boundary greater than the term.
            final int idx = -res - 1;
            if (idx == 0) {
                return BEFORE_INDEX;
            }
            assert idx <= boundaries.length
                    : time + " ? " + idx + "/" + boundaries.length + " @ " + Arrays.toString(boundaries);
            assert cmp.compare(boundaries[idx - 1], time) < 0 : time + " ? " + idx + " @ " + Arrays.toString(boundaries)
                    + " -> " + cmp.compare(boundaries[idx - 1], time);
            assert idx == boundaries.length
                    || cmp.compare(boundaries[idx], time) > 0 : time + " ? " + idx + " @ " + Arrays.toString(boundaries)
                            + " -> " + cmp.compare(boundaries[idx], time);
            // The result is the interval that starts at the boundary just below the term.
            return getIntervalIndex(idx - 1);
        }
    }

    public static final class DateTimeIndexMapper extends IntervalMapper {

        /**
         * Boundary instants as epoch milliseconds, compared numerically; they must be ascending.
         */
        private final long[] boundaries;
        private final Function<String, ? extends @Nullable Long> termToTimeFunc;

        public DateTimeIndexMapper(final ZonedDateTime[] boundaries,
                final Function<String, ? extends @Nullable Long> termToTimeFunc) {
            super(boundaries.length - 1);
            this.termToTimeFunc = termToTimeFunc;
            this.boundaries = new long[boundaries.length];
            for (int i = 0; i < boundaries.length; i++) {
                this.boundaries[i] = boundaries[i].toInstant().toEpochMilli();
            }
        }

        @Override
        public final OptionalInt getTermInterval(final String sliceTerm) {
            final Comparator<Long> cmp = Comparator.naturalOrder();
            final long time;
            // A term the function cannot convert, because it returns null or throws a
            // RuntimeException, maps to no interval instead of failing the collection.
            try {
                final Long value = termToTimeFunc.apply(sliceTerm);
                if (null == value) {
                    return OptionalInt.empty();
                }
                time = value;
            } catch (RuntimeException e) {
                return OptionalInt.empty();
            }
            // For boundaries 100, 200, 300: time 150 gives res -2, idx 1 and interval 0; time 50
            // gives idx 0 and BEFORE_INDEX; time 350 gives idx 3 and index 2; time 300 hits
            // exactly and also gives 2.
            final int res = Arrays.binarySearch(boundaries, time);
            if (res >= 0) {
                assert Objects.equals(time, boundaries[res])
                        : time + " ? " + res + " @ " + Arrays.toString(boundaries);
                assert res <= intervalsCount
                        : time + " ? " + res + "/" + intervalsCount + " @ " + Arrays.toString(boundaries);
                return getIntervalIndex(res);
            }
            final int idx = -res - 1;
            if (idx == 0) {
                return BEFORE_INDEX;
            }
            assert idx <= boundaries.length
                    : time + " ? " + idx + "/" + boundaries.length + " @ " + Arrays.toString(boundaries);
            assert cmp.compare(boundaries[idx - 1], time) < 0 : time + " ? " + idx + " @ " + Arrays.toString(boundaries)
                    + " -> " + cmp.compare(boundaries[idx - 1], time);
            assert idx == boundaries.length
                    || cmp.compare(boundaries[idx], time) > 0 : time + " ? " + idx + " @ " + Arrays.toString(boundaries)
                            + " -> " + cmp.compare(boundaries[idx], time);
            return getIntervalIndex(idx - 1);
        }
    }

    /**
     * The factories pick the subclass by boundary type; the LocalDate form without a function
     * compares raw terms as yyyyMMdd strings.
     */
    public static DateTimeIndexMapper of(final ZonedDateTime[] boundaries,
            final Function<String, ? extends @Nullable Long> termToTimeFunc) {
        return new DateTimeIndexMapper(boundaries, termToTimeFunc);
    }

    public static LocalDateIndexMapper of(final LocalDate[] boundaries) {
        return new LocalDateIndexMapper(boundaries, Optional.empty());
    }

    public static LocalDateIndexMapper of(final LocalDate[] boundaries,
            final Function<String, String> termToDateFunc) {
        return new LocalDateIndexMapper(boundaries, Optional.of(termToDateFunc));
    }

}
