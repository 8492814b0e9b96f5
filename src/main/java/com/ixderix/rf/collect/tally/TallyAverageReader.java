/*
 * Ratio reader that builds an Average from its dividend and divisor readers; the parent drops a
 * missing or zero divisor before getRatio is reached.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.util.data.Average;

import org.eclipse.jdt.annotation.Nullable;

public final class TallyAverageReader extends TallyRatioReader<Average> {
    public TallyAverageReader(TallyReader dividentReader, TallyReader divisorReader) {
        super(dividentReader, divisorReader);
    }

    @Override
    public Average getRatio(@Nullable Number divident, Number nonZeroDivisor) {
        return Average.of(divident, nonZeroDivisor);
    }
}
