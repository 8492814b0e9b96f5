/*
 * Builds the time-series validation errors, each from a message key and arguments handed to
 * Msg.text, and never with a cause. required takes no arguments, and invalidId and unlabeled take
 * the series id. invalid takes the series label followed by a details Msg, which is nested as a
 * message argument.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public final class TimeSeriesValidationException extends MsgException {

    private TimeSeriesValidationException(String messageKey, Object ... args) {
        super(Msg.text(messageKey, args));
    }

    public static TimeSeriesValidationException required() {
        return new TimeSeriesValidationException("com.ixderix.qrf.error.required.time-series");
    }

    public static TimeSeriesValidationException invalidId(Integer id) {
        return new TimeSeriesValidationException("com.ixderix.qrf.error.invalid.time-series.id", id);
    }

    public static TimeSeriesValidationException unlabeled(Integer id) {
        return new TimeSeriesValidationException(
                "com.ixderix.qrf.gadget.pref.time-series.error.unlabeled", id);
    }

    public static TimeSeriesValidationException invalid(TimeSeriesDef timeSeries, Msg details) {
        return new TimeSeriesValidationException(
                "com.ixderix.qrf.gadget.pref.time-series.error.config",
                timeSeries.getLabel(), details);
    }

}
