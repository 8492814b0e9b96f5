/*
 * Builds the JSON form of a rich view for a REST response. The static factory fills an
 * insertion-ordered map in a fixed order: the view's valid columns, each turned into a column bean
 * with the same request context, then a totals-row flag, then the stored definition's id, sequence
 * and name when one exists. Jackson writes that map's entries as the bean's own top-level
 * properties through the any-getter, so the order of the put calls is the key order in the output.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.config.filters.view.RichView;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;

public final class RichViewBean extends ReflectionToString {
    @SuppressWarnings("unused")
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final RichView view;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    private RichViewBean(final RichView view, final Map<String, ?> json) {
        super();
        this.view = view;
        this.json = json;
    }

    @JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, ?> toJson() {
        return this.json;
    }

    @SuppressWarnings("null")
    public static RichViewBean of(final RichView view, final RequestCtx ctx) {
        final Map<String, Object> json = new LinkedHashMap<>();

        json.put("columns", view.getValidColumns().stream()
                .map(column -> RichViewColumnBean.of(column, ctx))
                .toArray());

        json.put("hasTotalsRow", Boolean.valueOf(view.hasTotalsRow()));

        // When the view has no stored definition, id, seq and name are absent from the JSON rather
        // than written as null.
        view.optDefinition().ifPresent(def -> {
            json.put("id", def.getId());
            json.put("seq", def.getSequence());
            json.put("name", def.getName());
        });

        return new RichViewBean(view, json);
    }
}
