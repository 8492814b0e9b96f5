/*
 * The factories fill either result or error, so a non-null error marks a failure, while a success
 * may still carry a null result. Instances are immutable.
 */
package com.ixderix.rf.util.data;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The result of a validation, together with its input and the time it took.
 */
public final class TimedValidation<T> {

    public final @Nullable String input;
    public final @Nullable T result;
    public final @Nullable String error;

    /**
     * Elapsed time as supplied by the caller; nothing here measures it.
     */
    public final long milliseconds;

    private TimedValidation(@Nullable String input, @Nullable T result, @Nullable String error, long milliseconds) {
        this.input = input;
        this.result = result;
        this.error = error;
        this.milliseconds = milliseconds;
    }

    public static <T> TimedValidation<T> result(@Nullable String input, @Nullable T result, long milliseconds) {
        return new TimedValidation<T>(input, result, null, milliseconds);
    }

    public static <T> TimedValidation<T> error(@Nullable String input, String error, long milliseconds) {
        return new TimedValidation<T>(input, null, error, milliseconds);
    }

}
