/*
 * Combines a base query with optional working, queue, quick-filter and bounding clauses, and
 * derives from them a JQL query, a split clause list and an ordering. Each derived value is
 * computed on first request and kept in a cache field, so later calls return the same object.
 * unfiltered and unbounded return copies without one clause source, letting callers compare
 * results with and without quick filters or bounds.
 */
package com.ixderix.rf.query;

import com.atlassian.query.order.OrderBy;
import com.google.common.collect.ImmutableList;
import com.ixderix.rf.filters.EffectiveFilters;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.util.Utils;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** all the filters and conditions for this gadget's data */
public final class GadgetQuery implements SplitQuery {
    private final BaseQuery baseQuery;
    private final @Nullable WorkingQuery workingQuery;
    private final @Nullable WorkingQuery queueQuery;
    private final @Nullable EffectiveFilters effectiveFilters;
    private final @Nullable SplitClauseUnion boundingSplitClauses;
    private final @Nullable OrderBy overrideOrderBy;
    private final QueryHelper queryHelper;
    /**
     * Lazy caches where null means not yet computed; they stay correct only while the inputs they
     * were built from do not change.
     */
    private @Nullable JqlQuery cachedQuery;
    private @Nullable ImmutableList<SplitClause> cachedSplitClauses;
    private @Nullable OrderBy cachedOrderBy;
    private @Nullable GadgetQuery cachedUnfiltered;
    private @Nullable GadgetQuery cachedUnbounded;

    /**
     * Copies every part of another query but replaces its queue query, which may be null to drop
     * it; the caches are not copied.
     */
    public GadgetQuery(final GadgetQuery gadgetQuery,
            @Nullable final WorkingQuery queueQuery) {
        this(gadgetQuery.baseQuery,
                gadgetQuery.workingQuery, queueQuery,
                gadgetQuery.effectiveFilters, gadgetQuery.boundingSplitClauses,
                gadgetQuery.overrideOrderBy, gadgetQuery.queryHelper);
    }

    /**
     * Same as the full constructor with no queue query.
     */
    public GadgetQuery(final BaseQuery baseQuery,
            @Nullable final WorkingQuery workingQuery,
            @Nullable final EffectiveFilters effectiveFilters,
            @Nullable final SplitClauseUnion boundingSplitClauses,
            @Nullable final OrderBy overrideOrderBy,
            final QueryHelper queryHelper) {
        this(baseQuery, workingQuery, null, effectiveFilters,
                boundingSplitClauses, overrideOrderBy, queryHelper);
    }

    public GadgetQuery(final BaseQuery baseQuery,
            @Nullable final WorkingQuery workingQuery,
            @Nullable final WorkingQuery queueQuery,
            @Nullable final EffectiveFilters effectiveFilters,
            @Nullable final SplitClauseUnion boundingSplitClauses,
            @Nullable final OrderBy overrideOrderBy,
            final QueryHelper queryHelper) {
        this.baseQuery = baseQuery;
        this.workingQuery = workingQuery;
        this.queueQuery = queueQuery;
        this.effectiveFilters = effectiveFilters;
        this.boundingSplitClauses = boundingSplitClauses;
        this.overrideOrderBy = overrideOrderBy;
        this.queryHelper = queryHelper;

        // A bounding union, when present, must hold at least one clause, the same rule
        // BoundingClause keeps.
        assert (null == boundingSplitClauses) || boundingSplitClauses.isNotEmpty();
    }

    public BaseQuery getBaseQuery() {
        return baseQuery;
    }

    /** @return the combined jql query that represents ALL clauses */
    public JqlQuery getJqlQuery() {
        if (null != cachedQuery) return cachedQuery;
        // Any effective filters object, any bounding clause or a non-empty working or queue query
        // may change the where clause, so the JQL is rebuilt from this object's split clauses with
        // the resolved ordering; an effective filters object triggers this even if it holds no
        // query.
        if ((null != effectiveFilters)
                || (null != boundingSplitClauses)
                || ((null != workingQuery)
                        && !workingQuery.isEmpty())
                || ((null != queueQuery)
                        && !queueQuery.isEmpty())) {
            // possibly different from BaseQuery
            return this.cachedQuery = queryHelper.makeJqlQuery(this, getOrderByClause(),
                    baseQuery.getWorklogQueryInfo());
        }
        // Here the where clause equals the base one, so only the ordering is merged onto the
        // filter's JQL; for example, an empty working query ordered by created keeps the base
        // where clause but sorts by created.
        if (null != overrideOrderBy
                || (null != workingQuery
                        && null != workingQuery.getOrderByClause())
                || (null != queueQuery
                        && null != queueQuery.getOrderByClause())) {
            // same where clause but different order by clause
            return this.cachedQuery = JqlHelper.mergeClauses(baseQuery.getJiraFilterQuery(), getOrderByClause());
        }
        // Nothing differs from the base, so the filter's own JQL is reused unchanged.
        return this.cachedQuery = baseQuery.getJiraFilterQuery();
    }

