/*
 * Validation failure for a duplicated view in a queue. The message carries the view id.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public class RichQueueValidationException extends MsgException {

    private static final String DUPLICATE_ERROR = "com.ixderix.qrf.exception.ii.queue.duplicate.view";

    /**
     * Protected, so subclasses can supply other messages.
     */
    protected RichQueueValidationException(Msg message) {

        super(message);
    }

    /**
     * The boxed view id is the single message argument.
     */
    public static final RichQueueValidationException duplicate(Integer viewId) {

        return new RichQueueValidationException(
            Msg.text(DUPLICATE_ERROR, viewId)
        );
    }
}
