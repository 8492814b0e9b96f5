/*
 * Gauge type failures. All three factories share one message key, filled with raw input, with a
 * parsed key's keyString, or with a detail exception's Msg.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.stats.gauge.GaugeTypeKey;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public final class GaugeTypeValidationException extends MsgException {

    private static final String GENERIC_ERROR = "com.ixderix.qrf.error.invalid.gauge-filter";

    private GaugeTypeValidationException(@Nullable InternalException cause, Msg msg) {

        super(cause, msg);
    }

    /**
     * Echoes the raw input and attaches no cause.
     */
    public static GaugeTypeValidationException key(String input) {

        return new GaugeTypeValidationException(
            null,
            Msg.text(GENERIC_ERROR, input)
        );
    }

    /**
     * The only factory here that chains a cause.
     */
    public static GaugeTypeValidationException invalid(InternalException e, GaugeTypeKey key) {

        return new GaugeTypeValidationException(
            e,
            Msg.text(GENERIC_ERROR, key.keyString)
        );
    }

    /**
     * Copies the detail's Msg into the argument but does not chain the detail as the cause.
     */
    public static GaugeTypeValidationException details(DetailException e) {

        return new GaugeTypeValidationException(
            null,
            Msg.text(GENERIC_ERROR, e.getMsg())
        );
    }
}
