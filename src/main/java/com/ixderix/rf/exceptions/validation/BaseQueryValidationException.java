/*
 * Reports a failed saved Jira filter. It keeps the detail exception as the cause and puts the
 * filter's name in the message.
 */
package com.ixderix.rf.exceptions.validation;

import com.atlassian.jira.issue.search.SearchRequest;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public class BaseQueryValidationException extends MsgException {

    private static final String DETAIL = "com.ixderix.qrf.error.invalid.jira-filter.detail";

    private BaseQueryValidationException(Throwable cause, Msg message) {

        super(cause, message);
    }

    /**
     * The message takes two arguments, the filter's name and the detail's own Msg, so it shows
     * which filter failed and why.
     */
    public static BaseQueryValidationException jiraFilter(SearchRequest jiraFilter, DetailException cause) {

        return new BaseQueryValidationException(
            cause,
            Msg.text(
                DETAIL,
                jiraFilter.getName(),
                cause.getMsg()
            )
        );
    }
}
