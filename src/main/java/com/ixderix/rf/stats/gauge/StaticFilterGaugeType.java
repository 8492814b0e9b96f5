/*
 * Gauge type that takes its label, color and gauge clause from a static filter and supplies no
 * total clause.
 */
package com.ixderix.rf.stats.gauge;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.stats.axis.StaticFilterGaugeStatAxis;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

public final class StaticFilterGaugeType extends GlobalGaugeType {

    private final StaticFilter staticFilter;

    StaticFilterGaugeType(final StaticFilter staticFilter) {
        super(GaugeTypeKey.staticFilter(staticFilter));
        this.staticFilter = staticFilter;
        // Checked only when assertions are enabled; otherwise a static filter with an empty split
        // clause is accepted.
        assert staticFilter.getSplitClause().isNotEmpty() : this;
    }

    @Override
    public Msg getLabel() {
        return Msg.exact(staticFilter.getLabel());
    }

    @Override
    public String getCssClass() {
        return "qrf-gauge-static-filter";
    }

    @Override
    public String getCssColor() {
        return staticFilter.getColor();
    }

    public StaticFilter getStaticFilter() {
        return staticFilter;
    }

    @Override
    public Optional<Clause> getGaugeSplitClauses() {
        return staticFilter.optJqlClause();
    }

    @Override
    public Optional<Clause> getTotalSplitClauses() {
        return Optional.empty();
    }

    @Override
    public StaticFilterGaugeStatAxis makeStatAxis() {
        // Overrides with the narrower return type, so callers holding this type get the static
        // filter axis directly.
        return new StaticFilterGaugeStatAxis(this);
    }

}
