package com.ixderix.rf.config.filters.value;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Raw stored form of a CustomValue; everything beyond id, sequence and label may be null. A null
 * color def parses to the default color.
 */
public interface CustomValueDef {

    /**
     * @return the id of  this {@link CustomValueDef}
     */
    Integer getId();

    /**
     * @return the sequence of  this {@link CustomValueDef}
     */
    Integer getSequence();

    /**
     * @return the name / label
     */
    String getLabel();

    /**
     * @return the custom color for this {@link CustomValue}
     */
    @Nullable
    String getCustomColorDef();

    /**
     * @return the {@link com.ixderix.rf.stats.base.BaseValue} as a string
     */
    @Nullable
    String getBaseValueKey();

    /**
     * @return the {@link com.ixderix.rf.stats.base.TotalType} as a string
     */
    @Nullable
    String getTotalTypeKey();

    /**
     * @return the {@link com.ixderix.rf.stats.vals.StatValFormat} as a string
     */
    @Nullable
    String getValueDisplayKey();

    /**
     * @return the JQL filter
     */
    @Nullable
    String getFilterJql();
}
