/*
 * Signals that a requested queue was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchRichQueueException extends NoSuchEntityException {

    public NoSuchRichQueueException() {
        super("com.ixderix.qrf.exception.nse.queue");
    }
}
