/*
 * Pairs a queue view's id, taken from its RichQueueViewDef, with an already-built bean for the
 * referenced rich view for JSON output.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.config.filters.queue.RichQueueViewDef;
import com.ixderix.rf.web.rest.beans.RichViewNameBean;

import org.codehaus.jackson.annotate.JsonProperty;

public class RichQueueViewOutputBean {
    @JsonProperty("id")
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    public Integer id;

    /**
     * Package-private and not final, yet the annotation still makes Jackson emit it as 'richView'.
     */
    @JsonProperty("richView")
    @com.fasterxml.jackson.annotation.JsonProperty("richView")
    ValidatedPropertyBean<RichViewNameBean> richView;


    public RichQueueViewOutputBean(final RichQueueViewDef view, final ValidatedPropertyBean<RichViewNameBean> richView) {
        this.id = view.getId();
        this.richView = richView;
    }
}
