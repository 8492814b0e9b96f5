/*
 * Binds a request naming the views for a queue, either as a single viewId or as a list of viewIds.
 * Nothing here checks which one is given, and a posted 'id' is ignored.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

@JsonIgnoreProperties("id")
@com.fasterxml.jackson.annotation.JsonIgnoreProperties("id")
public class RichQueueViewInputBean extends ReflectionToString {
    @JsonProperty("viewId")
    @com.fasterxml.jackson.annotation.JsonProperty("viewId")
    public @Nullable Integer viewId;

    @JsonProperty("viewIds")
    @com.fasterxml.jackson.annotation.JsonProperty("viewIds")
    public @Nullable List<Integer> viewIds;
}
