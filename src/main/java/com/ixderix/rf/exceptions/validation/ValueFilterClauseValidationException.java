/*
 * Wraps a DetailException as cause and relies on MsgException's single-argument constructor for
 * its message.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;

public class ValueFilterClauseValidationException extends MsgException {
    public ValueFilterClauseValidationException(DetailException cause) {
        super(cause);
    }
}
