/*
 * The "no split" choice: a single shared instance that leaves statistics undivided. It has no
 * slices and no legend, and uses the plain statistic name as its axis name. It cannot build a stat
 * axis, so callers must check for this type before asking for one.
 */
package com.ixderix.rf.stats.split;

import com.ixderix.rf.stats.axis.SplitTypeStatAxis;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

/// Singleton
public final class SplitTypeNone extends SplitType {

    public static final SplitTypeNone SINGLETON = new SplitTypeNone();

    private static final Msg NAME = Msg.of("com.ixderix.qrf.gadget.pref.split-type.none.label");

    private SplitTypeNone() {
        super(SplitTypeKey.NONE, true);
    }

    @Override
    public Msg getDisplayName() {
        return NAME;
    }

    @Override
    public Msg getAxisName(final StatisticValue statVal) {
        // With no split, the axis is named after the statistic alone, for example "Issues" rather
        // than a combined label.
        return statVal.getName();
    }

    @Override
    public @NonNullByDefault(DefaultLocation.RETURN_TYPE) Optional<Msg> getLegendLabel() {
        return Optional.empty();
    }

    @Override
    public List<Slice> getEmptySlices() {
        return Collections.emptyList();
    }

    @Override
    public SplitTypeStatAxis makeStatAxis() {
        // There is no split axis for this type, so any call fails at once.
        throw new UnsupportedOperationException();
    }

}
