package com.ixderix.rf.web.rest.beans.gadget;

import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.filters.EffectiveFilters;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.query.WorklogQueryInfo;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.jql.QueryToBeanVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonUnwrapped;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Representation of a {@link GadgetQuery}.
 */
public class GadgetQueryBean extends ReflectionToString {
    /** RF's generated split clauses. */
    @JsonProperty( "splitClauses" )
    @com.fasterxml.jackson.annotation.JsonProperty( "splitClauses" )
    public final SplitClauseBean @Nullable [] splitClauses;

    /** The order-by clause in effect. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "orderBy" )
    @com.fasterxml.jackson.annotation.JsonProperty( "orderBy" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable String orderBy;

    /** {@code true} if the user-specified filters and working query did not reduce the number of issues. */
    @JsonProperty( "matchesFilter" )
    @com.fasterxml.jackson.annotation.JsonProperty( "matchesFilter" )
    public final boolean matchesFilter;

    /** Worklog information, including the worklog query, if any. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonUnwrapped
    @com.fasterxml.jackson.annotation.JsonUnwrapped
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable WorklogQueryInfo worklogQueryInfo;

    /* "Complete" query, including everything */

    /** The complete generated JIRA JQL query. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "completeQuery" )
    @com.fasterxml.jackson.annotation.JsonProperty( "completeQuery" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable SerializedQueryBean completeQuery;

    /** The underlying query, used for the total count. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "totalCountQuery" )
    @com.fasterxml.jackson.annotation.JsonProperty( "totalCountQuery" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable SerializedQueryBean totalCountQuery;

    /** Boundary clauses, if any. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "boundaryClauses" )
    @com.fasterxml.jackson.annotation.JsonProperty( "boundaryClauses" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable Map< String, SerializedQueryBean.SerializedClause > boundaryClauses;

    /** The unbounded query. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "unboundedQuery" )
    @com.fasterxml.jackson.annotation.JsonProperty( "unboundedQuery" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable SerializedQueryBean unboundedClauses;

    /** The issues query, which includes the non-boundary filters. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "issuesQuery" )
    @com.fasterxml.jackson.annotation.JsonProperty( "issuesQuery" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable SerializedQueryBean issuesQuery;

    /** The final raw (user-specified) working query. */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
    @JsonProperty( "workingQuery" )
    @com.fasterxml.jackson.annotation.JsonProperty( "workingQuery" )
    @JsonInclude( JsonInclude.Include.NON_NULL )
    public final @Nullable SerializedQueryBean workingQuery;

