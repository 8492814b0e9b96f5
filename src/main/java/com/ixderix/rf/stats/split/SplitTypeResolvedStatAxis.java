/*
 * Supplies the resolved/unresolved split as an axis driven by index terms. It reads the resolution
 * field through a single-term reader and maps each issue's terms to a slice. Issues without terms
 * go to the irrelevant slice. Because each mapping yields one slice, it reports that slices can't
 * overlap.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.SplitTypeStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class SplitTypeResolvedStatAxis extends ReflectionToString implements IssueTermsStatAxis<Slice>, SplitTypeStatAxis {

    // Wraps the shared irrelevant slice once, so every axis returns the same item.
    private static final Optional<AxisItem<Slice>> IRRELEVANT_ITEM = Optional.of(
            AxisItem.optionValue(SplitTypeResolved.IRRELEVANT_SLICE)
    );

    protected static final SimpleFieldSearchConstants RESOLUTION_CONSTANTS = SystemSearchConstants.forResolution();
    protected static final String RESOLUTION_LUCENE_FIELD = RESOLUTION_CONSTANTS.getIndexField();

    private final SplitTypeResolved splitType;

    private final RelevantTermsReaderSrc termsReader;

    public SplitTypeResolvedStatAxis(
            final SplitTypeResolved splitType
    ) {
        this.splitType = splitType;
        // Depends on SplitTypeResolved exposing readersHelper. The reader is fixed to the
        // resolution system field's search constants.
        this.termsReader = splitType.readersHelper.singleTerm(RESOLUTION_CONSTANTS);
    }

    @Override
    public Msg getAxisName() {
        return splitType.getDisplayName();
    }

    @Override
    public SplitTypeResolved getSplitType() {
        return splitType;
    }

    @Override
    public RelevantTermsReaderSrc getTermsReader() {
        return termsReader;
    }

    @Override
    public SplitTypeResolvedTermsMapper getTermsMapper(final LuceneTermsHelper luceneHelper) {
        // A new mapper is returned on every call because the mapper records whether irrelevant
        // issues were seen, and sharing one would carry that flag across runs.
        return new SplitTypeResolvedTermsMapper();
    }

    @Override
    public Optional<AxisItem<Slice>> getIrrelevantAxisItem() {
        return IRRELEVANT_ITEM;
    }

    @Override
    public boolean canHaveOverlap() {
        // Each issue maps to exactly one slice, so slice counts can be summed without double
        // counting.
        return false;
    }

}
