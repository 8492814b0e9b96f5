/*
 * Builds the controller item for a smart filter, either from a working filter with its clauses or
 * from a definition that failed with an error. Both factories write id, seq, name and the colors
 * and labels flags in the same order. The first also adds the clause beans built by
 * SmartFilterClauseBean.of, and the second adds the error message resolved for the request. The
 * map goes to ControllerItemBean with the SMART type, while the filter and the clause count are
 * kept out of the JSON.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.exceptions.detail.SmartFilterException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public final class SmartFilterBean extends ControllerItemBean {
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final SmartFilterDef filter;

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final int clauseCount;

    private SmartFilterBean(final SmartFilterDef filter, final Map<String, Object> json, final int clauseCount) {
        super(ControllerItemType.SMART, json);

        this.filter = filter;
        this.clauseCount = clauseCount;
    }

    public static SmartFilterBean of(final SmartFilter filter, final JqlHelper jql, final RequestCtx ctx) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", filter.getId());
        json.put("seq", filter.getSequence());
        json.put("name", filter.getName());
        json.put("colors", filter.getTagTypes().hasColors());
        json.put("labels", filter.getTagTypes().hasLabels());

        // There is one clause bean per entry of getValidFilterClauses, and clauseCount is the
        // length of this array.
        final SmartFilterClauseBean[] clauses = filter.getValidFilterClauses().stream()
                .map(clause -> SmartFilterClauseBean.of(clause, jql, ctx))
                .toArray(SmartFilterClauseBean[]::new);

        json.put("clauses", clauses);

        return new SmartFilterBean(filter, json, clauses.length);
    }

    /**
     * Handles the case where a smart filter is broken in some manner: the bean carries the error message and no clauses.
     */
    @SuppressWarnings("null")
    public static SmartFilterBean of(final SmartFilterDef filter, final SmartFilterException e, final RequestCtx ctx) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", filter.getId());
        json.put("seq", filter.getSequence());
        json.put("name", filter.getName());
        json.put("colors", filter.getTagTypes().hasColors());
        json.put("labels", filter.getTagTypes().hasLabels());
        // The error variant has no clauses key and a clause count of zero. The message is resolved
        // for the request context like other display text.
        json.put("error", e.getMsg().get(ctx));

        return new SmartFilterBean(filter, json, 0);
    }
}
