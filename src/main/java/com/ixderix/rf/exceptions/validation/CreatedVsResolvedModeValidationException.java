/*
 * Validation failure for a created-versus-resolved mode key. The message includes the rejected
 * key.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public class CreatedVsResolvedModeValidationException extends MsgException {

    private static final String DETAIL = "com.ixderix.qrf.error.invalid.cVsR-mode.detail";

    /**
     * Protected rather than private, so subclasses can supply their own Msg.
     */
    protected CreatedVsResolvedModeValidationException(Msg message) {
        super(message);
    }

    public static CreatedVsResolvedModeValidationException detail(String key) {

        return new CreatedVsResolvedModeValidationException(
            Msg.text(DETAIL, key)
        );
    }
}
