/*
 * Signals that a requested dynamic filter was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchDynamicFilterException extends NoSuchEntityException {

    public NoSuchDynamicFilterException() {

        super("com.ixderix.qrf.exception.nse.dynamic");
    }
}
