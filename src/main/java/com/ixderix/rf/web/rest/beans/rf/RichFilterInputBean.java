/*
 * Holds the editable fields of a rich filter read from a request body. An incoming 'id' key is
 * ignored rather than bound. Every field stays null when its key is missing, so absent values can
 * be told apart from supplied ones.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;

import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

@JsonIgnoreProperties("id")
@com.fasterxml.jackson.annotation.JsonIgnoreProperties("id")
public final class RichFilterInputBean extends ReflectionToString {

    @JsonProperty("name")
    @com.fasterxml.jackson.annotation.JsonProperty("name")
    public @Nullable String name;

    @JsonProperty("description")
    @com.fasterxml.jackson.annotation.JsonProperty("description")
    public @Nullable String description;

    /**
     * Bound from the JSON key 'jiraFilter', not 'jiraFilterId'.
     */
    @JsonProperty("jiraFilter")
    @com.fasterxml.jackson.annotation.JsonProperty("jiraFilter")
    public @Nullable Long jiraFilterId;

    @JsonProperty("admins")
    @com.fasterxml.jackson.annotation.JsonProperty("admins")
    public @Nullable Set<String> adminUserNames;

    @JsonProperty("advancedOptions")
    @com.fasterxml.jackson.annotation.JsonProperty("advancedOptions")
    public @Nullable Map<String, @Nullable Object> advancedOptions;

}
