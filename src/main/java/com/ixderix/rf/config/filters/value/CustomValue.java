package com.ixderix.rf.config.filters.value;

import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

/**
 * represents a configurable statistic
 */
public interface CustomValue extends CustomValueDef {

    /**
     * @return the label for this {@link CustomValue}
     */
    Msg getDisplayName();

    /**
     * @return the custom color  associated with this {@link CustomValue}
     */
    CustomValueColor getCustomColor();

    /**
     *
     * @return the {@link BaseValue} for this {@link CustomValue}
     */
    BaseValue getBaseValue();

    /**
     *
     * @return the {@link  TotalType} for this {@link CustomValue}
     */
    TotalType getTotalType();

    /**
     *
     * @return the jql  associated  with this {@link CustomValue}
     */
    ValueFilterClause getValueFilter();

    /**
     *
     * @return the parsed {@link com.ixderix.rf.stats.vals.StatValFormat} for this {@link CustomValue}
     */
    StatValFormat getFormat();

    @Override
    boolean equals( @Nullable Object o );

    @Override
    int hashCode();
}
