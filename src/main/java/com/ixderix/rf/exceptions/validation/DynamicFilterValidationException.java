/*
 * Validation failures for dynamic filters. Each static factory is built around one of four message
 * keys. generic covers a parsed filter key that failed and may chain an internal cause. invalidKey
 * echoes raw input. field names an unsuitable Jira field by display name and id. duplicate names a
 * handler added more than once.
 */
package com.ixderix.rf.exceptions.validation;

import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public final class DynamicFilterValidationException extends MsgException {

    /**
     * Takes the parsed filter's keyString.
     */
    private static final String GENERIC_ERROR = "com.ixderix.qrf.error.invalid.dynamic-filter";

    /**
     * Takes the raw key text that failed to resolve.
     */
    private static final String KEY_ERROR = "com.ixderix.qrf.error.invalid.dynamic-filter.key";

    /**
     * Takes two arguments: the field's display name and its id.
     */
    private static final String FIELD_ERROR = "com.ixderix.qrf.error.invalid.dynamic-filter.field";

    /**
     * Takes the duplicated handler's display name.
     */
    private static final String DUPLICATE_ERROR = "com.ixderix.qrf.exception.ii.field.duplicate.dynamic";

    private DynamicFilterValidationException(@Nullable InternalException cause, Msg message) {

        super(cause, message);
    }

    /**
     * The cause may be null, so callers can report a failing key with or without an underlying
     * exception.
     */
    public static DynamicFilterValidationException generic(@Nullable InternalException cause, DynamicFilterKey filterKey) {

        return new DynamicFilterValidationException(
            cause,
            Msg.text(
                GENERIC_ERROR,
                filterKey.keyString
            )
        );
    }

    public static DynamicFilterValidationException invalidKey(String key) {

        return new DynamicFilterValidationException(
            null,
            Msg.text(
                KEY_ERROR,
                key
            )
        );
    }

    /**
     * Passes the field id alongside the display name, so the message identifies the exact field.
     */
    public static DynamicFilterValidationException field(NavigableField field) {

        return new DynamicFilterValidationException(
            null,
            Msg.text(
                FIELD_ERROR,
                Msg.fieldName(field),
                field.getId()
            )
        );
    }

    /**
     * Uses the handler's display name as the only argument.
     */
    public static DynamicFilterValidationException duplicate(DynamicFilterHandler handler) {

        return new DynamicFilterValidationException(
            null,
            Msg.text(
                DUPLICATE_ERROR,
                handler.getDisplayName()
            )
        );
    }
}
