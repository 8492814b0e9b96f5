/*
 * Describes a time series of a fixed number of intervals of one TimeSlice, anchored at a given now
 * and running into the past, into the future or around now. The local-date and date-time boundary
 * arrays are built by the frequency inside suppliers passed through Func.memoize, not in the
 * constructor. Each array holds one more boundary than there are intervals. getPresentIndex uses
 * the direction to pick the interval that contains now.
 */
package com.ixderix.rf.stats.date;

import com.ixderix.rf.util.func.Func;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The intervals in description of time series with specific {@link TimeDirection}
 * (past, future or around now).
 */
public final class FixedTimeIntervals extends TimeIntervals {

    private final TimeDirection direction;

    /**
     * Generate intervals around the date-time now.
     *
     * @param duration the number of fixed intervals (count) in direction
     */
    public FixedTimeIntervals(int duration, TimeSlice frequency,
            TimeDirection direction, ZonedDateTime now) {
        super(duration, frequency,
            Func.memoize(() -> {
                @NonNull LocalDate[] boundaries = frequency.makeLocalDateBoundaries(direction, duration, now);
                // N intervals need N + 1 boundaries, so a duration of 3 must give 4 non-null
                // entries; these checks run only with assertions enabled.
                assert boundaries.length == (duration + 1) : Arrays.asList(boundaries);
                assert Arrays.stream(boundaries).allMatch(Objects::nonNull) : Arrays.asList(boundaries);
                return boundaries;
            }),
            Func.memoize(() -> {
                @NonNull ZonedDateTime[] boundaries = frequency.makeDateTimeBoundaries(direction, duration, now);
                assert boundaries.length == (duration + 1) : Arrays.asList(boundaries);
                assert Arrays.stream(boundaries).allMatch(Objects::nonNull) : Arrays.asList(boundaries);
                return boundaries;
            }), now);
        this.direction = direction;
    }

    public TimeDirection getDirection() {
        return direction;
    }

    @Override
    public @NonNull LocalDateTime[] getAlignedLocalDateTimeBoundaries() {
        // Returns the local date-time boundaries unchanged as the aligned ones.
        return getLocalDateTimeBoundaries();
    }

    @Override
    public int getPresentIndex() {
        // For a count of 5: FUTURE gives 0, PAST gives 4 and PRESENT gives 2. Integer division
        // makes a count of 4 give 2 for PRESENT.
        switch (getDirection()) {
        case FUTURE:
            return 0;
        case PAST:
            return getCount() - 1;
        case PRESENT:
            return (getCount() / 2);
        default:
            throw new AssertionError(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + duration + " " + frequency + " @ " + now + "]";
    }
}
