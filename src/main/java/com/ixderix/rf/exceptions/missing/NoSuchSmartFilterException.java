/*
 * Signals that a requested smart filter was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchSmartFilterException extends NoSuchEntityException {

    public NoSuchSmartFilterException() {

        super("com.ixderix.qrf.exception.nse.smart");
    }
}