    /**
     * Built from the bounding clauses alone with no ordering, and computed on every call, unlike
     * getJqlQuery.
     */
    public @Nullable JqlQuery getBoundingJqlQuery() {
        if (boundingSplitClauses == null) return null;
        return queryHelper.makeJqlQuery(boundingSplitClauses, null,
                baseQuery.getWorklogQueryInfo());
    }

    @Override
    public ImmutableList<SplitClause> asSplitClauseList() {
        if (null != this.cachedSplitClauses) {
            return this.cachedSplitClauses;
        }
        // Folds the sources in the order working, queue, quick filters, bounding, starting from
        // the base query; for example, base clauses A with only a working query B present give the
        // list of intersection(A, B).
        return this.cachedSplitClauses = Stream.<@Nullable SplitClauseUnion>of(
                workingQuery,
                queueQuery,
                Optional.ofNullable(effectiveFilters).map(EffectiveFilters::getSplitClauseUnion).orElse(null),
                boundingSplitClauses)
                .filter(Objects::nonNull)
                .map(Utils::nn)
                /*-empty is no effect on intersection*/
                .filter(SplitClauseUnion::isNotEmpty)
                .reduce(baseQuery, QueryHelper::intersection)
                .asSplitClauseList();
    }

    @Override
    public @NonNull OrderBy getOrderByClause() {
        if (null != this.cachedOrderBy) {
            return this.cachedOrderBy;
        }
        // Takes the first non-null ordering by precedence: override, working query, queue query,
        // base filter, then the empty order by, so the result is never null; with no override and
        // a working query ordered by key, key ordering wins even if the base filter orders by
        // priority.
        return this.cachedOrderBy = Utils.nn(ObjectUtils.firstNonNull(
                overrideOrderBy,
                Optional.ofNullable(workingQuery).map(WorkingQuery::getOrderByClause).orElse(null),
                Optional.ofNullable(queueQuery).map(WorkingQuery::getOrderByClause).orElse(null),
                baseQuery.getOrderByClause(),
                JqlHelper.EMPTY_ORDER_BY));
    }

    public boolean hasWorkingQuery() {
        return null != workingQuery;
    }

    public boolean hasQuickFilters() {
        // An effective filters object alone is not enough; it must also hold a non-empty query.
        return (null != effectiveFilters) && effectiveFilters.hasNonEmptyQuery();
    }

    public boolean hasBoundingClause() {
        return null != boundingSplitClauses;
    }

    /** true if no working query, quick filter or bounding clause exists */
    public boolean isNotModified() {
        // A queue query or an override ordering does not count as a modification here.
        return (null == workingQuery) && isNotFiltered() && isNotBounded();
    }

    /** true if no quick filter clause exists */
    public boolean isNotFiltered() {
        return !hasQuickFilters();
    }

    /** true if no bounding clause exists */
    public boolean isNotBounded() {
        return !hasBoundingClause();
    }

    /** @return a query with no quick filter clauses */
    public GadgetQuery unfiltered() {
        if (null != this.cachedUnfiltered) return this.cachedUnfiltered;
        // Returns this instance when there is nothing to remove, so no copy is made.
        if (isNotFiltered()) return this.cachedUnfiltered = this;
        // The copy starts with empty caches, so its JQL and split clauses are built from the
        // remaining sources only.
        return this.cachedUnfiltered = new GadgetQuery(baseQuery,
                workingQuery, queueQuery, null, boundingSplitClauses, overrideOrderBy, queryHelper);
    }

    /** @return a query with no bounding clauses */
    public GadgetQuery unbounded() {
        if (null != this.cachedUnbounded) return this.cachedUnbounded;
        // Same shortcut as unfiltered: an unbounded query is its own unbounded form.
        if (isNotBounded()) return this.cachedUnbounded = this;
        return this.cachedUnbounded = new GadgetQuery(baseQuery,
                workingQuery, queueQuery, effectiveFilters, null, overrideOrderBy, queryHelper);
    }

    public Optional<WorkingQuery> optWorkingQuery() {
        return Optional.ofNullable(this.workingQuery);
    }

    public Optional<WorkingQuery> optQueueQuery() {
        return Optional.ofNullable(this.queueQuery);
    }

    public Optional<EffectiveFilters> optQuickFilters() {
        return Optional.ofNullable(this.effectiveFilters);
    }

    /**
     * Returns the bounding union as held, which is null whenever hasBoundingClause is false.
     */
    public SplitClauseUnion getBoundingSplitClauses() {
        return boundingSplitClauses;
    }

    @Override
    public String toString() {
        // Goes through getJqlQuery, so printing a query also fills its JQL cache.
        return "GadgetQuery[" + getJqlQuery() + "]";
    }
}
