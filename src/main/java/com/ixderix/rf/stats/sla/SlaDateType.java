/*
 * Lists SLA date kinds, each with a string key, a single-date flag and a selector that picks from
 * SlaLuceneFields an optional function turning a custom field into a field name string.
 */
package com.ixderix.rf.stats.sla;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.plugin.rfsdd.sla.SlaLuceneFields;

import java.util.Optional;
import java.util.function.Function;

public enum SlaDateType {
    DONE_STOP("done:stop", true,
            luceneFields -> luceneFields.doneStopTimeStats);

    private final String key;
    private final boolean singleDate;
    private final Function<SlaLuceneFields, Optional<Function<CustomField, String>>> luceneFieldFunc;

    SlaDateType(String key, boolean singleDate,
            Function<SlaLuceneFields, Optional<Function<CustomField, String>>> luceneFieldFunc) {
        this.key = key;
        this.singleDate = singleDate;
        this.luceneFieldFunc = luceneFieldFunc;
    }

    public String getKey() {
        return this.key;
    }

    public boolean isSingleDate() {
        return singleDate;
    }

    /**
     * For DONE_STOP the selector returns luceneFields.doneStopTimeStats unchanged, so an empty
     * value stays empty.
     */
    public Optional<Function<CustomField, String>> getLuceneFieldFunc(SlaLuceneFields luceneFields) {
        return this.luceneFieldFunc.apply(luceneFields);
    }
}
