/*
 * Checked exception carrying only a message text, with no cause attached.
 */
package com.ixderix.rf.web.rest.exceptions;

public class DashboardExportException extends Exception {

    public DashboardExportException (String errorMessage) {
        super(errorMessage);
    }
}
