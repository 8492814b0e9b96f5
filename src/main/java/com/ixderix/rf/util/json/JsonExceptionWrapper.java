package com.ixderix.rf.util.json;

import java.io.IOException;

/**
 * A runtime wrapper for checked JSON-related exceptions so lambdas can be used freely in this context.
 */
public class JsonExceptionWrapper extends RuntimeException {

    /**
     * An {@link IOException} for generic json-related exceptions.
     */
    public static final class QotiJsonException extends IOException {

        public QotiJsonException(String message) {
            super(message);
        }

    }

    /**
     * The original exception is kept as the cause, so callers can reach it through getCause().
     */
    public JsonExceptionWrapper(Exception originalException) {
        super(originalException);
    }

}
