/*
 * Label validation failures: duplicate, missing or too long, each with its own message key.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public final class LabelValidationException extends MsgException {

    private LabelValidationException(Msg message) {

        super(message);
    }

    public static LabelValidationException duplicateLabel() {

        return new LabelValidationException(
            Msg.of("com.ixderix.qrf.exception.ii.label.duplicate")
        );
    }

    public static LabelValidationException missingLabel() {

        return new LabelValidationException(
            Msg.of("com.ixderix.qrf.exception.ii.label.required")
        );
    }

    /**
     * Both the limit and the actual length go into the message. For example, maxLength 50 and
     * currentSize 63 are passed in that order.
     */
    public static LabelValidationException labelTooLong(int maxLength, int currentSize) {

        return new LabelValidationException(
            Msg.text("com.ixderix.qrf.exception.ii.label.too-long", maxLength, currentSize)
        );
    }
}
