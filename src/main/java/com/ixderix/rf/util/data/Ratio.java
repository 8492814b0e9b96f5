/*
 * Abstract Number holding a dividend, a divisor and their quotient, which is computed once at
 * construction; every Number accessor returns that quotient. Subclasses supply instantiate so that
 * accumulate can add two ratios part by part and return the same class, e.g. 1/2 plus 3/4 gives
 * 4/6 rather than 5/4. Soy templates render it through RatioSoyDataMapper, which outputs the
 * quotient.
 */
package com.ixderix.rf.util.data;

import com.atlassian.soy.renderer.CustomSoyDataMapper;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

@CustomSoyDataMapper(RatioSoyDataMapper.NAME)
public abstract class Ratio extends Number {

    /**
     * Integer.MAX_VALUE boxed as an Integer, stored as the ratio when the divisor is zero.
     */
    public static final Number NOT_AVAILABLE = 0x7FFFFFFF;

    protected final @Nullable Number divident;
    protected final Number divisor;
    private final Number ratio;

    /**
     * Package-private, so only classes in this package build ratios with a real divisor; a zero
     * divisor, 0.0 included, throws.
     */
    Ratio(@Nullable Number divident, Number nonZeroDivisor) throws IllegalArgumentException {
        final double divisorValue = nonZeroDivisor.doubleValue();
        if (divisorValue == 0) {
            throw new IllegalArgumentException("The divisor cannot be zero.");
        }
        this.divident = divident;
        this.divisor = nonZeroDivisor;
        // A null or zero dividend stores the Integer 0, not a Double.
        if (null == divident || divident.doubleValue() == 0) this.ratio = 0;
        else this.ratio = divident.doubleValue() / divisorValue;
    }

    /**
     * For a zero divisor: the divisor becomes 0 and the ratio NOT_AVAILABLE, so intValue returns
     * Integer.MAX_VALUE.
     */
    protected Ratio(@Nullable Number divident) throws IllegalArgumentException {
        this.ratio = NOT_AVAILABLE;
        this.divisor = 0;
        this.divident = divident;
    }

    @Override
    public final int intValue() {
        return ratio.intValue();
    }

    @Override
    public final long longValue() {
        return ratio.longValue();
    }

    @Override
    public final float floatValue() {
        return ratio.floatValue();
    }

    @Override
    public final double doubleValue() {
        return ratio.doubleValue();
    }

    @Override
    public final byte byteValue() {
        return ratio.byteValue();
    }

    @Override
    public final short shortValue() {
        return ratio.shortValue();
    }

    public final Number getRatio() {
        return ratio;
    }

    protected abstract Ratio instantiate(@Nullable Number divident, Number divisor);

    /**
     * Both operands must be the same class. Dividends are summed with null treated as absent, and
     * divisors are always summed, so two zero-divisor ratios reach the constructor with divisor 0
     * and throw.
     */
    public final Ratio accumulate(Ratio other) {
        assert getClass() == other.getClass() : this + " ?+? " + other + " @@ " + getClass() + " / " + other.getClass();
        final @Nullable Number newDivident = nullableSum(divident, other.divident);
        final Number newDivisor = nonNullSum(divisor, other.divisor);
        final Ratio result = instantiate(newDivident, newDivisor);
        assert getClass() == result.getClass() : this + " ?+> " + result + " @@ " + getClass() + " / " + result.getClass();
        return result;
    }

    private static @Nullable Number nullableSum(@Nullable Number a, @Nullable Number b) {
        if (null == a) return b;
        if (null == b) return a;
        return nonNullSum(a, b);
    }

    private static Number nonNullSum(Number a, Number b) {
        // Long plus Long stays a Long; any other mix becomes a Double, e.g. the Integers 2 and 3
        // give 5.0.
        if (a instanceof Long && b instanceof Long) {
            return a.longValue() + b.longValue();
        } else {
            return a.doubleValue() + b.doubleValue();
        }
    }

    @Override
    public @NonNull String toString() {
        return ratio.toString();
    }

    /**
     * Dividend and divisor are compared with Number equals, which depends on the boxed type: 4/6
     * as Longs equals neither 4.0/6.0 nor 2/3.
     */
    @Override
    public final boolean equals(@Nullable Object obj) {
        if (null == obj || obj.getClass() != getClass()) {
            return false;
        }
        final Ratio other = (Ratio) obj;
        return Objects.equals(this.divident, other.divident) && Objects.equals(this.divisor, other.divisor);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getClass(), divident, divisor);
    }

}
