/*
 * Defines three fixed gauge types (resolved, unresolved and status category done), each pairing
 * JQL split clauses with a statistics axis that makeStatAxis builds on demand. The two resolution
 * types share one axis class. It reads an issue's single resolution term and maps it to Boolean
 * buckets, where true is the gauge value and false the total. The done type uses a second axis
 * class. That class looks up each status term's category through the status manager, caches the
 * answer per term, and counts matches as true. The clause constants are built once when the class
 * loads and are shared by every instance.
 */
package com.ixderix.rf.stats.gauge;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.common.TermReadersHelper;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.axis.GaugeStatAxis;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Predefined gauge types based on the resolution field or on the status category.
 */
public abstract class PredefinedGaugeType extends GlobalGaugeType {
    protected static final SimpleFieldSearchConstants RESOLUTION_CONSTANTS = SystemSearchConstants.forResolution();

    /**
     * Matches issues whose resolution is either set or empty, so it serves as the total clause for
     * both resolution gauges, while the resolved and unresolved clauses below pick out the two
     * sides.
     */
    private static final Clause RESOLVABLE_JQL = JqlQueryBuilder.newClauseBuilder().resolution().isNotEmpty().or().resolution().isEmpty().buildClause();
    private static final Clause RESOLVED_JQL = JqlQueryBuilder.newClauseBuilder().resolution().isNotEmpty().buildClause();
    private static final Clause UNRESOLVED_JQL = JqlQueryBuilder.newClauseBuilder().unresolved().buildClause();
    private static final Clause ALL_JQL = JqlQueryBuilder.newClauseBuilder().buildClause();

    /**
     * Wraps each clause alone in a split clause union; the gauge types below return the bare
     * clauses instead.
     */
    protected static final SplitClauseUnion RESOLVABLE_ISSUES = SplitClauseUnion.of(new IssueClause(RESOLVABLE_JQL));
    protected static final SplitClauseUnion RESOLVED_ISSUES = SplitClauseUnion.of(new IssueClause(RESOLVED_JQL));
    protected static final SplitClauseUnion UNRESOLVED_ISSUES = SplitClauseUnion.of(new IssueClause(UNRESOLVED_JQL));
    protected static final SplitClauseUnion ALL_ISSUES = SplitClauseUnion.of(new IssueClause(ALL_JQL));


    protected static final SimpleFieldSearchConstants STATUS_CONSTANTS = SystemSearchConstants.forStatus();
    /**
     * The category key "done" here must equal the key StatusCategoryDoneGaugeType passes to its
     * axis, or the JQL split and the counted axis would disagree.
     */
    private static final Clause DONE_JQL = JqlQueryBuilder.newClauseBuilder().statusCategory("done").buildClause();
    protected static final SplitClauseUnion STATUS_CATEGORY_DONE_ISSUES = SplitClauseUnion.of(new IssueClause(DONE_JQL));

    /**
     * Package-private, so gauge types of this kind are created only from within this package.
     */
    PredefinedGaugeType(final GaugeTypeKey key) {
        super(key);
    }

