/*
 * Gauge type for one SLA success state. It carries a predicate that accepts SLA fields, plus two
 * functions that turn such a custom field into a Lucene field name and a JQL clause name. It
 * combines these into per-field percent statistics. Unlike PredefinedGaugeType, RatioGaugeType and
 * StaticFilterGaugeType, it extends GaugeType directly.
 */
package com.ixderix.rf.stats.gauge;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.stats.sla.SlaSuccessState;
import com.ixderix.rf.stats.vals.sla.SlaSuccessPercentStatVal;
import com.ixderix.rf.util.i18n.Msg;

import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;

public final class SlaSuccessGaugeType extends GaugeType {

    private final SlaSuccessState slaSuccessState;
    /**
     * Decides which fields getPercentStatVal accepts.
     */
    private final Predicate<Field> slaFieldPred;
    private final Function<@NonNull CustomField, @NonNull String> doneMetFunc;
    private final Function<@NonNull CustomField, @NonNull String> jqlNameFunc;

    SlaSuccessGaugeType(final SlaSuccessState slaSuccessState, final Predicate<Field> slaFieldPred,
                        final Function<@NonNull CustomField, @NonNull String> doneMetFunc,
                        final Function<@NonNull CustomField, @NonNull String> jqlNameFunc) {
        super(GaugeTypeKey.slaSuccess(slaSuccessState));
        this.slaSuccessState = slaSuccessState;
        this.slaFieldPred = slaFieldPred;
        this.doneMetFunc = doneMetFunc;
        this.jqlNameFunc = jqlNameFunc;
    }

    @Override
    public Msg getLabel() {
        // The message key and the CSS class below both embed the success state's key, so each
        // state gets its own text and styling.
        return Msg.of("com.ixderix.qrf.gauge.gadget.header.sla." + getSuccessState().key + ".multi.label");
    }

    @Override
    public String getCssClass() {
        return "qrf-sla-gauge qrf-sla-success-percent qrf-sla-success-" + getSuccessState().key;
    }

    @Override
    public String getCssColor() {
        return getSuccessState().getCssColor();
    }

    public SlaSuccessState getSuccessState() {
        return slaSuccessState;
    }

    /**
     * Rejects a field that fails the SLA predicate with an InternalException before any name is
     * derived; otherwise doneMetFunc gives the Lucene field and jqlNameFunc the JQL clause name
     * passed to the new stat value.
     */
    public SlaSuccessPercentStatVal getPercentStatVal(CustomField customField) throws InternalException {
        if (!slaFieldPred.test(customField)) {
            throw new InternalException("Field does not pass SLA field predicate: " + customField);
        }

        String luceneField = doneMetFunc.apply(customField);
        String jqlClauseName = jqlNameFunc.apply(customField);

        return new SlaSuccessPercentStatVal(slaSuccessState, customField, jqlClauseName, luceneField);
    }

}
