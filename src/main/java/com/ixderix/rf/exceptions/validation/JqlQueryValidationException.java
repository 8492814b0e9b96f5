/*
 * Validation failure for a whole JQL query, reduced to a single message from Jira's validation
 * result.
 */
package com.ixderix.rf.exceptions.validation;

import com.atlassian.jira.util.MessageSet;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import org.apache.commons.lang3.StringUtils;

public final class JqlQueryValidationException extends MsgException {

    private static final Msg NO_DETAILS = Msg.of("com.ixderix.qrf.error.invalid.jql.query.no-detail");

    private JqlQueryValidationException(Msg message) {
        super(message);
    }

    /**
     * Uses the first non-blank error in the set's iteration order. An empty set, or one holding
     * only blank entries, falls back to NO_DETAILS.
     */
    public static JqlQueryValidationException invalid(MessageSet validationResult) {

        Msg message =
            validationResult.getErrorMessages().stream()
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .map(Msg::exact)
                .orElse(NO_DETAILS);

        return new JqlQueryValidationException(Utils.nn(message));
    }
}
