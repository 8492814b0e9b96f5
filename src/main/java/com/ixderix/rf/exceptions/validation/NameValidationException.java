/*
 * Name validation failures: duplicate, missing or too long, each with its own message key.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public final class NameValidationException extends MsgException {

    private NameValidationException(Msg message) {

        super(message);
    }

    public static NameValidationException duplicateName() {

        return new NameValidationException(
            Msg.of("com.ixderix.qrf.exception.ii.name.duplicate")
        );
    }

    public static NameValidationException missingName() {

        return new NameValidationException(
            Msg.of("com.ixderix.qrf.exception.ii.name.required")
        );
    }

    /**
     * Both the limit and the actual length go into the message. For example, maxLength 255 and
     * currentSize 300 are passed in that order.
     */
    public static NameValidationException nameTooLong(int maxLength, int currentSize) {

        return new NameValidationException(
            Msg.text("com.ixderix.qrf.exception.ii.name.too-long", maxLength, currentSize)
        );
    }
}
