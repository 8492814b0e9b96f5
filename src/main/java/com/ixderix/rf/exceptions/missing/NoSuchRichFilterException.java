/*
 * Signals that a requested rich filter was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchRichFilterException extends NoSuchEntityException {

    public NoSuchRichFilterException() {
        super("com.ixderix.qrf.exception.nse.rich-filter");
    }
}
