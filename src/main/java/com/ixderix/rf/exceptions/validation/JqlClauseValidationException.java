/*
 * Failures for a single JQL clause: too long, the order-by message, a syntax error, or a rejection
 * by Jira's validator. A syntax exception is wrapped whole, while a validator result is reduced to
 * one message.
 */
package com.ixderix.rf.exceptions.validation;

import com.atlassian.jira.util.MessageSet;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.i18n.Msg;

import org.apache.commons.lang3.StringUtils;

public final class JqlClauseValidationException extends MsgException {

    /**
     * Fallback used when the validator reports no non-blank error.
     */
    private static final Msg NO_DETAILS = Msg.of("com.ixderix.qrf.error.invalid.jql.clause.no-detail");

    private JqlClauseValidationException(Msg message) {

        super(message);
    }

    /**
     * Public, and also called by syntax(). It hands the syntax exception to the MsgException
     * constructor that takes an exception.
     */
    public JqlClauseValidationException(JqlSyntaxValidationException e) {

        super(e);
    }

    /**
     * The message reports ValidClause.MAX_LENGTH as the allowed limit.
     */
    public static JqlClauseValidationException tooLong() {

        return new JqlClauseValidationException(
            Msg.text(
                "com.ixderix.qrf.exception.ii.jql.clause.too-long",
                ValidClause.MAX_LENGTH
            )
        );
    }

    public static JqlClauseValidationException orderBy() {

        return new JqlClauseValidationException(
            Msg.of("com.ixderix.qrf.exception.ii.jql.clause.order-by")
        );
    }

    public static JqlClauseValidationException syntax(JqlSyntaxValidationException e) {

        return new JqlClauseValidationException(e);
    }

    /**
     * Takes the first non-blank error in the set's iteration order and wraps it with Msg.exact.
     * For example, errors {"", "Field x does not exist"} yield the second entry, while a set that
     * is empty or holds only blanks yields NO_DETAILS.
     */
    public static JqlClauseValidationException invalid(MessageSet validationResult) {

        Msg message =
            validationResult.getErrorMessages().stream()
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .map(Msg::exact)
                .orElse(NO_DETAILS);

        return new JqlClauseValidationException(Utils.nn(message));
    }
}