    /**
     * Axis for the resolved and unresolved gauges: every issue with a readable resolution term
     * lands in the false bucket, and the issues the gauge counts also land in true; the
     * resolvedIssues flag picks which side that is.
     */
    @NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    static private final class ResolutionGaugeStatAxis extends ReflectionToString implements IssueTermsStatAxis<Boolean>, GaugeStatAxis {

        private final PredefinedGaugeType gaugeType;
        private final StatTermsMapper<Boolean> termsMapper;
        private final RelevantTermsReaderSrc termsReader;

        public ResolutionGaugeStatAxis(final PredefinedGaugeType gaugeType, final boolean resolvedIssues, final TermReadersHelper readersHelper) {
            this.gaugeType = gaugeType;
            this.termsReader = readersHelper.singleTerm(RESOLUTION_CONSTANTS);
            final StatValues<Boolean> resolvedValues;
            final StatValues<Boolean> unresolvedValues;
            // With resolvedIssues true, a resolved issue maps to {true, false} and an unresolved
            // one to {false}; with it false, the two sets swap. For the resolved gauge, three
            // resolved issues and one unresolved issue give true = 3 and false = 4.
            if (resolvedIssues) {
                resolvedValues = StatValues.immutable(true, false);
                unresolvedValues = StatValues.singleton(false);
            } else {
                resolvedValues = StatValues.singleton(false);
                unresolvedValues = StatValues.immutable(true, false);
            }
            // The mapper is built once and captures the two value sets, so getTermsMapper hands
            // back this same instance every time.
            this.termsMapper = new StatTermsMapper<Boolean>() {
                @NonNullByDefault(DefaultLocation.RETURN_TYPE)
                @Override
                public StatValues<Boolean> mapIssueFieldTerms(@Nullable final List<String> fieldTermsIfSingle) {
                    // A null list yields no values, so the issue adds to neither bucket; an empty
                    // list means no resolution term and counts as unresolved.
                    if (null == fieldTermsIfSingle)
                        return StatValues.noStatValues();
                    else if (fieldTermsIfSingle.isEmpty())
                        return unresolvedValues;
                    String resolutionValue = fieldTermsIfSingle.get(0);
                    // A null term or the term "-1" is handled the same way as an empty resolution.
                    if (null == resolutionValue || resolutionValue.equals("-1"))
                        return unresolvedValues;
                    return resolvedValues;
                }

                @Override
                public List<Boolean> getMappedValues() {
                    // Lists both buckets, matching the value sets returned above.
                    return Immutable.immutableList(true, false);
                }
            };
        }

        @Override
        public Msg getAxisName() {
            return gaugeType.getLabel();
        }

        /**
         * @return begin{ true }
         */
        @Override
        public AxisItem<Boolean> getGaugeValueItem() {
            return AxisItem.optionValue(true);
        }

        /**
         * @return end{ false}
         */
        @Override
        public AxisItem<Boolean> getGaugeTotalItem() {
            // The false bucket receives every mapped issue, so it acts as the gauge's total.
            return AxisItem.optionValue(false);
        }

        @Override
        public RelevantTermsReaderSrc getTermsReader() {
            return termsReader;
        }

        // Ignores the Lucene helper and returns the mapper built in the constructor.
        @Override
        public StatTermsMapper<Boolean> getTermsMapper(final LuceneTermsHelper luceneHelper) {
            return termsMapper;
        }

        @Override
        public PredefinedGaugeType getGaugeType() {
            return gaugeType;
        }

    }

    /**
     * Axis for a status category gauge: an issue counts as true only when its status belongs to
     * the given category key, other issues get no values, and the total comes from the axis total
     * item instead of a false bucket.
     */
    @NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    static private final class StatusCategoryStatAxis extends ReflectionToString implements IssueTermsStatAxis<Boolean>, GaugeStatAxis {

        private final StatusCategoryDoneGaugeType gaugeType;
        private final StatTermsMapper<Boolean> termsMapper;
        private final RelevantTermsReaderSrc termsReader;

        public StatusCategoryStatAxis(final StatusCategoryDoneGaugeType gaugeType, final String statusCategoryKey, final StatusManager statusManager, final TermReadersHelper readersHelper) {
            this.gaugeType = gaugeType;
            this.termsReader = readersHelper.singleTerm(STATUS_CONSTANTS);
            final StatValues<Boolean> categoryValues = StatValues.singleton(true);
            final StatValues<Boolean> totalValues = StatValues.noStatValues();
            // Memoizes the mapping per status term for the life of this axis, so the status
            // manager is asked once per distinct term; unknown statuses and other categories are
            // cached as empty values too.
            final Map<@NonNull String, @NonNull StatValues<Boolean>> cache = new HashMap<>();
            this.termsMapper = new StatTermsMapper<Boolean>() {
                @Override
                public StatValues<Boolean> mapIssueFieldTerms(@Nullable final List<String> fieldTermsIfSingle) {
                    // A missing list, an empty list or a null term all give no values.
                    if (null == fieldTermsIfSingle || fieldTermsIfSingle.isEmpty())
                        return totalValues;
                    final String term = fieldTermsIfSingle.get(0);
                    if (null == term)
                        return totalValues;
                    @NonNull final StatValues<Boolean> result = cache.computeIfAbsent(term, uncached -> {
                        final Status status = statusManager.getStatus(uncached);
                        if (null == status) {
                            // unknown status id
                            return totalValues;
                        }
                        final StatusCategory category = status.getStatusCategory();
                        if (null == category) {
                            // I don't know that this is possible but who knows...
                            return totalValues;
                        }
                        // Compares category keys by exact string equality; with the key "done", an
                        // issue whose status is in that category maps to {true}, and anything else
                        // maps to no values.
                        if (category.getKey().equals(statusCategoryKey))
                            return categoryValues;
                        else {
                            return totalValues;
                        }
                    });
                    return result;
                }

                @Override
                public List<Boolean> getMappedValues() {
                    // Only the true bucket exists on this axis.
                    return Collections.singletonList(true);
                }
            };
        }

        @Override
        public Msg getAxisName() {
            return gaugeType.getLabel();
        }

        /**
         * @return begin{ true }
         */
        @Override
        public AxisItem<Boolean> getGaugeValueItem() {
            return AxisItem.optionValue(true);
        }

        @Override
        public AxisItem<Boolean> getGaugeTotalItem() {
            // Unlike the resolution axis, the total is the axis total item, since mapped issues
            // outside the category carry no false value.
            return AxisItem.total();
        }

        @Override
        public RelevantTermsReaderSrc getTermsReader() {
            return termsReader;
        }

        @Override
        public StatTermsMapper<Boolean> getTermsMapper(final LuceneTermsHelper luceneHelper) {
            return termsMapper;
        }

        @Override
        public PredefinedGaugeType getGaugeType() {
            return gaugeType;
        }

    }

