/*
 * Date mapper failures with two message keys. KEY_ERROR reports input that did not resolve to a
 * key, and GENERIC_ERROR reports a parsed key that failed. Only the GENERIC_ERROR path keeps an
 * internal cause.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public final class DateMapperValidationException extends MsgException {

    private static final String KEY_ERROR = "com.ixderix.qrf.error.invalid.date-mapper.key";

    private static final String GENERIC_ERROR = "com.ixderix.qrf.error.invalid.date-mapper";

    private DateMapperValidationException(@Nullable InternalException cause, Msg msg) {

        super(cause, msg);
    }

    /**
     * Echoes the raw input text and attaches no cause.
     */
    public static DateMapperValidationException key(String input) {

        return new DateMapperValidationException(
            null,
            Msg.text(KEY_ERROR, input)
        );
    }

    /**
     * Reports the parsed key's keyString and chains the internal exception as the cause.
     */
    public static DateMapperValidationException invalid(InternalException e, DateMapperKey key) {

        return new DateMapperValidationException(
            e,
            Msg.text(GENERIC_ERROR, key.keyString)
        );
    }
}
