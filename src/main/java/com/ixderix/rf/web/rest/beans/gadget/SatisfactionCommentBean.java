/*
 * Wraps a satisfaction comment string as a JSON object with one content property. Both the Jackson
 * 1 and Jackson 2 annotations leave content out when it is null, so a null comment serializes as
 * an empty object.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class SatisfactionCommentBean {
    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty(value = "content")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "content")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String content;

    public SatisfactionCommentBean(final @Nullable String satisfactionComment) {
        this.content = satisfactionComment;
    }

}
