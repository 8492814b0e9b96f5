/*
 * Validation failures for base-value keys, built only through the static factories. Every
 * top-level factory uses the outer key DETAIL_ERROR, filled with the key text first and an inner
 * detail Msg second, so each message names the key before the reason. The nested
 * ConstantValidationException covers constant values with its own keys and no key prefix. Only
 * dateMapperValidationException attaches a cause; every other factory passes null.
 */
package com.ixderix.rf.exceptions.validation;

import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.exceptions.BaseException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public class BaseValueValidationException extends MsgException {

    /**
     * Outer message key. Its two arguments are the key text and a nested detail Msg.
     */
    private static final String DETAIL_ERROR = "com.ixderix.qrf.error.invalid.base-value";

    /**
     * Private, so instances come only from the factories; the cause may be null.
     */
    private BaseValueValidationException(@Nullable BaseException cause, Msg message) {
        super(cause, message);
    }

    /**
     * Shared by the factories that already hold a parsed key, and it uses the key's keyString as
     * the first argument. For example, unrecognizedKey(k) yields DETAIL_ERROR with k.keyString and
     * the unrecognized detail.
     */
    private static BaseValueValidationException detailed(BaseValKey key, Msg details) {

        return new BaseValueValidationException(
            null,
            Msg.text(
                DETAIL_ERROR,
                key.keyString,
                details
            )
        );
    }

    /**
     * Used when no parsed key exists, so the raw input string fills the key position instead of
     * keyString.
     */
    public static BaseValueValidationException invalidKey(String input) {

        return new BaseValueValidationException(
            null,
            Msg.text(
                DETAIL_ERROR,
                input,
                Msg.of("com.ixderix.qrf.error.invalid.base-value.invalid-key")
            )
        );

    }

    public static BaseValueValidationException unrecognizedKey(BaseValKey key) {

        return detailed(
            key,
            Msg.of("com.ixderix.qrf.error.invalid.base-value.unrecognized")
        );
    }

    public static BaseValueValidationException noField(BaseValKey key) {

        return detailed(
            key,
            Msg.of("com.ixderix.qrf.error.invalid.base-value.no-field")
        );
    }

    /**
     * The detail Msg itself takes the field's display name as an argument, so one Msg sits inside
     * another.
     */
    public static BaseValueValidationException unsupported(BaseValKey key, NavigableField field) {

        return detailed(
            key,
            Msg.text(
                "com.ixderix.qrf.error.invalid.base-value.unsupported",
                Msg.fieldName(field)
            )
        );
    }

    public static BaseValueValidationException tempoMissing(BaseValKey key) {

        return detailed(
            key,
            Msg.of("com.ixderix.qrf.exception.ii.time-tracking.tempo.missing")
        );
    }

    /**
     * Like invalidKey, it takes the key as a plain string rather than as a parsed BaseValKey.
     */
    public static BaseValueValidationException malformedCustomDurationValue(String key) {

        return new BaseValueValidationException(
            null,
            Msg.text(
                DETAIL_ERROR,
                key,
                Msg.of("com.ixderix.qrf.error.invalid.base-value.no-start-end-field")
            )
        );
    }

    public static BaseValueValidationException noStartOrEndField(String key) {

        return new BaseValueValidationException(
            null,
            Msg.text(
                DETAIL_ERROR,
                key,
                Msg.of("com.ixderix.qrf.error.invalid.base-value.no-start-end-field")
            )
        );
    }

    /**
     * Chains the given exception as the cause, so its information stays reachable next to the
     * key-level message.
     */
    public static BaseValueValidationException dateMapperValidationException(MsgException base, String key) {

        return new BaseValueValidationException(
            base,
            Msg.text(
                DETAIL_ERROR,
                key,
                Msg.of("com.ixderix.qrf.error.invalid.base-value.unsupported")
            )
        );
    }

    /**
     * Failures for constant values. Their messages use their own keys with no DETAIL_ERROR prefix,
     * and the class is final.
     */
    public final static class ConstantValidationException extends BaseValueValidationException {

        private ConstantValidationException(@Nullable BaseException cause, Msg message) {
            super(cause, message);
        }

        /**
         * Has no arguments, since there is no input to echo.
         */
        public static ConstantValidationException missingConstant() {

            return new ConstantValidationException(
                null,
                Msg.of("com.ixderix.qrf.exception.ii.constant.missing")
            );
        }

        /**
         * The rejected input string is the single message argument.
         */
        public static ConstantValidationException invalidConstant(String input) {

            return new ConstantValidationException(
                null,
                Msg.text("com.ixderix.qrf.exception.ii.constant.invalid", input)
            );
        }

        /**
         * The rejected input string is the single message argument.
         */
        public static ConstantValidationException negativeConstant(String input) {

            return new ConstantValidationException(
                null,
                Msg.text("com.ixderix.qrf.exception.ii.constant.negative", input)
            );
        }
    }
}
