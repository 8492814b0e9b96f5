/*
 * Reads one value from a tally array, or null when there is none; the static helpers build derived
 * readers that combine two readers over the same tally.
 */
package com.ixderix.rf.collect.tally;

import org.eclipse.jdt.annotation.Nullable;

public interface TallyReader {

    public @Nullable Number getValue(double[] tally);

    public static TallySumReader sum(TallyReader augendReader, TallyReader addendReader) {
        return new TallySumReader(augendReader, addendReader);
    }

    public static TallyAverageReader average(TallyReader totalSumReader, TallyReader totalWeightReader) {
        return new TallyAverageReader(totalSumReader, totalWeightReader);
    }

    public static TallyPercentageReader percentage(TallyReader partialValueReader, TallyReader totalValueReader) {
        return new TallyPercentageReader(partialValueReader, totalValueReader);
    }

    /**
     * Unlike percentage, which yields null for a zero or missing total, this form treats missing
     * values as 0 and handles a zero total itself.
     */
    public static TallyPercentageReader zeroSafeDivisor(TallyReader partialValueReader, TallyReader totalValueReader) {
        return TallyPercentageReader.zeroSafeDivisor(partialValueReader, totalValueReader);
    }

    /**
     * Yields the unfiltered value only while count reads non-zero, and null otherwise.
     */
    public static TallyFilteredReader nullIfZeroCount(TallyReader unfiltered, TallyReader count) {
        return TallyFilteredReader.nonzeroCount(unfiltered, count);
    }
}