    /**
     * Kept for server-side callers only; both the Jackson 1 and Jackson 2 ignore annotations are
     * needed so that neither mapper writes it.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public final GadgetQuery gadgetQuery;

    /**
     * Create a new GadgetQueryBean.
     *
     * @param splitClauses generated split clauses or {@code null}
     * @param orderBy the order-by clause in effect
     * @param matchesFilter {@code true} if the user-requested filters did not affect the issue count
     * @param worklogQueryInfo worklog information, if any
     * @param gadgetQuery the gadget query
     * @param jql Jira jql service
     * @param user viewing user or {@code null}
     */
    @NonNullByDefault( { DefaultLocation.ARRAY_CONTENTS, DefaultLocation.PARAMETER } )
    private GadgetQueryBean( SplitClauseBean @Nullable [] splitClauses, Optional<String> orderBy,
            final boolean matchesFilter, Optional< WorklogQueryInfo > worklogQueryInfo, final GadgetQuery gadgetQuery,
            final JqlHelper jql, final @Nullable ApplicationUser user ) {
        this.splitClauses = splitClauses;
        this.orderBy = orderBy.orElse( null );
        this.matchesFilter = matchesFilter;

        this.worklogQueryInfo = worklogQueryInfo.orElse( null );
        this.gadgetQuery = gadgetQuery;

        // Unlike the optional parts, completeQuery is always set here, so the JSON always carries
        // it.
        this.completeQuery = new SerializedQueryBean( gadgetQuery.getJqlQuery(), jql, user );

        // This is empty when the gadget has no working query. The workingQuery bean below is still
        // created, with a null where clause and a null order-by.
        final Optional< JqlQuery > workingQuery = gadgetQuery.optWorkingQuery().map( WorkingQuery::getInputQuery );

        // The where clause and the order-by are serialized separately, because a working query may
        // have either one without the other.
        this.workingQuery = new SerializedQueryBean( workingQuery.map( JqlQuery::getWhereClause )
                .map( w -> w.accept( QueryToBeanVisitor.jqlVisitor( jql, user ) ) ).orElse( null ),
                workingQuery.map( JqlQuery::getOrderByClause )
                        .map( c -> new SerializedQueryBean.SerializedOrderBy( c, jql ) ).orElse( null ) );

        // The saved Jira filter is the base for both the total count query and the issues query
        // below.
        final JqlQuery jiraFilterQuery = gadgetQuery.getBaseQuery().getJiraFilterQuery();

        // "Total count" query
        final JqlQuery totalCountQuery = workingQuery.map(
                w -> JqlHelper.mergeClauses( jiraFilterQuery, w.getOrderByClause(), w.getWhereClause() ) )
                .orElse( jiraFilterQuery );
        // The total count query is the Jira filter merged with the working query's where and
        // order-by clauses. With no working query it is just the Jira filter. Quick filters are
        // never part of it.
        this.totalCountQuery = new SerializedQueryBean( totalCountQuery, jql, user );

        // Filter clauses with a null input are skipped. A null isWorklogClause counts as false.
        // The resulting list must accept an insert at index 0 below.
        final List< SerializedQueryBean.SerializedClause > quickFilterClauses = gadgetQuery.optQuickFilters()
                .map( EffectiveFilters::getFilterClauses ).map( f -> f.stream().filter( c -> c.getInput() != null )
                        .map( clause -> clause.getInput().accept(
                                new QueryToBeanVisitor( jql, user,
                                        Optional.ofNullable( clause.isWorklogClause ).orElse( false ) ) ) ).collect(
                                Collectors.toList() ) )
                .orElse( new ArrayList<>() );

        // The Jira filter's own where clause goes first, so the issues query reads as filter AND
        // quick filters, in that order.
        Optional.ofNullable( jiraFilterQuery.getWhereClause() )
                .map( w -> w.accept( QueryToBeanVisitor.jqlVisitor( jql, user ) ) )
                .ifPresent( fc -> quickFilterClauses.add( 0, fc ) );

        final SerializedQueryBean.SerializedClause issuesQueryClauses;

        // Zero clauses give a null where clause. One clause is used as is, with no AND wrapper.
        // For example, a filter clause plus two quick filters gives AND of three.
        if ( quickFilterClauses.isEmpty() )
            issuesQueryClauses = null;
        else if ( quickFilterClauses.size() == 1 )
            issuesQueryClauses = quickFilterClauses.get( 0 );
        else
            issuesQueryClauses = SerializedQueryBean.SerializedClause.nestedClause( "AND", quickFilterClauses );

        // The order-by comes from the Jira filter, not from the working query.
        this.issuesQuery = new SerializedQueryBean( issuesQueryClauses, Optional.ofNullable(
                jiraFilterQuery.getOrderByClause() ).map( c -> new SerializedQueryBean.SerializedOrderBy( c, jql ) )
                .orElse( null ) );

        this.unboundedClauses = new SerializedQueryBean( gadgetQuery.unbounded().getJqlQuery(), jql, user );
        // The map always has the single key "all". Its value is null when there is no bounding
        // query, and that null key stays in the JSON.
        this.boundaryClauses = Collections.singletonMap( "all",
                Optional.ofNullable( gadgetQuery.getBoundingJqlQuery() )
                        .map( q -> new SerializedQueryBean( q, jql, user ).where ).orElse( null ) );
    }

    /**
     * Create a new {@code GadgetQueryBean}.
     *
     * @param gadgetQuery the query to represent
     * @param jql Jira jql service
     * @param user current Jira user
     * @return newly-created bean
     */
    private static GadgetQueryBean of( final GadgetQuery gadgetQuery, final JqlHelper jql,
            final @Nullable ApplicationUser user ) {
        // Split clauses come from the unbounded query, not from the bounded one.
        final SplitClauseBean @Nullable [] splitClauses = SplitClauseBean.union( gadgetQuery.unbounded(), jql, user );
        final @NonNull Optional< String > orderBy = jql.optSanitizedOrderByString( gadgetQuery.getOrderByClause(),
                user );

        final Optional< WorklogQueryInfo > worklogQueryInfo = gadgetQuery.getBaseQuery().getWorklogQueryInfo();
        // matchesFilter is true exactly when the unbounded query reports no modification.
        return new GadgetQueryBean( splitClauses, orderBy, gadgetQuery.unbounded().isNotModified(), worklogQueryInfo,
                gadgetQuery, jql, user );
    }

    /**
     * Create a new {@code GadgetQueryBean}.
     *
     * @param results the query results to represent
     * @param jql Jira jql service
     * @param user current Jira user
     * @return newly-created bean
     */
    public static GadgetQueryBean of( final IssuesGadgetResults results, final JqlHelper jql,
            final @Nullable ApplicationUser user ) {
        return of( results.getGadgetQuery(), jql, user );
    }
}
