/*
 * Serializes one smart filter clause as an ordered JSON map of id, seq, color, label and its JQL
 * text. The any-getter writes the entries as top-level properties in that order.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

public final class SmartFilterClauseBean extends ReflectionToString {
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final SmartFilterClause clause;

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    private SmartFilterClauseBean(final SmartFilterClause clause, final Map<String, ?> json) {
        this.clause = clause;
        this.json = json;
    }

    @JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, ?> toJson() {
        return this.json;
    }

    @SuppressWarnings("null")
    public static SmartFilterClauseBean of(final SmartFilterClause clause, final JqlHelper jql, final RequestCtx ctx) {
        // The value type allows null entries, so color, label or the other values can go into the
        // map as null.
        final Map<String, @Nullable Object> json = new LinkedHashMap<>();
        json.put("id", clause.getId());
        json.put("seq", clause.getSequence());
        json.put("color", clause.getCssColor());
        json.put("label", clause.getLabel());
        // The JQL comes from JqlHelper.optSanitizedClauseJql for the request user. When no text
        // comes back, jql is the empty string rather than null, so the key is always written with
        // a string.
        json.put("jql", jql.optSanitizedClauseJql(clause.optJqlClause(), ctx.user).orElse(""));

        return new SmartFilterClauseBean(clause, json);
    }
}
