/*
 * Signals that a requested view was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchRichViewException extends NoSuchEntityException {

    public NoSuchRichViewException() {
        super("com.ixderix.qrf.exception.nse.view");
    }
}
