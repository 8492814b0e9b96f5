/*
 * Builds the JSON for a static filter as an ordered map that @JsonAnyGetter spreads into the
 * output: id and seq come from the definition, and label, color and jql come from the supplied
 * validated property beans. The only factory requires the caller to provide all three beans, and
 * the definition itself is excluded from serialization.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.util.ReflectionToString;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A REST-friendly decorator over a {@link StaticFilterDef}.
 */
public final class StaticFilterOutputBean extends ReflectionToString
{
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final StaticFilterDef filter;

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    private StaticFilterOutputBean(StaticFilterDef filter, Map<String, ?> json)
    {
        this.filter = filter;
        this.json = json;
    }

    @JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, ?> toJson()
    {
        return this.json;
    }

    public static StaticFilterOutputBean of(StaticFilterDef filter,
                                            ValidatedPropertyBean<String> label,
                                            ValidatedPropertyBean<String> color,
                                            ValidatedPropertyBean<String> jql)
    {
        // A LinkedHashMap, so the keys serialize as id, seq, label, color, jql.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", filter.getId());
        json.put("seq", filter.getSequence());
        json.put("label", label);
        // Same key as the input bean uses for the CSS color.
        json.put("color", color);
        json.put("jql", jql);

        return new StaticFilterOutputBean(filter, json);
    }
}
