/*
 * Lists where a statistic type comes from, each with a short key string. Jackson writes that
 * string when the value is serialized, and date mapper sources are folded into this smaller set.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.stats.date.DateMapperSource;

import org.codehaus.jackson.annotate.JsonValue;

public enum StatTypeSource {
    SMART_FILTER("smart-filter"),
    ISSUE_FIELD("issue-field"),
    WORKLOG_ATTR("worklog-attr"),
    ADVANCED("advanced"),
    STATIC_FILTER("static-filter");

    private final String key;

    StatTypeSource(String key) {
        this.key = key;
    }

    public static StatTypeSource fromDateMapperSource(DateMapperSource dateMapperSource) {
        // Both SLA_FIELD and ISSUE_FIELD map to ISSUE_FIELD. Any other date mapper source raises
        // AssertionError.
        switch (dateMapperSource) {
            case ISSUE_FIELD:
            case SLA_FIELD:
                return ISSUE_FIELD;
            case WORKLOG_ATTR:
                return WORKLOG_ATTR;
            default:
                throw new AssertionError(dateMapperSource);
        }
    }

    /**
     * Both the codehaus and fasterxml Jackson annotations are present, so either library writes
     * just the key string.
     */
    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "StatTypeSource[" + key + "]";
    }
}
