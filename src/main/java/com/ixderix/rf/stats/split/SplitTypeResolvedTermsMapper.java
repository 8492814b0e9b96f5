/*
 * Maps an issue's resolution index terms to a single slice, and reports which slices the results
 * can contain. The result of getMappedValues depends on the issues mapped before it, so it should
 * be read after mapping is done.
 */
package com.ixderix.rf.stats.split;

import com.google.common.collect.ImmutableList;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class SplitTypeResolvedTermsMapper extends ReflectionToString
        implements StatTermsMapper<Slice> {
    private static final ImmutableList<Slice> RELEVANT_SLICES = Immutable.immutableList(
            SplitTypeResolved.UNRESOLVED_SLICE,
            SplitTypeResolved.RESOLVED_SLICE
    );

    private static final ImmutableList<Slice> ALL_SLICES = Immutable.immutableList(
            SplitTypeResolved.UNRESOLVED_SLICE,
            SplitTypeResolved.RESOLVED_SLICE,
            SplitTypeResolved.IRRELEVANT_SLICE
    );
    private static final StatValues<Slice> RESOLVED_VALS = StatValues.singleton(SplitTypeResolved.RESOLVED_SLICE);
    private static final StatValues<Slice> UNRESOLVED_VALS = StatValues.singleton(SplitTypeResolved.UNRESOLVED_SLICE);
    private static final StatValues<Slice> IRRELEVANT_VALS = StatValues.singleton(SplitTypeResolved.IRRELEVANT_SLICE);

    // Set once the first issue without terms is seen, and never cleared, so each mapper serves one
    // pass.
    private boolean foundIrrelevantIssues;

    @Override
    public @NonNullByDefault(DefaultLocation.RETURN_TYPE) StatValues<Slice> mapIssueFieldTerms(
            @Nullable final List<String> terms
    ) {
        // Null terms means the field gave no data for the issue. That issue is counted as
        // irrelevant, and the flag adds the irrelevant slice to getMappedValues.
        if (null == terms) {
            foundIrrelevantIssues = true;
            return IRRELEVANT_VALS;
        }
        if (terms.isEmpty())
            return UNRESOLVED_VALS;

        // Only the first term decides the slice, so any later terms are ignored.
        final String term = terms.get(0);

        // A null term or "-1" counts as unresolved. Any other value, such as "3", counts as
        // resolved.
        if (null == term || term.equals(String.valueOf(-1)))
            return UNRESOLVED_VALS;

        return RESOLVED_VALS;
    }

    @Override
    public List<Slice> getMappedValues() {
        // Returns three slices only if at least one null-terms issue was mapped earlier, otherwise
        // just unresolved and resolved.
        if (foundIrrelevantIssues) {
            return ALL_SLICES;
        }

        return RELEVANT_SLICES;
    }
}
