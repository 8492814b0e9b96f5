/*
 * Reader that computes a ratio from two other readers applied to the same tally, handing the
 * division to a function or to a subclass's getRatio. When a zero divisor is not allowed, a
 * missing or zero divisor yields null; when it is allowed, missing readings count as 0.
 */
package com.ixderix.rf.collect.tally;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.data.Ratio;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class TallyRatioReader<R extends Ratio> extends ReflectionToString implements TallyReader {
    /**
     * May be null; getRatio is its only user, so a subclass that passes null must override
     * getRatio.
     */
    private final BiFunction<? super @Nullable Number, ? super @NonNull Number, @Nullable ? extends R> divide;

    private final Function<double[], R> getValueFn;
    public TallyRatioReader(TallyReader dividentReader, TallyReader divisorReader,
            BiFunction<? super @Nullable Number, ? super @NonNull Number, ? extends R> divide,
            boolean zeroableDivisor) {
        this.divide = divide;
        // The lambda calls getRatio only when getValue runs, after construction, so a subclass
        // override already sees its own fields set.
        this.getValueFn = tally -> {
            final @Nullable Number divident = Optional.ofNullable(dividentReader.getValue(tally))
                    .orElse(zeroableDivisor ? 0 : null);
            final @Nullable Number divisor = Optional.ofNullable(divisorReader.getValue(tally))
                    .orElse(zeroableDivisor ? 0 : null);
            // The divisor is turned into a Double before division. Example without zero allowed: a
            // null dividend with divisor 0 gives null, and a null dividend with divisor 4 gives
            // getRatio(null, 4.0).
            return Optional.ofNullable(divisor).map(Number::doubleValue)
                    .filter(v -> zeroableDivisor || v.doubleValue() != 0.0)
                    .map(d -> getRatio(divident, d)).orElse(null);
        };
    }

    protected TallyRatioReader(TallyReader dividentReader, TallyReader divisorReader) {
        this(dividentReader, divisorReader, null, false);
    }

    @Override
    public final @Nullable R getValue(double[] tally) {
        return getValueFn.apply(tally);
    }

    /**
     * Creates a {@link Ratio}-instance from an optional {@code @Nullable}-{@code divident} and a
     * {@code divisor}, which is non-zero unless the reader allows a zero divisor.
     */
    public R getRatio(@Nullable Number divident, Number nonZeroDivisor) {
        return this.divide.apply(divident, nonZeroDivisor);
    }
}
