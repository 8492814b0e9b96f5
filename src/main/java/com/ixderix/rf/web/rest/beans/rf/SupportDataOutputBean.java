/*
 * Holds a support-data response as two maps: rich filter data keyed by numeric id, and field info
 * pairs keyed by string. It also defines the JSON media type as both a string and a MediaType for
 * callers that need either.
 */
package com.ixderix.rf.web.rest.beans.rf;

import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class SupportDataOutputBean
{
    /**
     * The same media type as JSON_MEDIA_TYPE, in plain string form.
     */
    public static final String APPLICATION_JSON = "application/json";
    public static final MediaType JSON_MEDIA_TYPE = new MediaType("application", "json");

    /**
     * Values are typed as Object, so each entry serializes however its runtime class does.
     */
    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final Map<Long, Object> richFilters;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final Map<String, SupportJsonInfoPair> statValInfos;

    public SupportDataOutputBean(Map<Long, Object> richFilters, Map<String, SupportJsonInfoPair> statValInfos)
    {
        this.richFilters = richFilters;
        this.statValInfos = statValInfos;
    }

    /**
     * Groups a field's name and optional display name with the module details of its type and
     * searcher; any of the last three is null when unknown.
     */
    public static class SupportJsonInfoPair
    {
        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        public String fieldName;

        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        public @Nullable String displayName;

        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        public @Nullable SupportFieldInfo fieldInfo;

        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        public @Nullable SupportFieldInfo searcherInfo;

        public SupportJsonInfoPair(String fieldName,
                @Nullable String displayName,
                @Nullable SupportFieldInfo fieldInfo,
                @Nullable SupportFieldInfo searcherInfo)
        {
            this.fieldName = fieldName;
            this.displayName = displayName;
            this.fieldInfo = fieldInfo;
            this.searcherInfo = searcherInfo;
        }
    }
}
