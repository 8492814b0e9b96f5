/*
 * Gauge type backed by a custom ratio: its label and color come from the ratio, and its gauge and
 * total split clauses come from the ratio's numerator and denominator JQL.
 */
package com.ixderix.rf.stats.gauge;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.config.filters.ratio.CustomRatio;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.stats.axis.GaugeStatAxis;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

public class RatioGaugeType extends GlobalGaugeType {

    private final CustomRatio customRatio;

    /**
     * Builds the shared RATIO_TYPE constant under the plain ratio key with no custom ratio
     * attached.
     */
    private RatioGaugeType() {
        super(GaugeTypeKey.RATIO);
        this.customRatio = null;
    }

    public RatioGaugeType(final CustomRatio customRatio) {
        super(GaugeTypeKey.ratio(customRatio));
        this.customRatio = customRatio;
    }

    public static final RatioGaugeType RATIO_TYPE = new RatioGaugeType();

    @Override
    public Msg getLabel() {
        return Msg.exact(customRatio.getLabel());
    }

    @Override
    public String getCssClass() {
        return "";
    }

    @Override
    public String getCssColor() {
        // Uses the ratio's custom CSS color when one is set and falls back to a fixed default
        // otherwise.
        return customRatio.getCustomColor()
                .map(CustomValueColor.CustomCssColor::getCssColor)
                .map(ValidColor::toString)
                .orElse("#0052CC");
    }

    @Override
    public Optional<Clause> getGaugeSplitClauses() {
        // Yields an empty Optional when the numerator input has no parsed clause; the denominator
        // below works the same way.
        return Optional.ofNullable(customRatio.getNumJql().getInput().parsedClause);
    }

    @Override
    public Optional<Clause> getTotalSplitClauses() {
        return Optional.ofNullable(customRatio.getDenomJql().getInput().parsedClause);
    }

    @Override
    public GaugeStatAxis makeStatAxis() {
        return null;
    }

}
