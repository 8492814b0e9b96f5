/*
 * Builds the validation errors for split types as MsgExceptions with localizable messages.
 * Unparsable input, known keys that fail internally and detail exceptions all share the generic
 * message, filled with the raw input, the key's string or the detail's Msg. incompatible uses its
 * own message, filled with the stat axis name.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.split.SplitTypeKey;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public final class SplitTypeValidationException extends MsgException {

    private static final String GENERIC_ERROR = "com.ixderix.qrf.error.invalid.split-type";
    private static final String INCOMPATIBLE_ERROR =
            "com.ixderix.qrf.error.invalid.split-type.incompatible";

    private SplitTypeValidationException(@Nullable InternalException cause, Msg msg) {
        super(cause, msg);
    }

    public static SplitTypeValidationException key(String input) {
        return new SplitTypeValidationException(null, Msg.text(GENERIC_ERROR, input));
    }

    public static SplitTypeValidationException invalid(InternalException e, SplitTypeKey key) {
        return new SplitTypeValidationException(e, Msg.text(GENERIC_ERROR, key.keyString));
    }

    /**
     * The detail exception appears only through its Msg argument, and the cause is left null,
     * unlike invalid, which keeps its InternalException.
     */
    public static SplitTypeValidationException details(DetailException e) {
        return new SplitTypeValidationException(null, Msg.text(GENERIC_ERROR, e.getMsg()));
    }

    public static SplitTypeValidationException incompatible(StatAxis<?> statAxis) {
        return new SplitTypeValidationException(null,
                Msg.text(INCOMPATIBLE_ERROR, statAxis.getAxisName()));
    }

}
