/*
 * Serializes a rich queue for REST responses. Only the id is read from the RichQueueDef; the name,
 * JQL, colour and the queue's view beans arrive already built, with name and JQL wrapped in
 * ValidatedPropertyBean.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.util.data.ValidColor;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.NonNull;

public class RichQueueOutputBean {
    /**
     * Package-private, but the explicit annotation still makes Jackson write it as 'id'.
     */
    @JsonProperty("id")
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    final Integer id;

    @JsonProperty("name")
    @com.fasterxml.jackson.annotation.JsonProperty("name")
    public final ValidatedPropertyBean<String> name;

    @JsonProperty("cssColor")
    @com.fasterxml.jackson.annotation.JsonProperty("cssColor")
    public final ValidColor cssColor;

    @JsonProperty("jql")
    @com.fasterxml.jackson.annotation.JsonProperty("jql")
    public final ValidatedPropertyBean<String> jql;

    /**
     * The Java field is views, but the JSON key is 'queueViews'.
     */
    @JsonProperty("queueViews")
    @com.fasterxml.jackson.annotation.JsonProperty("queueViews")
    public final List<RichQueueViewOutputBean> views;

    public RichQueueOutputBean(final RichQueueDef queue, final ValidatedPropertyBean<String> name,
        final ValidColor color,
        final @NonNull ValidatedPropertyBean<String> jql, final List<RichQueueViewOutputBean> views) {
        this.id = queue.getId();
        this.name = name;
        this.jql = jql;
        this.cssColor = color;
        this.views = views;
    }
}
