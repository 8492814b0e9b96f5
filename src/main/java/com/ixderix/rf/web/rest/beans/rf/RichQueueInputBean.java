/*
 * Receives a rich queue's name, JQL, CSS colour and list of view ids from a request body. Every
 * field is null when its key is absent, and unlike the other input beans here no 'id' key is
 * declared as ignored.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class RichQueueInputBean extends ReflectionToString {
    @JsonProperty("name")
    @com.fasterxml.jackson.annotation.JsonProperty("name")
    public @Nullable String name;

    @JsonProperty("jql")
    @com.fasterxml.jackson.annotation.JsonProperty("jql")
    public @Nullable String jql;

    @JsonProperty("cssColor")
    @com.fasterxml.jackson.annotation.JsonProperty("cssColor")
    public @Nullable String cssColor;

    @JsonProperty("viewIds")
    @com.fasterxml.jackson.annotation.JsonProperty("viewIds")
    public @Nullable List<Integer> viewIds;
}