    /**
     * Gauge of resolved issues out of all issues matched by the resolvable clause; readersHelper
     * is kept so that each makeStatAxis call builds a fresh axis.
     */
    public static final class ResolvedGaugeType extends PredefinedGaugeType {

        private final TermReadersHelper readersHelper;

        protected ResolvedGaugeType(final TermReadersHelper readersHelper) {
            super(GaugeTypeKey.RESOLVED);
            this.readersHelper = readersHelper;
        }


        @Override
        public Msg getLabel() {
            return Msg.of("com.ixderix.qrf.gadget.pref.gauge.resolved.label");
        }

        @Override
        public String getCssClass() {
            return "qrf-gauge-predefined qrf-predefined-resolved";
        }

        @Override
        public String getCssColor() {
            return "#00875A";
        }

        @Override
        public Optional<Clause> getGaugeSplitClauses() {
            return Optional.of(RESOLVED_JQL);
        }

        @Override
        public Optional<Clause> getTotalSplitClauses() {
            return Optional.of(RESOLVABLE_JQL);
        }

        @Override
        public GaugeStatAxis makeStatAxis() {
            return new ResolutionGaugeStatAxis(this, true, readersHelper);
        }

    }

    /**
     * Mirror of the resolved type: it has the same total clause, a gauge clause for unresolved
     * issues, and an axis built with resolvedIssues false, so unresolved issues fill the true
     * bucket.
     */
    public static final class UnresolvedGaugeType extends PredefinedGaugeType {

        private final TermReadersHelper readersHelper;

        protected UnresolvedGaugeType(final TermReadersHelper readersHelper) {
            super(GaugeTypeKey.UNRESOLVED);
            this.readersHelper = readersHelper;
        }

        @Override
        public Msg getLabel() {
            return Msg.of("com.ixderix.qrf.gadget.pref.gauge.unresolved.label");
        }

        @Override
        public String getCssClass() {
            return "qrf-gauge-predefined qrf-predefined-unresolved";
        }

        @Override
        public String getCssColor() {
            return "#DE350B";
        }

        @Override
        public Optional<Clause> getGaugeSplitClauses() {
            return Optional.of(UNRESOLVED_JQL);
        }

        @Override
        public Optional<Clause> getTotalSplitClauses() {
            return Optional.of(RESOLVABLE_JQL);
        }

        @Override
        public GaugeStatAxis makeStatAxis() {
            return new ResolutionGaugeStatAxis(this, false, readersHelper);
        }

    }

    /**
     * Gauge of issues in the done status category, built from the status manager and terms reader
     * helper given to it.
     */
    public static final class StatusCategoryDoneGaugeType extends PredefinedGaugeType {

        private final StatusManager statusManager;
        private final TermReadersHelper readersHelper;

        protected StatusCategoryDoneGaugeType(final StatusManager statusManager, final TermReadersHelper readersHelper) {
            super(GaugeTypeKey.STATUS_CATEGORY_DONE);
            this.statusManager = statusManager;
            this.readersHelper = readersHelper;
        }

        @Override
        public Msg getLabel() {
            return Msg.of("com.ixderix.qrf.gadget.pref.gauge.status-category.done.label");
        }

        @Override
        public String getCssClass() {
            return "qrf-gauge-predefined qrf-predefined-done";
        }

        @Override
        public Optional<Clause> getGaugeSplitClauses() {
            return Optional.of(DONE_JQL);
        }

        @Override
        public String getCssColor() {
            return "#57D9A3"; // a very light green
        }

        @Override
        public Optional<Clause> getTotalSplitClauses() {
            // Returns no total clause, unlike the resolution types, which return the resolvable
            // clause.
            return Optional.empty();
        }

        @Override
        public GaugeStatAxis makeStatAxis() {
            // A new axis, and with it a new empty status cache, is built on each call.
            return new StatusCategoryStatAxis(this, "done", statusManager, readersHelper);
        }

    }

}
