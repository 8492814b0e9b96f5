package com.ixderix.rf.config.filters.ratio;

import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.stats.base.RatioBaseValue;

/**
 * Adds typed counterparts to the raw strings of CustomRatioDef: base values, JQL filter clauses,
 * color and display format.
 */
public interface CustomRatio extends CustomRatioDef {

    /**
     * returns the label
     */
    @Override
    String getLabel();

    CustomValueColor getCustomColor();

    /**
     * returns the base value for the numerator
     */
    RatioBaseValue getNumBase();

    /**
     * returns the base value for the denominator
     */
    RatioBaseValue getDenomBase();

    /**
     * returns the jql for numerator
     */
    ValueFilterClause getNumJql();

    /**
     * returns the jql for denominator
     */
    ValueFilterClause getDenomJql();

    DisplayFormat getDisplayFormat();
}
