/*
 * Bundles the SLA pieces that a ServiceDeskDashboards instance supplies: the SLA index field, a
 * test for SLA fields, an operand function for SLA dates, and a function giving an SLA field's
 * Lucene field name. All of them are fixed to the DONE_STOP date type. optSlaDatesHandler is the
 * only public way to build one. It returns empty, with a warning logged, when any piece is
 * missing, so callers treat SLA dates as unavailable. Instances are immutable.
 */
package com.ixderix.rf.plugin.rfsdd;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.query.operand.FunctionOperand;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.plugin.rfsdd.sla.SlaLuceneFields;
import com.ixderix.rf.stats.sla.SlaDateType;
import com.ixderix.rf.util.Utils;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.slf4j.Logger;

@NonNullByDefault
public class SlaDatesHandler {
    private static final Logger log = Utils.getLogger(SlaDatesHandler.class);

    private final CustomField slaIndexField;
    private final Predicate<Field> slaFieldPred;
    /**
     * Builds a query function operand from an SLA field and a point in time, for the DONE_STOP
     * date.
     */
    private final BiFunction<CustomField, ZonedDateTime, FunctionOperand> slaDateDoneStopOperandFunc;
    /**
     * Maps an SLA custom field to the Lucene field name that holds its DONE_STOP date.
     */
    private final Function<CustomField, String> slaDateLuceneFieldFunc;

    /**
     * The Lucene function comes before the operand function in the parameters, unlike the field
     * order; swapping them at the call would not compile, since the types differ.
     */
    private SlaDatesHandler(final CustomField slaIndexField,
                            final Predicate<Field> slaFieldPred,
                            final Function<CustomField, String> slaDateLuceneFieldFunc,
                            final BiFunction<CustomField, ZonedDateTime, FunctionOperand> slaDateStopOperandFunc) {
        this.slaIndexField = slaIndexField;
        this.slaFieldPred = slaFieldPred;
        this.slaDateLuceneFieldFunc = slaDateLuceneFieldFunc;
        this.slaDateDoneStopOperandFunc = slaDateStopOperandFunc;
    }

    // Factories.

    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    public static Optional<SlaDatesHandler> optSlaDatesHandler(final ServiceDeskDashboards sdd) {
        // Only InternalException becomes an empty result; any other exception propagates to the
        // caller.
        try {
            return Optional.of(getSlaDatesHandler(sdd));
        } catch (final InternalException e) {
            log.warn("Exception creating SlaDatesHandler, SLA dates will not be available", e);
            return Optional.empty();
        }
    }

    /**
     * Each lookup throws InternalException naming the missing piece, so the first gap found
     * decides the message.
     */
    private static SlaDatesHandler getSlaDatesHandler(final ServiceDeskDashboards sdd) throws InternalException {
        // Every lookup below is keyed by this type, which matches what getSlaDateType reports.
        final SlaDateType slaDateType = SlaDateType.DONE_STOP;

        final CustomField slaIndexField = sdd.getSlaIndexField().orElseThrow(() -> new InternalException("No SLA index field found"));

        final Predicate<Field> slaFieldPred = sdd.getSlaFieldPredicate().orElseThrow(() -> new InternalException("No SLA field predicate found"));
        // The operand function is looked up by the date type's key string.
        final BiFunction<CustomField, ZonedDateTime, FunctionOperand> operandFunc = sdd.getSlaDateOperandFunction(slaDateType.getKey())
                .orElseThrow(() -> new InternalException("No SLA date operand function found for " + slaDateType));

        final SlaLuceneFields luceneFields = sdd.getSlaLuceneFields().orElseThrow(() -> new InternalException("No SLA lucene fields found"));
        // The Lucene field function comes from the SLA Lucene fields for this date type and may be
        // absent.
        final Function<CustomField, String> luceneFieldFunc = slaDateType.getLuceneFieldFunc(luceneFields)
                .orElseThrow(() -> new InternalException("No SLA date lucene fields func for " + slaDateType));

        return new SlaDatesHandler(slaIndexField, slaFieldPred, luceneFieldFunc, operandFunc);
    }

    // Getters.

    public boolean isSlaField(final NavigableField field) {
        return slaFieldPred.test(field);
    }

    public CustomField getSlaIndexField() {
        return slaIndexField;
    }

    public SlaDateType getSlaDateType() {
        // Returns the constant instead of a stored value, consistent with the type used when the
        // handler was built.
        return SlaDateType.DONE_STOP;
    }

    public BiFunction<CustomField, ZonedDateTime, FunctionOperand> getSlaDateOperandFunction() {
        return slaDateDoneStopOperandFunc;
    }

    public String getSlaDateLuceneField(final CustomField slaField) {
        // The name depends entirely on the function ServiceDeskDashboards supplied.
        return slaDateLuceneFieldFunc.apply(slaField);
    }
}
