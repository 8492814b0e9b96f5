/*
 * A Ratio whose dividend is a summed value and whose divisor is a summed weight, so its number is
 * the weighted mean; two averages combine by adding both totals.
 */
package com.ixderix.rf.util.data;

import org.eclipse.jdt.annotation.Nullable;

public final class Average extends Ratio {

    private Average(@Nullable Number totalValue, Number totalWeight) {
        super(totalValue, totalWeight);
    }

    public static Average of(@Nullable Number totalValue, Number totalWeight) {
        return new Average(totalValue, totalWeight);
    }

    public @Nullable Number getTotalValue() {
        return divident;
    }

    public Number getTotalWeight() {
        return divisor;
    }

    /**
     * Called by Ratio.accumulate to build the combined Average from the summed totals.
     */
    @Override
    protected Average instantiate(@Nullable Number totalValue, Number totalWeight) {
        return new Average(totalValue, totalWeight);
    }

}
