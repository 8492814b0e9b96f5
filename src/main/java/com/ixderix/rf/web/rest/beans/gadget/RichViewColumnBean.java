/*
 * Turns one rich view column into an ordered JSON map for the column list that RichViewBean.of
 * builds, resolving the column name and heading against the request context. The common keys type,
 * name and heading come first. Then come the definition keys and the total key, each only when
 * present, then a kind-specific id key from the visitor branch the column runs. The options map
 * comes last, and only when it has entries. The any-getter emits the map's entries as top-level
 * properties in that order.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;

public final class RichViewColumnBean extends ReflectionToString {
    @SuppressWarnings("unused")
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final RichViewColumn column;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    private RichViewColumnBean(final RichViewColumn column, final Map<String, ?> json) {
        super();
        this.column = column;
        this.json = json;
    }

    @JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, ?> toJson() {
        return this.json;
    }

    @SuppressWarnings("null")
    public static RichViewColumnBean of(final RichViewColumn column, final RequestCtx ctx) {
        final Map<String, Object> json = new LinkedHashMap<>();

        json.put("type", column.getColumnType());
        // The column name is resolved per request through get(ctx), so the same column can give
        // different text for different request contexts.
        json.put("name", column.getColumnName().get(ctx));
        json.put("heading", RichViewColumn.computeColumnHeading(column, ctx));

        column.optDefinition().ifPresent(def -> {
            json.put("id", def.getId());
            json.put("seq", def.getSequence());
        });

        // totalStatValKey appears only when the column has a total value; otherwise the key is
        // absent.
        column.optTotalValue().ifPresent(totalStatVal -> {
            json.put("totalStatValKey", totalStatVal.getKey());
        });

        // visit takes one handler per column kind. The handler run for this column adds a key that
        // differs by kind, fieldId, smartFilterId, customValueId or specialColumnTypeId, so the
        // key present in the output shows what the column is built from.
        column.visit(
                fieldColumn -> {
                    json.put("fieldId", fieldColumn.getFieldId());
                },
                smartColumn -> {
                    json.put("smartFilterId", smartColumn.getSmartFilterId());
                },
                customColumn -> {
                    json.put("customValueId", customColumn.getCustomValueId());
                },
                specialColumn -> {
                    json.put("specialColumnTypeId", specialColumn.getSpecialColumn());
                });

        final Map<String, Object> options = column.getOptions();
        // A null options map and an empty one are treated alike: the options key is left out, so
        // the output never holds an empty options object.
        if (null != options && MapUtils.isNotEmpty(options)) {
            json.put("options", options);
        }
        return new RichViewColumnBean(column, json);
    }
}
