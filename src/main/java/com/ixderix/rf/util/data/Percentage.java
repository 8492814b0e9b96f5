/*
 * Holds a part and a total as a Ratio whose value is the plain fraction part divided by total, so
 * 3 of 4 gives 0.75, not 75. The factories differ in how they treat a zero, negative or null
 * total: of throws on a zero total, orNull and nullOnNeg return null instead, and ofZeroDivisor
 * keeps the part with an unavailable ratio.
 */
package com.ixderix.rf.util.data;

import org.eclipse.jdt.annotation.Nullable;

public final class Percentage extends Ratio {

    private Percentage(@Nullable Number partialValue, Number totalValue) {
        super(partialValue, totalValue);
    }

    private Percentage(@Nullable Number partialValue) {
        super(partialValue);
    }

    public static Percentage of(@Nullable Number partialValue, Number totalValue) {
        return new Percentage(partialValue, totalValue);
    }

    /**
     * Stores a divisor of 0 and the NOT_AVAILABLE ratio rather than throwing.
     */
    public static Percentage ofZeroDivisor(@Nullable Number partValue) {
        return new Percentage(partValue);
    }

    public static @Nullable Percentage orNull(@Nullable Number partialValue, @Nullable Number totalValue) {
        if (null != totalValue && 0 != totalValue.doubleValue()) return of(partialValue, totalValue);
        else return null;
    }

    /**
     * A negative part also gives null, while a null part passes through and yields ratio 0.
     */
    public static @Nullable Percentage nullOnNeg(@Nullable Number partialValue, @Nullable Number totalValue) {
        if (null == totalValue || totalValue.doubleValue() <= 0 || null != partialValue && partialValue.doubleValue() < 0) {
            return null;
        } else {
            return of(partialValue, totalValue);
        }
    }

    public @Nullable Number getPartialValue() {
        return divident;
    }

    public Number getTotalValue() {
        return divisor;
    }

    @Override
    protected Percentage instantiate(@Nullable Number partialValue, Number totalValue) {
        return new Percentage(partialValue, totalValue);
    }

}
