/*
 * Signals an invalid table mode. detail fills the detail message with the given key string and
 * attaches no cause, and the protected constructor lets subclasses supply their own Msg.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public class TableModeValidationException extends MsgException {

    private static final String DETAIL = "com.ixderix.qrf.error.invalid.table-mode.detail";

    protected TableModeValidationException(Msg message) {
        super(message);
    }

    public static TableModeValidationException detail(String key) {
        return new TableModeValidationException(Msg.text(DETAIL, key));
    }

}
