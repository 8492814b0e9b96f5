/*
 * Builds the JSON for a smart filter as an ordered map exposed through @JsonAnyGetter, with the
 * keys id, seq, name, colors, labels and clauses. The second factory converts a stored
 * SmartFilter, turning each valid clause into a SmartFilterClauseOutputBean, and then delegates to
 * the first. The wrapped definition is kept but excluded from the output.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.util.ReflectionToString;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A REST-friendly decorator over a {@link SmartFilterDef}.
 */
public final class SmartFilterOutputBean extends ReflectionToString
{
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final SmartFilterDef filter;

    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    private SmartFilterOutputBean(SmartFilterDef filter, Map<String, ?> json)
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

    public static SmartFilterOutputBean of(SmartFilterDef filter,
                                           ValidatedPropertyBean<String> name,
                                           SmartFilterClauseOutputBean[] clauses)
    {
        // Insertion order is kept, so the JSON keys follow the order of the puts.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", filter.getId());
        json.put("seq", filter.getSequence());
        json.put("name", name);
        // Both flags come from the filter's tag types and are written under the same "colors" and
        // "labels" keys that the input bean reads.
        json.put("colors", filter.getTagTypes().hasColors());
        json.put("labels", filter.getTagTypes().hasLabels());
        // Nested clause beans, each serialized through its own any-getter map.
        json.put("clauses", clauses);

        return new SmartFilterOutputBean(filter, json);
    }

    public static SmartFilterOutputBean of(SmartFilter filter)
    {
        // Only getValidFilterClauses is converted, and the array follows that collection's
        // iteration order.
        return of(filter,
                ValidatedPropertyBean.optional(filter.getName(), filter.getName()),
                filter.getValidFilterClauses().stream()
                        .map(SmartFilterClauseOutputBean::of)
                        .toArray(SmartFilterClauseOutputBean[]::new));
    }
}
