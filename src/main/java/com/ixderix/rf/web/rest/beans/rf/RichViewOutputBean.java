/*
 * Builds the JSON for a rich view as an ordered map of id, sequence, name, columns and totals-row
 * flag. The map is exposed through the any-getter, while the RichViewDef itself stays out of the
 * output.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.config.filters.view.RichViewDef;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;

public final class RichViewOutputBean {

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final RichViewDef view;

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    private RichViewOutputBean(RichViewDef view, Map<String, ?> json) {
        this.view = view;
        this.json = json;
    }

    @JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, ?> toJson() {
        return json;
    }

    public static RichViewOutputBean of(
        final RichViewDef view,
        final ValidatedPropertyBean<String> name,
        final RichViewColumnOutputBean[] columns
    ) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", view.getId());
        json.put("seq", view.getSequence());
        json.put("name", name);
        json.put("columns", columns);
        // Taken from the view definition and always written, even when false, unlike the omitted
        // optional keys in the column bean.
        json.put("showTotalsRow", view.hasTotalsRow());
        return new RichViewOutputBean(view, json);
    }

}
