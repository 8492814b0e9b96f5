/*
 * Signals that a requested static filter was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchStaticFilterException extends NoSuchEntityException {

    public NoSuchStaticFilterException() {

        super("com.ixderix.qrf.exception.nse.static");
    }
}
