/*
 * Common base for the not-found exceptions shown here: each subclass passes its message key, and
 * Msg.text turns it into a Msg before it reaches MsgException.
 */
package com.ixderix.rf.exceptions.missing;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public abstract class NoSuchEntityException extends MsgException {

    protected NoSuchEntityException(String key, Object... args) {

        super(Msg.text(key, args));
    }
}
