/*
 * Groups the values shown for special columns into one JSON object with the keys lastcomment,
 * satisfaction-comment and satisfaction-date, each left out when null. The Builder lets callers
 * set just the parts they have, field by field. build() passes all three to the constructor, so
 * any part not set stays null and does not appear in the output.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class SpecialColumnBean extends ReflectionToString {

    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty(value = "lastcomment")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "lastcomment")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final IssueCommentBean lastComment;

    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty(value = "satisfaction-comment")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "satisfaction-comment")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final SatisfactionCommentBean satisfactionComment;

    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty(value = "satisfaction-date")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "satisfaction-date")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final SatisfactionDateBean satisfactionDate;

    public SpecialColumnBean(
            final @Nullable IssueCommentBean comment,
            @Nullable final SatisfactionCommentBean satisfactionComment,
            @Nullable final SatisfactionDateBean satisfactionDate) {
        this.lastComment = comment;
        this.satisfactionComment = satisfactionComment;
        this.satisfactionDate = satisfactionDate;
    }

    /**
     * All Builder fields start null, so a fresh Builder builds an object with no keys. Each call
     * to build gives a new bean from the field values at that moment, so one Builder can be
     * reused.
     */
    public static class Builder {
        public @Nullable IssueCommentBean lastComment = null;
        @Nullable
        public SatisfactionCommentBean satisfactionComment;
        @Nullable
        public SatisfactionDateBean satisfactionDate;

        public SpecialColumnBean build() {
            return new SpecialColumnBean(lastComment, satisfactionComment, satisfactionDate);
        }
    }

}
