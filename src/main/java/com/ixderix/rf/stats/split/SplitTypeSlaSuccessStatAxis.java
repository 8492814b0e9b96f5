/*
 * Axis for the SLA-success split. It reads terms from the split type's SLA index field and maps
 * them with a mapper keyed by the JQL clause name. Each issue falls into a single slice, so there
 * is no overlap.
 */
package com.ixderix.rf.stats.split;

import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.SplitTypeStatAxis;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class SplitTypeSlaSuccessStatAxis implements IssueTermsStatAxis<Slice>, SplitTypeStatAxis {

    private final SplitTypeSlaSuccess splitType;

    private final RelevantTermsReaderSrc termsReader;

    public SplitTypeSlaSuccessStatAxis(
            final SplitTypeSlaSuccess splitType
    ) {
        this.splitType = splitType;
        // The reader targets the SLA done-met index field, with null passed as the second
        // argument.
        this.termsReader = splitType.readersHelper.singleTerm(splitType.luceneField, null);
    }


    @Override
    public Msg getAxisName() {
        return splitType.getDisplayName();
    }

    @Override
    public SplitTypeSlaSuccess getSplitType() {
        return splitType;
    }

    @Override
    public RelevantTermsReaderSrc getTermsReader() {
        return termsReader;
    }

    @Override
    public StatTermsMapper<Slice> getTermsMapper(final LuceneTermsHelper luceneHelper) {
        // A fresh mapper on each call, given the clause name rather than the field, so mapping
        // state isn't shared between uses.
        return new SplitTypeSlaSuccessTermsMapper(splitType.jqlClauseName);
    }

    @Override
    public boolean canHaveOverlap() {
        // Each issue lands in exactly one slice, so totals across slices match the issue count.
        return false;
    }

}
