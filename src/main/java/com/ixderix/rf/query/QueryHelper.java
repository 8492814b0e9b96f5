package com.ixderix.rf.query;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.clause.WasClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.ixderix.rf.collect.lucene.LuceneQueryHelper;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.BaseQueryValidationException;
import com.ixderix.rf.exceptions.validation.DetailException;
import com.ixderix.rf.exceptions.validation.QuickFilterClauseValidationException;
import com.ixderix.rf.exceptions.validation.SeriesFilterClauseValidationException;
import com.ixderix.rf.exceptions.validation.ValueFilterClauseValidationException;
import com.ixderix.rf.exceptions.validation.WorkingQueryValidationException;
import com.ixderix.rf.filters.EffectiveFilters;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.WorklogQueryHandler;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.MixedClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.jql.NullCleanClauseVisitor;
import com.ixderix.rf.util.jql.NullCleanOperandVisitor;
import com.ixderix.rf.web.rest.base.RichRequestCtx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Turns JQL filters, working queries and quick, series and value filter clauses into split clause
 * unions, separating issue conditions from worklog conditions held by the worklog index field. It
 * also builds JQL back from such unions.
 */
@JiraComponent
@Profile("jira")
@NonNullByDefault({ DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
public final class QueryHelper {

    private final RichPluginsService pluginsService;
    private final FieldsHelper fieldsHelper;
    private final JqlHelper jqlHelper;
    private final LuceneQueryHelper luceneHelper;

    @Autowired
    public QueryHelper(
            RichPluginsService pluginsService,
            FieldsHelper fieldsHelper,
            JqlHelper jqlHelper,
            LuceneQueryHelper luceneHelper) {
        this.pluginsService = pluginsService;
        this.fieldsHelper = fieldsHelper;
        this.jqlHelper = jqlHelper;
        this.luceneHelper = luceneHelper;
    }

    // Unions a non-empty list of filters. An empty member means no constraint, so it wins and is
    // returned as is. A single member is returned without canonicalizing. Otherwise the clauses of
    // all members are concatenated and canonicalized.
    public static SplitClauseUnion union(List<@NonNull ? extends SplitClauseUnion> splitClauses) {
        assert !splitClauses.isEmpty();

        // Handle the trivial case.
        if (splitClauses.size() == 1) {
            return splitClauses.get(0);
        }

        // Collect all clauses; an empty union short-circuits the result.
        List<@NonNull SplitClause> clauses = new ArrayList<>();
        for (SplitClauseUnion union : splitClauses) {
            // An entirely empty filter doesn't constrain anything.
            if (union.isEmpty()) {
                return union;
            }

            // Collect this union's clauses.
            clauses.addAll(union.asSplitClauseList());
        }

        // Canonicalize the collection.
        return SplitClauseUnion.of(canonicalize(clauses));
    }

    // Intersects two unions by distributing AND over OR: (A1 OR A2) AND (B1 OR B2) gives A1B1,
    // A1B2, A2B1 and A2B2. Sizes multiply, so two and three clauses give six, and the result is
    // not canonicalized again. An empty union means no constraint, so the other side is returned
    // unchanged.
    public static SplitClauseUnion intersection(SplitClauseUnion first, SplitClauseUnion second) {
        // An empty filter doesn't constrain the other filter.
        if (second.isEmpty()) {
            return first;
        }
        if (first.isEmpty()) {
            return second;
        }

        // Canonicalize the collections.
        List<@NonNull SplitClause> firstClauses = canonicalize(first.asSplitClauseList());
        List<@NonNull SplitClause> secondClauses = canonicalize(second.asSplitClauseList());

        // Combine the unions 'cross-wise'.
        List<@NonNull SplitClause> intersectionClauses = new ArrayList<>();
        for (SplitClause firstUnionClause : firstClauses) {
            for (SplitClause secondUnionClause : secondClauses) {
                intersectionClauses.add(andedTogether(firstUnionClause, secondUnionClause));
            }
        }

        // Compose the new clause.
        return SplitClauseUnion.of(intersectionClauses);
    }

    // Folds pairwise from the left. The list must hold at least one union, and a single union is
    // returned unchanged.
    public static SplitClauseUnion intersection(List<@NonNull ? extends SplitClauseUnion> splitClauses) {
        Iterator<@NonNull ? extends SplitClauseUnion> iterator = splitClauses.iterator();

        // We are called with at least one set.
        assert iterator.hasNext();

        // Intersect the remainder.
        SplitClauseUnion intersection = iterator.next();
        while (iterator.hasNext()) {
            intersection = intersection(intersection, iterator.next());
        }
        return intersection;
    }

    public BaseQuery getBaseQuery(
            final SearchRequest jiraFilter,
            final @Nullable ApplicationUser user) throws BaseQueryValidationException {
        // A QueryException from splitting is reported against this filter.
        JqlQuery input = JqlQuery.of(jiraFilter);
        try {
            // Process the where clause into a pre-analyzed union of filters.
            SplitClauseUnion splitClauses = getSplitClauses(input.getWhereClause());

            // Use the worklog query handler, if any, to query worklogs.
            @NonNull Optional<WorklogQueryInfo> info = pluginsService.getTimeTrackingDashboardsState().valid()
                    .flatMap(TimeTrackingDashboards::getWorklogQueryHandler)
                    .map(handler -> getWorklogQueryInfo(handler, user));

            return new BaseQuery(jiraFilter, input, splitClauses, info);
        } catch (QueryException e) {
            throw BaseQueryValidationException.jiraFilter(jiraFilter, e);
        }
    }

    // Returns null for a null query. Split errors surface as WorkingQueryValidationException.
    public @Nullable WorkingQuery getWorkingQuery(final @Nullable JqlQuery parsedQuery) throws WorkingQueryValidationException {
        // If no input has been provided, that's fine, no query will be set, no failure will be returned.
        if (null == parsedQuery) {
            return null;
        }

        // Try to parse the query.
        try {
            // Split the where clause into a pre-analyzed union of filters.
            final SplitClauseUnion splitClauses = getSplitClauses(parsedQuery.getWhereClause());

            // Return the successfully constructed working query.
            return WorkingQuery.of(parsedQuery, splitClauses);
        } catch (QueryException e) {
            throw WorkingQueryValidationException.detail(e);
        }
    }

    // Like getWorkingQuery, but the query is required and the result is never null.
    public WorkingQuery getQueueQuery(JqlQuery query) throws WorkingQueryValidationException {
        try {
            // Split the where clause into a pre-analyzed union of filters.
            final SplitClauseUnion splitClauses = getSplitClauses(query.getWhereClause());

            // Return the successfully constructed queue filter.
            return WorkingQuery.ofNonNull(query, splitClauses);
        } catch (QueryException e) {
            throw WorkingQueryValidationException.detail(e);
        }
    }

    public QuickFilterClause getQuickFilterClause(Clause input) throws QuickFilterClauseValidationException {
        // Split the where clause into a pre-analyzed union of filters.
        SplitClauseUnion splitClauses;
        try {
            splitClauses = getSplitClauses(input);
        } catch (QueryException e) {
            throw new QuickFilterClauseValidationException(e);
        }

        return new QuickFilterClause(input, splitClauses);
    }

    // A filter clause with no parsed clause yields the shared empty clause rather than an error.
    public QuickFilterClause getQuickFilterClause(ValidClause filterClause) throws QuickFilterClauseValidationException {
        // Validate the filter clause.
        Clause jqlClause = filterClause.parsedClause;
        if (null == jqlClause) {
            return QuickFilterClause.EMPTY_FILTER_CLAUSE;
        }
        return getQuickFilterClause(jqlClause);
    }

    public SeriesFilterClause getSeriesFilterClause(ValidClause filterClause) throws SeriesFilterClauseValidationException {
        // Validate the filter clause.
        Clause jqlClause = filterClause.parsedClause;
        // A missing parsed clause gives the shared empty clause, never an exception.
        if (null == jqlClause) {
            return SeriesFilterClause.EMPTY_FILTER_CLAUSE;
        }

        // Parse the where clause into a pre-analyzed union of filters.
        try {
            SplitClauseUnion splitClauses = getSplitClauses(jqlClause);

            // Return the successfully constructed series filter clause.
            return new SeriesFilterClause(filterClause, splitClauses);
        } catch (QueryException e) {
            throw new SeriesFilterClauseValidationException(e);
        }
    }

    public ValueFilterClause getValueFilterClause(ValidClause filterClause) throws ValueFilterClauseValidationException {
        // Validate the filter clause.
        Clause jqlClause = filterClause.parsedClause;
        // A missing parsed clause gives the shared empty clause, never an exception.
        if (null == jqlClause) {
            return ValueFilterClause.EMPTY_FILTER_CLAUSE;
        }

        // Parse the where clause into a pre-analyzed union of filters.
        try {
            SplitClauseUnion splitClauses = getSplitClauses(jqlClause);

            // Return the successfully constructed value filter clause.
            return new ValueFilterClause(filterClause, splitClauses);
        } catch (QueryException e) {
            throw new ValueFilterClauseValidationException(e);
        }
    }

    public GadgetQuery getGadgetQuery(
            final RichRequestCtx<?> ctx,
            final EffectiveFilters effectiveFilters,
            final List<@NonNull BoundingClause> boundingClauses,
            final @Nullable WorkingQuery queueQuery,
            final @Nullable OrderBy overrideOrderBy) {
        return getGadgetQuery(ctx.getBaseQuery(), ctx.getWorkingQuery(),
                effectiveFilters, boundingClauses, queueQuery, overrideOrderBy);
    }

    // An empty list of bounding clauses gives null bounding split clauses. Otherwise they are
    // intersected in list order.
    public GadgetQuery getGadgetQuery(
            final BaseQuery baseQuery,
            final @Nullable WorkingQuery workingQuery,
            final EffectiveFilters effectiveFilters,
            final List<@NonNull BoundingClause> boundingClauses,
            final @Nullable WorkingQuery queueQuery,
            final @Nullable OrderBy overrideOrderBy) {
        // Calculate the bounding-clause query (if present)
         SplitClauseUnion boundingSplitClauses = Optional.of(boundingClauses)
                 .filter(CollectionUtils::isNotEmpty)
                 .map(QueryHelper::intersection)
                 .orElse(null);

         // Return the composed query.
         return new GadgetQuery(baseQuery, workingQuery, queueQuery, effectiveFilters,
                 boundingSplitClauses, overrideOrderBy, this);
    }

    // Starts from all worklogs and adds only the permission restriction.
    public @Nullable WorklogLuceneQuery getWorklogQueryPermissionsOnly(final @Nullable ApplicationUser user)
            throws RichPluginException {
        return addWorklogPermissions(luceneHelper.allWorklogs(), user);
    }

    public @Nullable WorklogLuceneQuery getWorklogQueryWithPermissions(
            final WorklogClause worklogClause,
            final @Nullable ApplicationUser user) throws RichPluginException {
        WorklogLuceneQuery withoutPermissions = getWorklogQueryWithoutPermissions(worklogClause, user);
        if (null == withoutPermissions) {
            // This shouldn't be common.
            return null;
        }
        return addWorklogPermissions(withoutPermissions, user);
    }

    // A missing handler is treated as an internal error, because worklog clauses only arise from
    // splitting while a handler was present.
    public @Nullable WorklogLuceneQuery getWorklogQueryWithoutPermissions(
            final WorklogClause worklogClause,
            final @Nullable ApplicationUser user) throws RichPluginException {
        // Require that the Dashboards for Time Tracking plugin is present and can be used.
        WorklogQueryHandler worklogQueryHandler = pluginsService.getTimeTrackingDashboardsState().validate()
                .getWorklogQueryHandler().orElseThrow(() -> new AssertionError(worklogClause));

        // Get the exact worklog query string.
        String worklogQuery = jqlHelper.getExactClauseJql(worklogClause.getWqlClause());

        return worklogQueryHandler.getWorklogLuceneQuery(worklogQuery, luceneHelper, user);
    }

    // The gadget query is intersected with the quick filter clauses, and any order-by is dropped.
    public JqlQuery getFilteredJqlQuery(GadgetQuery gadgetQuery, SplitClauseUnion quickFilterClause) {
        // Combine the provided query and clause.
        SplitClauseUnion splitClauses = intersection(gadgetQuery, quickFilterClause);

        // Return a query with no order by clause and the gadget's WQL handler.
        return makeJqlQuery(splitClauses, null, gadgetQuery.getBaseQuery().getWorklogQueryInfo());
    }

    public @Nullable Clause getFilteredJqlClause(GadgetQuery gadgetQuery, SplitClauseUnion quickFilterClause) {
        return getFilteredJqlQuery(gadgetQuery, quickFilterClause).getWhereClause();
    }

    // Builds one JQL query whose where clause ORs every split clause. Each split clause is written
    // as its issue clause, its worklog-field clause, or both ANDed. Worklog parts require
    // worklogQueryInfo to be present.
    public JqlQuery makeJqlQuery(
            SplitClauseUnion splitClauses,
            @Nullable OrderBy orderBy,
            Optional<WorklogQueryInfo> worklogQueryInfo) {
        List<SplitClause> list = splitClauses.asSplitClauseList();

        // Define a new query builder.
        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();

        // Define a JQL clause builder to collect the sub-queries.
        JqlClauseBuilder clauseBuilder = queryBuilder.where().defaultOr();

        for (SplitClause splitClause : list) {
            IssueClause issueClause = splitClause.getIssueClause();
            WorklogClause worklogClause = splitClause.getWorklogClause();
            if (null != issueClause) {
                // Add the issue-query clause.
                clauseBuilder.addClause(issueClause.getJqlClause());

                // Add any worklog-query clause.
                if (null != worklogClause) {
                    // Generate the corresponding worklog-query clause.
                    TerminalClause worklogQueryClause = getWorklogQueryClause(worklogClause, worklogQueryInfo);

                    // AND it with the issue-query we've just added.
                    clauseBuilder.and().addClause(worklogQueryClause);
                }
            } else {
                assert null != worklogClause;

                // Generate the corresponding worklog-query clause.
                TerminalClause worklogQueryClause = getWorklogQueryClause(worklogClause, worklogQueryInfo);

                // Add the worklog-query clause.
                clauseBuilder.addClause(worklogQueryClause);
            }
        }

        // Add the order-by clause, if any.
        if (null != orderBy) {
            // Define a new order-by builder.
            JqlOrderByBuilder orderByBuilder = queryBuilder.orderBy();

            // Apply all of the order-by specified.
            for (SearchSort searchSort : orderBy.getSearchSorts()) {
                // Sorts are copied in order, and a null orderBy leaves the query unsorted.
                orderByBuilder.add(searchSort.getField(), searchSort.getSortOrder());
            }
        }

        // Build the completed query.
        return JqlQuery.of(queryBuilder);
    }

    // Resolves the clause name through fieldsHelper for the given user, which may be null.
    private WorklogQueryInfo getWorklogQueryInfo(
            WorklogQueryHandler worklogQueryHandler,
            @Nullable ApplicationUser user) {
        // Use the custom field's 'cached' clause name.
        CustomField indexField = worklogQueryHandler.getWorklogIndexField();
        String worklogIndexClauseName = fieldsHelper.getUniqueClauseName(indexField, user);
        Operator worklogQueryOperator = worklogQueryHandler.getWorklogQueryOperator();
        Optional<String> worklogIrrelevantOperand = worklogQueryHandler.getWorklogIrrelevantOperand();
        return new WorklogQueryInfo(worklogIndexClauseName, worklogQueryOperator, worklogIrrelevantOperand);
    }

    // Rewrites a worklog clause as the single JQL terminal clause the worklog index field accepts:
    // the field's clause name, the handler's query operator, and the exact WQL text as one string
    // value. Without worklog query info this is an internal error.
    private TerminalClause getWorklogQueryClause(
            WorklogClause worklogClause,
            Optional<WorklogQueryInfo> worklogQueryInfo) {
        // We already know we have a worklog-query operator.
        return worklogQueryInfo.map(info -> {
                    // Get the exact worklog query string.
                    String worklogQuery = jqlHelper.getExactClauseJql(worklogClause.getWqlClause());

                    // Use the generic worklog name and operator.
                    String worklogIndexClauseName = info.worklogClauseName;
                    Operator worklogQueryOperator = info.worklogOperator;

                    // Use the exact worklog query string.
                    Operand worklogQueryOperand = new SingleValueOperand(worklogQuery);

                    // Define a special worklog-query clause.
                    return new TerminalClauseImpl(worklogIndexClauseName, worklogQueryOperator, worklogQueryOperand);
                })
                // This is an internal API error.
                .orElseThrow(() -> new AssertionError(worklogClause));
    }

    // Returns null when there is no worklog query handler; otherwise it returns whatever the
    // handler returns.
    private @Nullable WorklogLuceneQuery addWorklogPermissions(
            WorklogLuceneQuery worklogQuery,
            @Nullable ApplicationUser user) throws RichPluginException {
        // Require that the Dashboards for Time Tracking plugin is present and can be used.
        return pluginsService.getTimeTrackingDashboardsState().validate()
                // Uses the worklog query handler, if any, to add worklog permissions (if any).
                .getWorklogQueryHandler()
                .map(handler -> handler.addWorklogPermissionsQuery(worklogQuery, luceneHelper, user))
                // If no handler or no restrictions found, then there is no query to apply.
                .orElse(null);
    }

    /**
     * Intersects two {@link SplitClause}s.
     *
     * @param first a {@link SplitClause}
     * @param second a {@link SplitClause}
     * @return the intersection of the given clauses
     */
    private static SplitClause andedTogether(SplitClause first, SplitClause second) {
        // Combine the issue parts and the worklog parts separately; either may be absent.
        IssueClause issueClause = andedTogether(first.getIssueClause(), second.getIssueClause());
        WorklogClause worklogClause = andedTogether(first.getWorklogClause(), second.getWorklogClause());

        // Only the component clauses are null, not a top-level clause.
        if (null == issueClause) {
            assert null != worklogClause : first + " AND " + second;
            return worklogClause;
        }
        if (null == worklogClause) {
            return issueClause;
        }

        // There is an issue clause and a worklog clause: combine them.
        return new MixedClause(issueClause, worklogClause);
    }

    /**
     * Intersects two {@link IssueClause}s.
     *
     * @param first an {@link IssueClause}
     * @param second an {@link IssueClause}
     * @return the intersection of the given clauses
     */
    private static @Nullable IssueClause andedTogether(
            @Nullable IssueClause first,
            @Nullable IssueClause second) {
        if (null == second) {
            return first;
        }
        if (null == first) {
            return second;
        }
        // Both sides are wrapped in one AND, and nn asserts that the builder returned a clause.
        Clause andClause = JqlQueryBuilder.newClauseBuilder()
                .addClause(first.getJqlClause())
                .and()
                .addClause(second.getJqlClause())
                .buildClause();
        return new IssueClause(Utils.nn(andClause));
    }

    /**
     * Intersects two {@link WorklogClause}s.
     *
     * @param first a {@link WorklogClause}
     * @param second a {@link WorklogClause}
     * @return the intersection of the given clauses
     */
    private static @Nullable WorklogClause andedTogether(
            @Nullable WorklogClause first,
            @Nullable WorklogClause second) {
        if (null == first) {
            return second;
        }
        if (null == second) {
            return first;
        }
        // WQL parts are ANDed the same way as JQL, giving one WQL clause.
        Clause wqlClause = Utils.nn(JqlQueryBuilder.newClauseBuilder()
                .addClause(first.getWqlClause())
                .and()
                .addClause(second.getWqlClause())
                .buildClause());
        return new WorklogClause(wqlClause);
    }

    // A null clause means no constraint. When the Dashboards for Time Tracking plugin is not
    // usable, the whole clause becomes one issue clause, so worklog-field clauses are left as
    // plain JQL.
    private SplitClauseUnion getSplitClauses(@Nullable Clause input) throws QueryException {
        if (null == input) {
            // No query means no constraint.
            return SplitClauseUnion.empty();
        }

        // Use the worklog query handler, if any, to query worklogs.
        return Func.get(QueryException.class, wrap -> Utils.ifEmptyGet(
                pluginsService.getTimeTrackingDashboardsState().valid()
                        .flatMap(TimeTrackingDashboards::getWorklogQueryHandler)
                        .map(wrap.func(wqh -> splitClauses(input, wqh))),
                () -> ignoreWorklogQueries(input)));
    }

    private SplitClauseUnion splitClauses(
            Clause input,
            WorklogQueryHandler worklogQueryHandler) throws QueryException {
        // Splits the top level of a query into a union of split clauses. Only here may OR branches
        // carry different worklog queries: each branch becomes its own union member, so "a = 1 OR
        // w1 OR (b = 2 AND w2)" yields one issue clause plus two clauses with worklog parts.
        // Nested ORs go through splitClause instead, which rejects such mixes. The visitor methods
        // declare no checked exceptions, so QueryException is carried through the wrapper and
        // rethrown by Func.get.
        return Func.get(QueryException.class, wrapper -> input.accept(new NullCleanClauseVisitor<SplitClauseUnion>() {

            @Override
            public SplitClauseUnion visit(OrClause orClause) {
                List<Clause> subClauses = orClause.getClauses();
                if (subClauses.isEmpty()) {
                    return SplitClauseUnion.empty();
                }
                if (subClauses.size() == 1) {
                    return Utils.nn(subClauses.get(0).accept(this));
                }

                // The top-level query is composed of nested AND and WQL clauses.
                List<SplitClause> splitClauses = new ArrayList<>(subClauses.size());
                wrapper.run(() -> {
                    for (Clause subClause : subClauses) {
                        SplitClause splitClause = QueryHelper.this.splitClause(Utils.nn(subClause), worklogQueryHandler);
                        if (null == splitClause) {
                            // This doesn't constrain the results.
                            continue;
                        }

                        // This accounts for fully restricting results (empty)
                        // and results from a combination of legal clauses.
                        splitClauses.add(splitClause);
                    }
                });

                // Canonicalize this OR: OR all of the JQL parts together.
                List<IssueClause> issueClauses = splitClauses.stream()
                        .filter(IssueClause.class::isInstance)
                        .map(IssueClause.class::cast)
                        .collect(Collectors.toList());

                // Issue-only branches are merged into one OR clause, and every branch with a
                // worklog part, pure or mixed, is kept as its own member. With at most one
                // issue-only branch the list is already in that shape and is used as is.
                if (issueClauses.size() > 1) {
                    // Or-together the JQL parts.
                    IssueClause jqlOnlyClause = issueClauses.stream()
                            .collect(JqlHelper.oring(IssueClause::getJqlClause, IssueClause::new))
                            .get();

                    // Create a union with the merged JQL part and any WQL parts.
                    return SplitClauseUnion.of(Stream.concat(Stream.<SplitClause>of(jqlOnlyClause), splitClauses.stream()
                            .filter(SplitClause::hasWorklogClause)).collect(Collectors.toList()));
                } else {
                    // Collect all split clauses into a union.
                    return SplitClauseUnion.of(splitClauses);
                }
            }

            @Override
            public SplitClauseUnion visit(AndClause andClause) {
                List<Clause> subClauses = andClause.getClauses();
                if (subClauses.isEmpty()) {
                    return SplitClauseUnion.empty();
                }
                if (subClauses.size() == 1) {
                    return Utils.nn(subClauses.get(0).accept(this));
                }

                // Canonicalize this AND: AND all of the JQL and WQL parts together.
                return Utils.nn(wrapper.get(() -> {
                    List<IssueClause> issueClauses = new ArrayList<>(subClauses.size());
                    List<WorklogClause> worklogClauses = new ArrayList<>(subClauses.size());
                    for (Clause subClause : subClauses) {
                        SplitClause splitClause = QueryHelper.this.splitClause(Utils.nn(subClause), worklogQueryHandler);
                        if (null == splitClause) {
                            // Ignore this sub-clause if it doesn't contribute any conditions.
                            continue;
                        }
    
                        // Split out the JQL and WQL symmetric clause composers.
                        splitClause.optIssueClause().ifPresent(issueClauses::add);
                        splitClause.optWorklogClause().ifPresent(worklogClauses::add);
                    }
    
                    // An AND may hold only one worklog query, whether it comes from a direct child
                    // or from a nested AND or single-WQL OR. Two are rejected rather than
                    // combined.
                    if (worklogClauses.size() > 1) {
                        throw new MultipleWorklogQueriesException();
                    }
    
                    // Produce the canonical op within the new split clause from the JQL or WQL parts.
                    SplitClause splitClause = makeSplitClause(
                            andedTogether(issueClauses),
                            singleOrNull(worklogClauses));
    
                    // Collect the single split clause into a union.
                    return (null == splitClause)
                            ? SplitClauseUnion.empty()
                            : SplitClauseUnion.of(splitClause);
                }));
            }

            @Override
            public SplitClauseUnion visit(TerminalClause terminalClause) {
                // Just one: section apart the JQL and WQL parts.
                return singleSplitClause(terminalClause);
            }

            @Override
            public SplitClauseUnion visit(NotClause notClause) {
                // Just one: section apart the JQL and WQL parts.
                return singleSplitClause(notClause);
            }

            @Override
            public SplitClauseUnion visit(WasClause wasClause) {
                // Just one: section apart the JQL and WQL parts.
                return singleSplitClause(wasClause);
            }

            @Override
            public SplitClauseUnion visit(ChangedClause changedClause) {
                // Just one: section apart the JQL and WQL parts.
                return singleSplitClause(changedClause);
            }

            private SplitClauseUnion singleSplitClause(Clause clause) {
                return Utils.nn(wrapper.get(() -> {
                    SplitClause splitClause = QueryHelper.this.splitClause(clause, worklogQueryHandler);
                    return (null == splitClause)
                            ? SplitClauseUnion.empty()
                            : SplitClauseUnion.of(splitClause);
                }));
            }
        }));
    }

    /**
     * Splits out a JQL and/or a WQL clause.
     */
    protected @Nullable SplitClause splitClause(
            Clause clause,
            WorklogQueryHandler worklogQueryHandler) throws QueryException {
        // Reduces a clause to at most one issue part and one worklog part. Returns null when the
        // clause holds no conditions, such as an empty AND or OR. Any QueryException raised inside
        // the visitor reaches the caller through Func.get.
        return Func.get(QueryException.class, wrap -> clause.accept(new NullCleanClauseVisitor<@Nullable SplitClause>() {

            @Override
            public @NonNull SplitClause visit(TerminalClause terminalClause) {
                // A terminal clause becomes a worklog clause only when it names the worklog index
                // field with the query operator or its negation and a single usable value. That
                // value is then parsed as WQL. Anything else, including the irrelevant operand,
                // stays an issue condition.
                SplitClause result = optWorklogQuery(terminalClause, worklogQueryHandler)
                        // This is a worklog condition.
                        .map(wrap.func(wq -> parseWorklogQuery(wq)))
                        .<SplitClause>map(t -> new WorklogClause(t))
                        // There is just an issue condition.
                        .orElseGet(() -> new IssueClause(terminalClause));
                return Utils.nn(result);
            }

            @Override
            public @Nullable SplitClause visit(AndClause andClause) {
                List<Clause> subClauses = Utils.nnl(andClause.getClauses());
                if (subClauses.isEmpty()) {
                    return null;
                }
                if (subClauses.size() == 1) {
                    return subClauses.get(0).accept(this);
                }

                // Canonicalize this AND: AND all of the JQL and WQL parts together.
                return wrap.get(() -> {
                    List<IssueClause> issueClauses = new ArrayList<>(subClauses.size());
                    List<WorklogClause> worklogClauses = new ArrayList<>(subClauses.size());
                    for (Clause subClause : subClauses) {
                        SplitClause splitClause = QueryHelper.this.splitClause(subClause, worklogQueryHandler);
                        if (null == splitClause) {
                            // Ignore this sub-clause if it doesn't contribute any conditions.
                            continue;
                        }

                        // Split out the JQL and WQL symmetric...
                        splitClause.optIssueClause().ifPresent(issueClauses::add);
                        splitClause.optWorklogClause().ifPresent(worklogClauses::add);
                    }

                    if (worklogClauses.size() > 1) {
                        throw new MultipleWorklogQueriesException();
                    }

                    // ...and compose the op within the new split clause from the JQL or WQL parts.
                    return makeSplitClause(andedTogether(issueClauses), singleOrNull(worklogClauses));
                });
            }

            @Override
            public @Nullable SplitClause visit(OrClause orClause) {
                List<Clause> subClauses = Utils.nnl(orClause.getClauses());
                switch (subClauses.size()) {
                case 0:
                    return null;

                case 1:
                    return subClauses.get(0).accept(this);

                default:
                    break;
                }

                // Canonicalize this OR: OR all of the JQL parts together.
                return wrap.get(() -> {
                    // Branches are sorted into issue-only ones and ones with a worklog part. If
                    // there are only issue branches, they give one OR clause. A single worklog
                    // branch on its own passes through. Two worklog branches, or a worklog branch
                    // beside issue branches, are rejected, since a nested clause cannot become a
                    // union.
                    List<IssueClause> issueClauses = new ArrayList<>(subClauses.size());
                    List<SplitClause> splitClauses = new ArrayList<>(subClauses.size());
                    for (Clause subClause : subClauses) {
                        SplitClause splitClause = QueryHelper.this.splitClause(subClause, worklogQueryHandler);
                        if (null == splitClause) {
                            continue;
                        }
                        if (splitClause.hasWorklogClause()) {
                            splitClauses.add(splitClause);
                        } else {
                            issueClauses.add(Utils.nn(splitClause.getIssueClause()));
                        }
                    }

                    if (splitClauses.isEmpty()) {
                        // No WQL, so this is all issue conditions: join them into a single JQL OR clause.
                        return oredTogether(issueClauses);
                    }

                    if (splitClauses.size() > 1) {
                        // We can't support multiple WQL queries here.
                        throw new MultipleWorklogQueriesException();
                    }

                    if (issueClauses.isEmpty()) {
                        // No JQL, so just this single WQL: just use it, there are no containing OR clauses to speak of.
                        return splitClauses.get(0);
                    }

                    // This is nested queries, which we do not support.
                    throw new NestedWorklogQueryException();
                });
            }

            @Override
            public @Nullable SplitClause visit(NotClause notClause) {
                // JQL NOT still uses JQL, so report the JQL only of recognizable clauses within it.
                if (notClause.getClauses().isEmpty()) {
                    // A NOT with no sub-clauses adds no condition.
                    return null;
                }
                // Any worklog clause under NOT, however deep, is rejected. The negated-operator
                // form of a single worklog clause is handled in getWorklogQuery instead, as
                // NOT(...) around the WQL.
                if (hasWorklogClause(notClause, worklogQueryHandler)) {
                    wrap.thrown(new NegatedWorklogQueriesException());
                }
                return new IssueClause(notClause);
            }

            @Override
            public @NonNull SplitClause visit(WasClause wasClause) {
                // Just an issue condition.
                return new IssueClause(wasClause);
            }

            @Override
            public @NonNull SplitClause visit(ChangedClause changedClause) {
                // Just an issue condition.
                return new IssueClause(changedClause);
            }
        }));
    }

    // Merges all pure issue clauses into one OR clause and all pure worklog clauses into one OR'ed
    // WQL clause. Mixed clauses stay separate, and duplicates, as judged by equals, collapse in
    // the sets. Example: [I1, W1, I2, M1, W2] becomes [I1 OR I2, W1 OR W2, M1]. Lists of fewer
    // than two come back unchanged.
    private static List<@NonNull SplitClause> canonicalize(List<@NonNull SplitClause> splitClauses) {
        // It's already canonical.
        if (splitClauses.size() < 2) {
            return splitClauses;
        }

        // Collect issue clauses, worklog clauses, and mixed clauses.
        Set<@NonNull IssueClause> issueClauses = new LinkedHashSet<>();
        Set<@NonNull WorklogClause> worklogClauses = new LinkedHashSet<>();
        Set<@NonNull MixedClause> mixedClauses = new LinkedHashSet<>();
        for (SplitClause splitClause : splitClauses) {
            // The casts assume that a clause with both parts is a MixedClause, one with only an
            // issue part is an IssueClause, and one with only a worklog part is a WorklogClause.
            if (splitClause.hasIssueClause()) {
                if (splitClause.hasWorklogClause()) {
                    mixedClauses.add((MixedClause) splitClause);
                } else {
                    issueClauses.add((IssueClause) splitClause);
                }
            } else {
                worklogClauses.add((WorklogClause) splitClause);
            }
        }

        // Compose the "top-level" issue and worklog clauses, if any.
        IssueClause issueClause;
        if (issueClauses.isEmpty()) {
            issueClause = null;
        } else if (issueClauses.size() == 1) {
            issueClause = issueClauses.iterator().next();
        }
        else {
            issueClause = issueClauses.stream()
                    // Or-together the JQL parts.
                    .collect(JqlHelper.oring(IssueClause::getJqlClause, IssueClause::new))
                    // This is an explicit check of non-empty.
                    .orElseThrow(() -> new AssertionError(issueClauses));
        }

        WorklogClause worklogClause;
        if (worklogClauses.isEmpty()) {
            worklogClause = null;
        } else if (worklogClauses.size() == 1) {
            worklogClause = worklogClauses.iterator().next();
        }
        else {
            worklogClause = worklogClauses.stream()
                    // Or-together the WQL parts.
                    .collect(JqlHelper.oring(WorklogClause::getWqlClause, WorklogClause::new))
                    // This is an explicit check of non-empty.
                    .orElseThrow(() -> new AssertionError(worklogClauses));
        }

        // Recreate the collection from the non-empty components.
        Stream<@Nullable SplitClause> pureClauses = Stream.of(issueClause, worklogClause);
        // The order is the merged issue clause, then the merged worklog clause, then mixed clauses
        // in first-seen order. Absent parts are dropped.
        return Stream.concat(pureClauses, mixedClauses.stream())
                .filter(Objects::nonNull)
                .collect(Utils.toImmutableList());
    }

    private static SplitClauseUnion ignoreWorklogQueries(Clause input) {
        return SplitClauseUnion.of(new IssueClause(input));
    }

    /**
     * Parses a worklog query string into a clause.
     */
    protected Clause parseWorklogQuery(final String worklogQueryString) throws WorklogQueryException {
        // Blank text, including whitespace only, is rejected before parsing.
        if (StringUtils.isBlank(worklogQueryString)) {
            throw WorklogQueryException.emptyQuery();
        }

        // Parse the exact query.
        JqlQuery parsed;
        try {
            // WQL is parsed with the JQL parser. Other runtime failures from the parser are
            // reported as syntax errors too, without their cause.
            parsed = jqlHelper.parseJqlQuery(worklogQueryString);
        } catch (JqlParseException e) {
            throw WorklogQueryException.syntaxError(worklogQueryString, e);
        }  catch (RuntimeException e) {
            throw WorklogQueryException.syntaxError(worklogQueryString);
        }

        // Disallow empty and order-by clauses.
        OrderBy orderBy = parsed.getOrderByClause();
        // An order-by with no sorts is accepted; only actual sorts are rejected.
        if (null != orderBy && !orderBy.getSearchSorts().isEmpty()) {
            throw WorklogQueryException.orderBy();
        }
        Clause whereClause = parsed.getWhereClause();
        if (null == whereClause) {
            throw WorklogQueryException.emptyQuery();
        }

        return whereClause;
    }

    // True when any terminal clause at any depth names the worklog field with a usable operand,
    // including the negated-operator form. WAS and CHANGED never count.
    protected static boolean hasWorklogClause(Clause clause, WorklogQueryHandler worklogQueryHandler) {
        return clause.accept(new NullCleanClauseVisitor<@NonNull Boolean>() {

            @Override
            public Boolean visit(TerminalClause terminalClause) {
                return (null != getWorklogQuery(terminalClause, worklogQueryHandler));
            }

            @Override
            public Boolean visit(AndClause andClause) {
                return andClause.getClauses().stream()
                        .anyMatch(subClause -> subClause.accept(this));
            }

            @Override
            public Boolean visit(NotClause notClause) {
                return notClause.getSubClause().accept(this);
            }

            @Override
            public Boolean visit(OrClause orClause) {
                return orClause.getClauses().stream()
                        .anyMatch(subClause -> subClause.accept(this));
            }

            @Override
            public Boolean visit(WasClause wasClause) {
                return false;
            }

            @Override
            public Boolean visit(ChangedClause changedClause) {
                return false;
            }
        });
    }

    protected static Optional<String> optWorklogQuery(
            TerminalClause terminalClause,
            WorklogQueryHandler worklogQueryHandler) {
        return Optional.ofNullable(getWorklogQuery(terminalClause, worklogQueryHandler));
    }

    protected static @Nullable String getWorklogQuery(
            TerminalClause terminalClause,
            WorklogQueryHandler worklogQueryHandler) {
        // Only continue with worklog query clause names.
        String clauseName = terminalClause.getName();
        // Any of the index field's clause names is recognised here, not only the one
        // getUniqueClauseName picks for generated queries.
        if (!worklogQueryHandler.getWorklogIndexField().getClauseNames().contains(clauseName)) {
            return null;
        }

        Operator queryOperator = worklogQueryHandler.getWorklogQueryOperator();
        Optional<String> irrelevantOperand = worklogQueryHandler.getWorklogIrrelevantOperand();
        Operator clauseOperator = Utils.nn(terminalClause.getOperator());
        Operand clauseOperand = Utils.nn(terminalClause.getOperand());

        // Return the extracted query, if any.
        if (clauseOperator == queryOperator) {
            return getWorklogQuery(clauseOperand, irrelevantOperand);
        } else if (JqlHelper.negated(clauseOperator) == queryOperator) {
            String positiveQuery = getWorklogQuery(clauseOperand, irrelevantOperand);
            if (null != positiveQuery) {
                // Negate the positive query, if any.
                return "NOT(" + positiveQuery + ")";
            }
        }

        // We expect the terminal clause's operator to be worklog query operator.
        return null;
    }

    // Extracts the WQL text from an operand. Returns null for EMPTY, functions, a multi-value list
    // with other than one value, a null string and the irrelevant operand. A null result makes the
    // caller keep the clause as plain JQL.
    public static @Nullable String getWorklogQuery(Operand input, Optional<String> worklogIrrelevantOperand) {
        return input.accept(new NullCleanOperandVisitor<@Nullable String>() {

            @Override
            public @Nullable String visit(EmptyOperand operand) {
                // We expect a single-value operand from the user.
                return null;
            }

            @Override
            public @Nullable String visit(FunctionOperand operand) {
                return null;
            }

            @Override
            public @Nullable String visit(MultiValueOperand operand) {
                // A one-element list such as ("x") is treated like the bare value "x".
                return (operand.getValues().size() == 1)
                        ? operand.getValues().get(0).accept(this)
                        : null;
            }

            @Override
            public @Nullable String visit(SingleValueOperand operand) {
                String stringValue = operand.getStringValue();

                // We expect a single value from the user.
                if (null == stringValue) {
                    return null;
                }

                // Any simulated non-query is treated as irrelevant.
                if (worklogIrrelevantOperand
                        .filter(stringValue::equalsIgnoreCase)
                        .isPresent()) {
                    return null;
                }

                return stringValue;
            }
        });
    }

    // Returns null for an empty list, the sole element for one, and otherwise one AND of all.
    // get() cannot fail since the list has at least two elements.
    protected static @Nullable IssueClause andedTogether(List<IssueClause> issueClauses) {
        if (issueClauses.isEmpty()) {
            return null;
        }
        if (issueClauses.size() == 1) {
            return issueClauses.get(0);
        }
        return issueClauses.stream()
                // AND all of the JQL parts together.
                .collect(JqlHelper.anding(IssueClause::getJqlClause, IssueClause::new))
                // This is an explicit check of non-empty.
                .get();
    }

    // Returns null for an empty list, the sole element for one, and otherwise one OR of all.
    protected static @Nullable IssueClause oredTogether(List<IssueClause> issueClauses) {
        if (issueClauses.isEmpty()) {
            return null;
        }
        if (issueClauses.size() == 1) {
            return issueClauses.get(0);
        }
        return issueClauses.stream()
                // OR all of the JQL parts together.
                .collect(JqlHelper.oring(IssueClause::getJqlClause, IssueClause::new))
                // This is an explicit check of non-empty.
                .get();
    }

    // Callers reject more than one worklog clause before this, so the assertion only guards that
    // rule.
    protected static @Nullable WorklogClause singleOrNull(List<WorklogClause> worklogClauses) {
        if (worklogClauses.isEmpty()) {
            return null;
        }
        assert (worklogClauses.size() == 1) : worklogClauses;
        return worklogClauses.get(0);
    }

    // Returns null when both parts are null, so an AND without conditions gives an empty union at
    // the top level.
    protected static @Nullable SplitClause makeSplitClause(
            @Nullable IssueClause issueClause,
            @Nullable WorklogClause worklogClause) {
        if (null == issueClause) {
            return worklogClause;
        }
        if (null == worklogClause) {
            return issueClause;
        }
        // NOTE: this represents a 'mixed query' in terms of QRF internals
        // and a logical 'AND' in terms of the corresponding JQL/WQL.
        return new MixedClause(issueClause, worklogClause);
    }

    // Checked failure raised while splitting. Every public entry point converts it to the matching
    // validation exception carrying its message.
    private static abstract class QueryException extends DetailException {

        protected QueryException(Exception cause, Msg details) {
            super(cause, details);
        }

        protected QueryException(Msg details) {
            super(details);
        }

    }

    // Messages for invalid WQL text. The syntax messages include the query text.
    private static class WorklogQueryException extends QueryException {

        private WorklogQueryException(Exception cause, Msg details) {
            super(cause, details);
        }

        private WorklogQueryException(Msg details) {
            super(details);
        }

        public static WorklogQueryException emptyQuery() {
            return new WorklogQueryException(Msg.of("com.ixderix.qrf.error.invalid.wql.empty"));
        }

        public static WorklogQueryException syntaxError(final String query, JqlParseException cause) {
            return new WorklogQueryException(cause, Msg.text("com.ixderix.qrf.error.invalid.wql.syntax", query));
        }

        public static WorklogQueryException syntaxError(final String query) {
            return new WorklogQueryException(Msg.text("com.ixderix.qrf.error.invalid.wql.syntax", query));
        }

        public static WorklogQueryException orderBy() {
            return new WorklogQueryException(Msg.of("com.ixderix.qrf.error.invalid.wql.order-by"));
        }

    }

    private static class MultipleWorklogQueriesException extends QueryException {

        public MultipleWorklogQueriesException() {
            super(Msg.of("com.ixderix.qrf.error.invalid.wql.multiple"));
        }

    }

    private static class NegatedWorklogQueriesException extends QueryException {

        public NegatedWorklogQueriesException() {
            super(Msg.of("com.ixderix.qrf.error.invalid.wql.negated"));
        }

    }

    private static class NestedWorklogQueryException extends QueryException {

        public NestedWorklogQueryException() {
            super(Msg.of("com.ixderix.qrf.error.invalid.wql.nested"));
        }

    }

}
