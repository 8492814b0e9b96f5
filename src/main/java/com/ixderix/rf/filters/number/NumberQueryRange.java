/*
 * Range query; parse has already ordered the bounds so first is not above second. The label joins
 * both formatted bounds with a colon, such as "2:5".
 */
package com.ixderix.rf.filters.number;

import java.text.DecimalFormat;
import java.util.function.Supplier;

final class NumberQueryRange extends NumberQuery {
    public final Number first;
    public final Number second;

    public NumberQueryRange(String id, Number first, Number second) {
        super(id);
        this.first = first;
        this.second = second;
    }

    @Override
    public String getLabel(Supplier<DecimalFormat> displayFormat) {
        DecimalFormat formatter = displayFormat.get();
        return formatter.format(first) + ':' + formatter.format(second);
    }
}
