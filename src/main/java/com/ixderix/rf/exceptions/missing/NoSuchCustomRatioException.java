/*
 * Signals that a requested custom ratio was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchCustomRatioException extends NoSuchEntityException {

    public NoSuchCustomRatioException() {
        super("com.ixderix.qrf.exception.nse.custom-ratio");
    }
}
