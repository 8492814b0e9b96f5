/*
 * Wraps a Jira query so that equality and hashing compare where clauses by clause equivalence,
 * plus the order by clause and the query string, instead of relying on the delegate's own
 * equality. Builder factories go through wrap, which maps any query equal to the empty query onto
 * the shared EMPTY constant.
 */
package com.ixderix.rf.query;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;
import com.ixderix.rf.util.cmp.ClauseEquivalence;
import com.ixderix.rf.util.jql.JqlToString;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/** Jql base query with order by and where clauses */
public final class JqlQuery implements Query {
    /**
     * Built once so that wrap can recognise empty queries by equality.
     */
    private static final Query EMPTY_JQL = JqlQueryBuilder.newBuilder()
            .buildQuery();

    public static final JqlQuery EMPTY = new JqlQuery(EMPTY_JQL);

    /**
     * Matches issues whose status is not empty; it is created through wrap, which reads EMPTY_JQL,
     * so it must stay declared after that field.
     */
    public static final JqlQuery ALL_ISSUES = of(JqlQueryBuilder.newClauseBuilder().status().isNotEmpty());

    private final Query delegate;

    private JqlQuery(final Query delegate) {
        this.delegate = delegate;
    }

    public static JqlQuery wrap(final Query jqlQuery) {
        if (EMPTY_JQL.equals(jqlQuery)) return EMPTY;
        return new JqlQuery(jqlQuery);
    }

    public static JqlQuery of(final JqlQueryBuilder builder) {
        return wrap(builder.buildQuery());
    }

    public static JqlQuery of(final JqlClauseBuilder builder) {
        return wrap(builder.buildQuery());
    }

    public static JqlQuery of(final JqlOrderByBuilder builder) {
        return wrap(builder.buildQuery());
    }

    /**
     * Skips wrap, so an empty saved filter yields a new instance rather than EMPTY, though equals
     * still treats the two as equal.
     */
    public static JqlQuery of(final SearchRequest jiraFilter) {
        return new JqlQuery(jiraFilter.getQuery());
    }

    /** @return the where clause of this query */
    @Override
    public @Nullable Clause getWhereClause() {
        return delegate.getWhereClause();
    }

    /** @return An {@link  OrderBy} instance constructed for this {@link  Query} instance */
    @Override
    public @Nullable OrderBy getOrderByClause() {
        return delegate.getOrderByClause();
    }

    /** @return The query in a readable, query language format - typically used for client inputs. */
    @Override
    public @Nullable String getQueryString() {
        return delegate.getQueryString();
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        if (this == obj) return true;
        if (obj instanceof JqlQuery) {
            final JqlQuery other = (JqlQuery) obj;
            // Because where clauses are compared by equivalence, two queries can be equal even
            // when their delegates are not.
            return ClauseEquivalence.CLAUSE_EQ.equivalent(this.getWhereClause(), other.getWhereClause())
                    && Objects.equals(this.getOrderByClause(), other.getOrderByClause())
                    && Objects.equals(this.getQueryString(), other.getQueryString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        delegate.hashCode();
        // Hashes the same three parts that equals compares, with the where clause hashed by the
        // same equivalence, so equal queries get equal hashes.
        return Objects.hash(ClauseEquivalence.CLAUSE_EQ.hash(this.getWhereClause()),
                this.getOrderByClause(),
                this.getQueryString());
    }

    @Override
    public String toString() {
        return "JqlQuery(" + JqlToString.queryToString(this.delegate) + ")";
    }

}
