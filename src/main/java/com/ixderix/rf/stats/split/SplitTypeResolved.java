/*
 * Splits a statistic into resolved and unresolved issues, using JQL clauses on whether the
 * resolution field is empty. Issues where resolution doesn't apply fall into an irrelevant slice.
 * The three slices are shared constants, and their label, color, clause and CSS class are fixed.
 * makeStatAxis hands this type, and through it readersHelper, to SplitTypeResolvedStatAxis, which
 * reads resolution terms from the index.
 */
package com.ixderix.rf.stats.split;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.common.TermReadersHelper;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.i18n.Msg;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class SplitTypeResolved extends SplitType {

    public static final Msg RESOLVED_LABEL = Msg.of("com.ixderix.qrf.axis.split.resolved.label");
    public static final Msg UNRESOLVED_LABEL = Msg.of("com.ixderix.qrf.axis.split.unresolved.label");
    public static final Msg IRRELEVANT_LABEL = Msg.of("com.ixderix.qrf.axis.split.irrelevant.label");

    // Resolved means the resolution field is not empty, and unresolved below is its exact
    // complement.
    public static final Clause RESOLVED_CLAUSE =
            JqlQueryBuilder.newClauseBuilder().resolution().isNotEmpty().buildClause();
    public static final Clause UNRESOLVED_CLAUSE =
            JqlQueryBuilder.newClauseBuilder().resolution().isEmpty().buildClause();

    // Built once and returned by the slices, so every call hands back the same Optional instance.
    public static final Optional<SplitClauseUnion> RESOLVED_SPLIT_CLAUSE =
            Optional.of(SplitClauseUnion.of(new IssueClause(RESOLVED_CLAUSE)));
    public static final Optional<SplitClauseUnion> UNRESOLVED_SPLIT_CLAUSE =
            Optional.of(SplitClauseUnion.of(new IssueClause(UNRESOLVED_CLAUSE)));

    public static final Slice RESOLVED_SLICE = new Slice(RESOLVED_LABEL, "#00875A") {

        @Override
        public Optional<SplitClauseUnion> optSplitClauses() {
            return RESOLVED_SPLIT_CLAUSE;
        }

        @Override
        public Clause clauses() {
            return RESOLVED_CLAUSE;
        }

        @Override
        public @NonNull String getClassName() {
            return "qrf-resolved";
        }

        // Each slice is a single anonymous instance, so identity equality is enough. The fixed
        // hash code stays consistent with it.
        @Override
        public boolean equals(@Nullable final Object obj) {
            return this == obj;
        }

        @Override
        public int hashCode() {
            return 1299721;
        }

    };

    public static final Slice UNRESOLVED_SLICE = new Slice(UNRESOLVED_LABEL, "#DE350B") {

        @Override
        public Optional<SplitClauseUnion> optSplitClauses() {
            return UNRESOLVED_SPLIT_CLAUSE;
        }

        @Override
        public Clause clauses() {
            return UNRESOLVED_CLAUSE;
        }

        @Override
        public @NonNull String getClassName() {
            return "qrf-unresolved";
        }

        @Override
        public boolean equals(@Nullable final Object obj) {
            return this == obj;
        }

        @Override
        public int hashCode() {
            return 1300073;
        }

    };

    // Catch-all for issues with no resolution terms at all. It has no JQL clause (clauses returns
    // null) and no split clauses, so it can't be turned into a query the way the other two slices
    // can.
    public static final Slice IRRELEVANT_SLICE = new Slice(IRRELEVANT_LABEL, "#6B778C") {

        @Override
        public Optional<Msg> getHover(final JqlHelper jql, @Nullable final ApplicationUser user) {
            return Optional.of(Msg.of("com.ixderix.qrf.axis.split.irrelevant.resolution.hover"));
        }

        @Override
        public Optional<SplitClauseUnion> optSplitClauses() {
            return Optional.empty();
        }

        @Override
        public @Nullable Clause clauses() {
            return null;
        }

        @Override
        public @NonNull String getClassName() {
            return "qrf-irrelevant";
        }

        // Unlike the other slices, this one is dropped when no issues fall into it.
        @Override
        public boolean keepEmptySlice() {
            return false;
        }

        @Override
        public boolean equals(@Nullable final Object obj) {
            return this == obj;
        }

        @Override
        public int hashCode() {
            return 1300421;
        }

    };

    private static final Msg SPLIT_TYPE_NAME = Msg.of("com.ixderix.qrf.gadget.pref.split-type.resolved.label");


    // Read by SplitTypeResolvedStatAxis in this package to get a term reader for the resolution
    // field.
    protected final TermReadersHelper readersHelper;

    public SplitTypeResolved(
            final TermReadersHelper readersHelper
    ) {
        // Passes false where SplitTypeNone passes true.
        super(SplitTypeKey.RESOLVED, false);
        this.readersHelper = readersHelper;
    }


    @Override
    public Msg getDisplayName() {
        return SPLIT_TYPE_NAME;
    }

    @Override
    public Msg getAxisName(final StatisticValue statVal) {
        // Combines the statistic name with this split's name through a message template.
        return Msg.text("com.ixderix.qrf.axis.split.label", statVal.getName(), SPLIT_TYPE_NAME);
    }

    @Override
    public Optional<Msg> getLegendLabel() {
        return Optional.empty();
    }

    @Override
    public List<Slice> getEmptySlices() {
        // Only these two slices are listed, unresolved first. The irrelevant slice appears only
        // when the terms mapper has actually met such issues.
        return Immutable.immutableList(
                UNRESOLVED_SLICE, RESOLVED_SLICE
        );
    }

    @Override
    public SplitTypeResolvedStatAxis makeStatAxis() {
        // Each call builds a new axis and with it a new term reader.
        return new SplitTypeResolvedStatAxis(this);
    }

}
