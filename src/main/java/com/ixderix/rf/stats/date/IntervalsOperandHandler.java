/*
 * Strategy that turns one boundary of a TimeIntervals, chosen by index, into a JQL operand used
 * when querying that interval. Date fields format the local-date boundary as zero-padded
 * year-month-day text. Date-time fields format the boundary's instant with JqlDateSupport. SLA
 * fields delegate to a supplied function that builds a function operand for the SLA field and
 * boundary. The static factories pick the implementation, and the stateless local-date handler is
 * a shared singleton.
 */
package com.ixderix.rf.stats.date;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.ixderix.rf.util.Utils;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.function.BiFunction;

/**
 * The strategy to generate the operands for base intervals.
 */
public interface IntervalsOperandHandler {

    /**
     * Return a new operand to use for query with the intervals and index boundary.
     */
    Operand getOperand(TimeIntervals intervals, int boundaryIndex);

    /**
     * Handler of intervals for date fields.
     */
    class LocalDateIntervalsOperandHandler implements IntervalsOperandHandler {

        /**
         * Zero-padded four-digit year, two-digit month and two-digit day.
         */
        private static final DateTimeFormatter DATE_FORMATTER = Utils.nn(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        public static final LocalDateIntervalsOperandHandler SINGLETON = new LocalDateIntervalsOperandHandler();

        private LocalDateIntervalsOperandHandler() {
        }

        @Override
        public Operand getOperand(TimeIntervals intervals, int boundaryIndex) {
            // The index must lie within the boundaries array, whose length is one more than the
            // interval count; an index outside it throws ArrayIndexOutOfBoundsException.
            LocalDate boundary = intervals.getLocalDateBoundaries()[boundaryIndex];
            return new SingleValueOperand(DATE_FORMATTER.format(boundary));
        }
    }

    /**
     * Handler of intervals for date-times fields.
     */
    class DateTimeIntervalsOperandHandler implements IntervalsOperandHandler {

        private final JqlDateSupport dateSupport;

        public DateTimeIntervalsOperandHandler(JqlDateSupport dateSupport) {
            this.dateSupport = dateSupport;
        }

        @Override
        public Operand getOperand(TimeIntervals intervals, int boundaryIndex) {
            ZonedDateTime boundary = intervals.getDateTimeBoundaries()[boundaryIndex];
            // The boundary is reduced to its instant before formatting, so the text comes from
            // JqlDateSupport and not from the boundary's own zone.
            return new SingleValueOperand(dateSupport.getDateString(Date.from(boundary.toInstant())));
        }
    }

    /**
     * Handler of intervals for SLA date fields.
     */
    class SlaDateIntervalsOperandHandler implements IntervalsOperandHandler {

        private final CustomField slaField;

        private final BiFunction<CustomField, ZonedDateTime, FunctionOperand> operandFunc;

        public SlaDateIntervalsOperandHandler(CustomField slaField,
                BiFunction<CustomField, ZonedDateTime, FunctionOperand> operandFunc) {
            this.slaField = slaField;
            this.operandFunc = operandFunc;
        }

        @Override
        public Operand getOperand(TimeIntervals intervals, int boundaryIndex) {
            ZonedDateTime boundary = intervals.getDateTimeBoundaries()[boundaryIndex];
            // The supplied function alone decides the operand's form for this SLA field.
            return operandFunc.apply(slaField, boundary);
        }
    }

    static LocalDateIntervalsOperandHandler localDate() {
        // The same instance is returned on every call, since the handler holds no state.
        return LocalDateIntervalsOperandHandler.SINGLETON;
    }

    static DateTimeIntervalsOperandHandler dateTime(JqlDateSupport dateSupport) {
        // Each call creates a new handler bound to the given JqlDateSupport.
        return new DateTimeIntervalsOperandHandler(dateSupport);
    }

    static SlaDateIntervalsOperandHandler slaDate(CustomField slaField,
            BiFunction<CustomField, ZonedDateTime, FunctionOperand> operandFunc) {
        return new SlaDateIntervalsOperandHandler(slaField, operandFunc);
    }

}
