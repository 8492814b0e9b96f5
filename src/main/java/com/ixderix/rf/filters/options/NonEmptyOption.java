/*
 * Tells whether a field's values might be empty or cannot be.
 */
package com.ixderix.rf.filters.options;

public enum NonEmptyOption
{
    CANNOT_HAVE_EMPTY_VALUES, MIGHT_HAVE_EMPTY_VALUES;
}
