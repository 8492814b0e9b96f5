/*
 * Builds the validation errors for series values. Each is a MsgException that carries a
 * localizable Msg and, where one exists, the underlying cause. The private constructor means
 * instances come only from the static factories. The detailed variants pass a second Msg as an
 * argument of the shared detail message, so one detail template serves both bad keys and bad
 * custom values. The wrappers for an existing MsgException or StatValValidationException reuse
 * that exception's own Msg.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.stats.series.SeriesValueKey;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public final class SeriesValueValidationException extends MsgException {

    private static final String GENERIC_ERROR = "com.ixderix.qrf.error.invalid.series-val";
    private static final String DETAIL_ERROR = "com.ixderix.qrf.error.invalid.series-val.detail";
    private static final Msg UNSUPPORTED_ERROR =
            Msg.of("com.ixderix.qrf.error.invalid.series-val.unsupported");
    private static final Msg INVALID_KEY =
            Msg.of("com.ixderix.qrf.error.invalid.series-val.detail.key");
    private static final Msg INVALID_CUSTOM_VAL =
            Msg.of("com.ixderix.qrf.error.invalid.series-val.detail.custom");

    /**
     * cause is null for the factories that have no underlying exception, key and
     * unsupportedCustomValue.
     */
    private SeriesValueValidationException(@Nullable Exception cause, Msg msg) {
        super(cause, msg);
    }

    public static SeriesValueValidationException invalid(InternalException e, SeriesValueKey key) {
        return new SeriesValueValidationException(e,
                Msg.text(GENERIC_ERROR, key.keyString));
    }

    public static SeriesValueValidationException key(String input) {
        return new SeriesValueValidationException(null, Msg.text(DETAIL_ERROR, input, INVALID_KEY));
    }

    public static SeriesValueValidationException invalidCustomValue(InternalException e,
            SeriesValueKey key) {
        return new SeriesValueValidationException(e,
                Msg.text(DETAIL_ERROR, key.keyString, INVALID_CUSTOM_VAL));
    }

    /**
     * The wrapped exception's Msg is reused unchanged, so the user sees the inner message and the
     * wrapped exception stays attached as cause.
     */
    public static SeriesValueValidationException invalidCustomValue(MsgException e) {
        return new SeriesValueValidationException(e, e.getMsg());
    }

    public static SeriesValueValidationException unsupportedCustomValue() {
        return new SeriesValueValidationException(null, UNSUPPORTED_ERROR);
    }

    public static SeriesValueValidationException invalid(StatValValidationException e) {
        return new SeriesValueValidationException(e, e.getMsg());
    }

}
