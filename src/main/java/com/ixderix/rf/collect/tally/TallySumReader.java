/*
 * Reader that adds the values of two readers over the same tally.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.util.ReflectionToString;

import org.eclipse.jdt.annotation.Nullable;

final class TallySumReader extends ReflectionToString implements TallyReader {
    private final TallyReader augendReader;
    private final TallyReader addendReader;

    TallySumReader(TallyReader augendReader, TallyReader addendReader) {
        this.augendReader = augendReader;
        this.addendReader = addendReader;
    }

    @Override
    public @Nullable Number getValue(double[] tally) {
        final Number first = augendReader.getValue(tally);
        final Number second = addendReader.getValue(tally);

        // A missing side is treated as absent, not as 0: null and 7 give 7, two nulls give null,
        // and 2 and 3 give the double 5.0.
        if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        }
        return first.doubleValue() + second.doubleValue();
    }
}
