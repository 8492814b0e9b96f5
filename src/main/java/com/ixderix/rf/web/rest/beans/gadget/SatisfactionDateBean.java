/*
 * Holds a satisfaction date as text already formatted for the current user, exposed as the date
 * property. Both Jackson versions leave the property out when the text is null.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class SatisfactionDateBean {

    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty(value = "date")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "date")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String date;

    public SatisfactionDateBean(final @Nullable Date satisfactionDate, final RequestCtx ctx) {
        // The formatter is chosen for the user in the request context, so one date can render
        // differently for different users. DATE style keeps only the date part of the value.
        final DateTimeFormatter dtFormatter = ctx.dateTimeFormat.forUser(ctx.getUser());
        this.date = dtFormatter.withStyle(DateTimeStyle.DATE).format(satisfactionDate);
    }

}
