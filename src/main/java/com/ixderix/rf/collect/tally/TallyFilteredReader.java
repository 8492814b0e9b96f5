package com.ixderix.rf.collect.tally;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Wraps another reader. The private constructor allows only the nested subclasses.
 */
public abstract class TallyFilteredReader implements TallyReader {
    protected final TallyReader unfiltered;

    private TallyFilteredReader(TallyReader unfiltered) {
        this.unfiltered = unfiltered;
    }

    private static final class TallyNonZeroCountFilteredReader extends TallyFilteredReader {
        private final TallyReader countFilter;

        private TallyNonZeroCountFilteredReader(TallyReader unfiltered, TallyReader countFilter) {
            super(unfiltered);
            this.countFilter = countFilter;
        }

        @Override
        public @Nullable Number getValue(double[] tally) {
            final Number count = this.countFilter.getValue(tally);
            // The count is truncated with longValue, so a count of 0.4 filters like 0 and gives
            // null. A null count also gives null.
            return (null != count && 0 != count.longValue()) ? this.unfiltered.getValue(tally) : null;
        }
    }

    public static TallyFilteredReader nonzeroCount(TallyReader unfiltered, TallyReader countFilter) {
        return new TallyNonZeroCountFilteredReader(unfiltered, countFilter);
    }
}
