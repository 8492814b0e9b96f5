package com.ixderix.rf.filters.options;

import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;

import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A null key may appear both in the selection and in the returned set.
 */
public interface FilterOptionKeysValidator
{
    /**
     * @return  A <code>Set</code> of the selected option keys that are invalid (by reference or state).
     *          May be <code>null</code> or empty if none of the selected keys is invalid.
     */
    @Nullable Set<@Nullable String>
    getInvalidOptionKeys(DynamicFilterDef dynamicFilter, Set<@Nullable String> selectedOptionKeys,
        @Nullable ApplicationUser user);
}
