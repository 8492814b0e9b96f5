/*
 * Signals that a requested time series was not found, using a fixed message key.
 */
package com.ixderix.rf.exceptions.missing;

public class NoSuchTimeSeriesException extends NoSuchEntityException {

    public NoSuchTimeSeriesException() {
        super("com.ixderix.qrf.exception.nse.time-series");
    }
}
