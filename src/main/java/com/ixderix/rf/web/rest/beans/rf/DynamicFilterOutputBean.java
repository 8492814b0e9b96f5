/*
 * Describes a dynamic filter to the client as a flat, ordered map of properties. The main factory
 * fills the map from the filter definition and, when a handler exists, from its type, its display
 * name resolved for the request and its extra JSON; without a handler the filter is marked
 * invalid. A second factory copies the map and adds field and searcher info for a custom field. A
 * third wraps a filter that already carries its handler and has no error.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.quick.DynamicFilter;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.filters.DynamicFilterType;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

public class DynamicFilterOutputBean extends ReflectionToString {
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final DynamicFilterDef filter;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final @Nullable DynamicFilterHandler handler;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    protected DynamicFilterOutputBean(final DynamicFilterDef filter, final @Nullable DynamicFilterHandler handler, Map<String, ?> json) {
        super();
        this.filter = filter;
        this.handler = handler;
        this.json = json;
    }

    /**
     * Each map entry becomes a top-level property of the serialized object, so the held fields
     * themselves never appear.
     */
    @JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, ?> toJson() {
        return json;
    }

    public static DynamicFilterOutputBean of(final DynamicFilterDef filter, final @Nullable DynamicFilterHandler handler, final @Nullable String validationError, final RequestCtx ctx) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", filter.getId());
        json.put("seq", filter.getSequence());
        json.put("key", filter.getFilterKeyStr());
        final @Nullable Map<String, Object> options = filter.getOptions();
        // Options are left out when null or empty.
        if(null!=options && !options.isEmpty()) {
            json.put("options", options);
        }
        if(null!=validationError) {
            json.put("error", validationError);
        }
        if(null!=handler) {
            json.put("type", handler.getType());
            json.put("displayName", handler.getDisplayName().get(ctx));
            // The handler's own entries are added last, so any key they share with the entries
            // above replaces the earlier value.
            json.putAll(handler.getJsonInfo());
            json.putAll(handler.getFilterOptionsJson(filter));
        } else {
            json.put("type", DynamicFilterType.INVALID);
            json.put("displayName", filter.getFilterKeyStr());
            // Reaching here without a validation error trips this check only when assertions are
            // enabled; otherwise the bean is built with no error entry.
            assert null!=validationError : filter;
        }
        return new DynamicFilterOutputBean(filter, handler, json);
    }

    public static DynamicFilterOutputBean of(
        DynamicFilterOutputBean base,
        @Nullable CustomField customField,
        RequestCtx ctx
    ) {
        if(customField == null) {
            return base;
        }

        // Copying leaves the base bean's map unchanged, and a null custom field returns base
        // itself.
        Map<String, @Nullable Object> json = new LinkedHashMap<>(base.json);
        json.put("fieldInfo", SupportFieldInfo.getFieldInfos(customField, ctx));
        json.put("searcherInfo", SupportFieldInfo.getSearcherInfos(customField, ctx));
        return new DynamicFilterOutputBean(base.filter, base.handler, json);
    }

    public static DynamicFilterOutputBean of(final DynamicFilter validFilter, final RequestCtx ctx) {
        return of(validFilter, validFilter.getHandler(), null, ctx);
    }

}
