package com.ixderix.rf.config.filters.ratio;

import org.eclipse.jdt.annotation.Nullable;

public interface CustomRatioDef {
    Integer getId();

    Integer getSequence();

    /**
     * returns the label of this RATIO object
     */
    String getLabel();

    @Nullable String getCustomColorDef();

    /**
     * returns the base value of the numerator
     */
    String getNumeratorBaseValueKey();

    /**
     * gets the jql query for the numerator
     */
    @Nullable String getNumeratorJql();

    /**
     * returns the base value of the denominator
     */
    String getDenominatorBaseValueKey();

    /**
     * gets the jql query for the denominator
     */
    @Nullable String getDenominatorJql();

    String getDisplayFormatKey();

    @Nullable String getDecimalFormatKey();
}
