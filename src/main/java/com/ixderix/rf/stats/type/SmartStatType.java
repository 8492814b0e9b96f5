/*
 * Stat type built from a SmartFilter: keyed by that filter, always reporting SMART_FILTER as its
 * source, and showing the filter's name as exact text. Construction asserts that the filter has
 * label tag types and at least one valid clause. A new axis is created on each call, and the
 * simple axis is the smart axis with includeNone set to true.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.stats.axis.SmartFilterStatAxis;
import com.ixderix.rf.util.i18n.Msg;

public final class SmartStatType
extends AbstractStatType
implements SimpleStatType<SmartFilterClause> {

    private final SmartFilter smartFilter;

    public SmartStatType(final SmartFilter smartFilter) {
        super(StatTypeKey.forSmartFilter(smartFilter));

        this.smartFilter = smartFilter;
        assert smartFilter.getTagTypes().hasLabels() : this;
        assert !smartFilter.getValidFilterClauses().isEmpty() : this;
    }

    @Override
    public StatTypeSource getStatTypeSource() {
        return StatTypeSource.SMART_FILTER;
    }

    public SmartFilter getSmartFilter() {
        return smartFilter;
    }

    @Override
    public Msg getDisplayName() {
        return Msg.exact(smartFilter.getName());
    }

    @Override
    public SmartFilterStatAxis getSimpleStatAxis() {
        return getSmartStatAxis(true);
    }

    public SmartFilterStatAxis getSmartStatAxis(final boolean includeNone) {
        return new SmartFilterStatAxis(this, includeNone);
    }
}
