/*
 * Signals that a requested custom value was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchCustomValueException extends NoSuchEntityException {

    public NoSuchCustomValueException() {
        super("com.ixderix.qrf.exception.nse.custom-value");
    }
}
