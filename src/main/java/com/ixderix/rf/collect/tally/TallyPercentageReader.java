/*
 * Ratio reader producing a Percentage from a partial and a total value. The plain form leaves it
 * to the parent to drop a zero or missing divisor, while zeroSafeDivisor treats missing values as
 * 0 and handles a zero divisor itself.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.util.data.Percentage;

import java.util.function.BiFunction;

import org.eclipse.jdt.annotation.Nullable;

public final class TallyPercentageReader extends TallyRatioReader<Percentage> {

    /**
     * Set by each constructor and used by getRatio in place of the parent's divide, which both
     * constructors leave null.
     */
    final BiFunction<Number, Number, Percentage> divide;

    public TallyPercentageReader(TallyReader dividentReader, TallyReader divisorReader) {
        super(dividentReader, divisorReader);
        this.divide = Percentage::of;
    }

    private TallyPercentageReader(TallyReader dividentReader, TallyReader divisorReader,
            BiFunction<Number, Number, Percentage> divideSafe) {
        // Passing true makes the parent substitute 0 for missing readings and let a zero divisor
        // through to divideSafe.
        super(dividentReader, divisorReader, null, true);
        this.divide = divideSafe;
    }

    public static TallyPercentageReader zeroSafeDivisor(TallyReader dividentReader, TallyReader divisorReader) {
        return new TallyPercentageReader(dividentReader, divisorReader, (divident, divisor) -> {
            // Example: a divisor of 0 with a dividend of 5 gives Percentage.ofZeroDivisor(5),
            // while a divisor of 20 gives Percentage.of(5, 20).
            if (divisor.doubleValue() != 0) {
                return Percentage.of(divident, divisor);
            } else {
                return Percentage.ofZeroDivisor(divident);
            }
        });
    }

    @Override
    public Percentage getRatio(@Nullable Number divident, Number nonZeroDivisor) {
        return this.divide.apply(divident, nonZeroDivisor);
    }
}
