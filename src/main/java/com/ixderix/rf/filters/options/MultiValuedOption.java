/*
 * Classifies a field as single- or multi-valued and holds the match modes each kind allows, taken
 * from the FilterMatchMode sets; usefulMatchModes returns that same set.
 */
package com.ixderix.rf.filters.options;

import com.google.common.collect.ImmutableSet;

public enum MultiValuedOption
{
    SINGLE_VALUED(FilterMatchMode.SINGLE_VALUE_FIELD),
    MULTI_VALUED(FilterMatchMode.MULTI_VALUE_FIELD);

    public final ImmutableSet<FilterMatchMode> defaultMatchModes;

    private MultiValuedOption(ImmutableSet<FilterMatchMode> defaultMatchModes)
    {
        this.defaultMatchModes = defaultMatchModes;
    }

    public ImmutableSet<FilterMatchMode> usefulMatchModes()
    {
        return defaultMatchModes;
    }
}
