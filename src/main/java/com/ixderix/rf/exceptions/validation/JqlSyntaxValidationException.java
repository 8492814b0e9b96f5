/*
 * Turns a JQL parse failure, or another message exception, into one syntax Msg. Both factories
 * copy only the message and chain no cause.
 */
package com.ixderix.rf.exceptions.validation;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

/**
 * Exception indicating JQL query or clause having invalid syntax
 */
public final class JqlSyntaxValidationException extends MsgException {

    private static final Msg NO_DETAILS = Msg.of("com.ixderix.qrf.error.invalid.jql.syntax.no-detail");

    private JqlSyntaxValidationException(Msg message) {

        super(message);
    }

    /**
     * Optional.of throws on a null exception. If getParseErrorMessage or Msg.jqlParseError returns
     * null, the chain becomes empty and NO_DETAILS is used.
     */
    public static JqlSyntaxValidationException of(JqlParseException exception) {

        Msg message =
            Optional.of(exception)
                .map(JqlParseException::getParseErrorMessage)
                .map(Msg::jqlParseError)
                .orElse(NO_DETAILS);

        return new JqlSyntaxValidationException(Utils.nn(message));
    }

    /**
     * Reuses the other exception's Msg as is.
     */
    public static JqlSyntaxValidationException of(MsgException exception) {

        return new JqlSyntaxValidationException(Utils.nn(exception.getMsg()));
    }
}
