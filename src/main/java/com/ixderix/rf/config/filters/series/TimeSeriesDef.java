package com.ixderix.rf.config.filters.series;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Stored series definition. Only the filter JQL is nullable; every other getter is non-null under
 * the package default.
 */
public interface TimeSeriesDef
{
    /**
     * The series id
     */
    Integer getId();

    /**
     * the order  of the series in the list
     */
    Integer getSequence();

    String getCssColor();

    String getLabel();

    String getSeriesKey();

    String getValueKey();

    /**
     * The optional JQL filter
     */
    @Nullable String getFilterJql();
}
