/*
 * Signals that a requested view column was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchRichViewColumnException extends NoSuchEntityException {

    public NoSuchRichViewColumnException() {
        super("com.ixderix.qrf.exception.nse.view.column");
    }
}
