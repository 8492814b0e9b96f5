/*
 * Splits a statistic by whether a given SLA custom field was met. It keeps the JQL clause name,
 * index field and term-reader helper for SplitTypeSlaSuccessStatAxis, which reads and maps the
 * terms. Its key is built from the SLA field id, and its names come from the field's display name.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.collect.common.TermReadersHelper;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

public final class SplitTypeSlaSuccess extends SplitType {

    private final CustomField slaField;
    protected final String jqlClauseName;
    protected final String luceneField;
    protected final TermReadersHelper readersHelper;

    /**
     * Package-private, so instances come from code in this package, which supplies the matching
     * clause name and index field.
     */
    SplitTypeSlaSuccess(final CustomField slaField,
                        final String jqlClauseName,
                        final String slaDoneMetLuceneField,
                        final TermReadersHelper readersHelper
    ) {
        // The key embeds the field id, so two SLA fields give two distinct split keys.
        super(SplitTypeKey.slaSuccess(slaField), false);

        this.slaField = slaField;
        this.jqlClauseName = jqlClauseName;
        this.luceneField = slaDoneMetLuceneField;
        this.readersHelper = readersHelper;
    }

    @Override
    public Msg getDisplayName() {
        return Msg.text("com.ixderix.qrf.gadget.pref.split-type.sla.success.axis", Msg.fieldName(slaField));
    }

    @Override
    public @NonNullByDefault(DefaultLocation.RETURN_TYPE) Optional<Msg> getLegendLabel() {
        return Optional.of(Msg.fieldName(slaField));
    }

    @Override
    public Msg getAxisName(final StatisticValue statVal) {
        final Msg valueName = statVal.getName();
        // Nests the full display name, which already contains the field name, inside the
        // split-label template.
        return Msg.text("com.ixderix.qrf.axis.split.label", valueName, getDisplayName());
    }

    @Override
    public List<Slice> getEmptySlices() {
        // No slices are known before data is read, so an empty result shows no placeholder slices.
        return Collections.emptyList();
    }

    @Override
    public SplitTypeSlaSuccessStatAxis makeStatAxis() {

        return new SplitTypeSlaSuccessStatAxis(this);
    }

}
