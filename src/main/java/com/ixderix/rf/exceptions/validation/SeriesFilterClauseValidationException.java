/*
 * Wraps a detail exception for a series filter clause and passes it to MsgException's constructor.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;

public class SeriesFilterClauseValidationException extends MsgException {

    public SeriesFilterClauseValidationException(DetailException cause) {

        super(cause);
    }
}
