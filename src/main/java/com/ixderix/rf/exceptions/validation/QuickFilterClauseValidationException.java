/*
 * Wraps a detail exception for a quick filter clause and passes it to MsgException's constructor.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;

public class QuickFilterClauseValidationException extends MsgException {

    public QuickFilterClauseValidationException(DetailException cause) {

        super(cause);
    }
}
