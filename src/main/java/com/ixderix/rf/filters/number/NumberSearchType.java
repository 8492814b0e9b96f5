/*
 * Kinds of number search, each with a JSON key and a custom-field flag. Jackson, in either the
 * codehaus or the fasterxml flavour, writes a type as its key and reads it back through
 * forTypeString. Empty markers, decimals and negative values are allowed exactly for the
 * custom-field types, so VOTES and WATCHES accept only non-negative whole numbers and comparisons
 * or ranges of them.
 */
package com.ixderix.rf.filters.number;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public enum NumberSearchType {
    EXACT_NUMBER("exactnumber", true),
    NUMBER_RANGE("numberrange", true),
    VOTES("votes", false),
    WATCHES("watches", false);

    private final String key;
    private final boolean isCustomField;

    NumberSearchType(String key, boolean isCustomField) {
        this.key = key;
        this.isCustomField = isCustomField;
    }

    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public static NumberSearchType forTypeString(String key) {
        for (NumberSearchType type : NumberSearchType.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        // Any key that matches no type, null included, throws.
        throw new IllegalArgumentException("Invalid NumberSearchType key: '" + key + "'.");
    }

    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public String getKey() {
        return key;
    }

    public boolean isCustomField() {
        return isCustomField;
    }

    public boolean isSystemField() {
        return false == isCustomField();
    }

    public boolean allowEmpty() {
        return isCustomField();
    }

    public boolean allowDecimals() {
        return isCustomField();
    }

    public boolean isValidQuery(@Nullable String numberQuery) {
        return (null != numberQuery) && null != NumberQuery.parse(numberQuery, this);
    }
}
