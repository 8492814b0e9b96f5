/*
 * Failures for duplicated view columns. Both overloads use the same message key: one names a Jira
 * field and the other takes a ready label.
 */
package com.ixderix.rf.exceptions.validation;

import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public final class RichViewValidationException extends MsgException {

    private static final String DUPLICATE_ERROR = "com.ixderix.qrf.exception.ii.field.duplicate.column";

    private RichViewValidationException(@Nullable InternalException cause, Msg message) {

        super(cause, message);
    }

    /**
     * Uses the field's display name as the argument.
     */
    public static RichViewValidationException duplicate(NavigableField field) {

        return new RichViewValidationException(
            null,
            Msg.text(
                DUPLICATE_ERROR,
                Msg.fieldName(field)
            )
        );
    }

    /**
     * For callers that already hold a label Msg; it is passed directly as the argument.
     */
    public static RichViewValidationException duplicate(Msg label) {

        return new RichViewValidationException(
            null,
            Msg.text(
                DUPLICATE_ERROR,
                label
            )
        );
    }
}
