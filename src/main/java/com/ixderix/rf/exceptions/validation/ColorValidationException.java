/*
 * Colour input failures, created only through two factories: one for a colour string that was
 * rejected and one for a missing colour.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public final class ColorValidationException extends MsgException {

    private ColorValidationException(Msg message) {

        super(message);
    }

    /**
     * Passes the rejected string as the message argument, so the message shows what was entered.
     */
    public static ColorValidationException invalidColor(String colorString) {

        return new ColorValidationException(
            Msg.text("com.ixderix.qrf.exception.ii.color", colorString)
        );
    }

    public static ColorValidationException missingColor() {

        return new ColorValidationException(
            Msg.of("com.ixderix.qrf.exception.ii.color.required")
        );
    }
}
