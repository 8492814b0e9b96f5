/*
 * Signals that a requested smart filter clause was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchSmartFilterClauseException extends NoSuchEntityException {

    public NoSuchSmartFilterClauseException() {

        super("com.ixderix.qrf.exception.nse.smart.clause");
    }
}
