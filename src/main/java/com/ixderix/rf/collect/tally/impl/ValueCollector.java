/*
 * Base for collectors that read one value from an assigned slot of a tally array, where setOffset
 * fixes the slot once before values are read.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.util.ReflectionToString;

import org.eclipse.jdt.annotation.Nullable;

abstract class ValueCollector extends ReflectionToString implements OffsetCollector, TallyReader {
    
    /**
     * Negative means no slot is assigned yet, so getValue returns getDefaultValue instead.
     */
    protected int offset = -1;

    @Override
    public final int setOffset(int offset) {
        assert this.offset < 0 : this;
        assert offset >= 0 : this;
        this.offset = offset;
        // Returns the next free slot, e.g. offset 3 yields 4.
        return offset + 1;
    }

    @Override
    public final @Nullable Number getValue(double[] tally) {
        if (offset < 0) {
            return getDefaultValue();
        }
        return getOffsetValue(tally);
    }

    protected @Nullable Number getDefaultValue() {
        return null;
    }

    protected @Nullable Number getOffsetValue(double[] tally) {
        return tally[offset];
    }

}
