// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query;

import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.OrderByImpl;

import java.util.Objects;

public class QueryImpl implements Query {
    private final Clause whereClause;
    private final OrderBy orderBy;
    private final String queryString;

    public QueryImpl() {
        this(null);
    }

    public QueryImpl(Clause whereClause) {
        this(whereClause, new OrderByImpl(), null);
    }

    public QueryImpl(Clause whereClause, OrderBy orderBy, String queryString) {
        this.whereClause = whereClause;
        this.orderBy = orderBy;
        this.queryString = queryString;
    }

    @Override
    public Clause getWhereClause() {
        return whereClause;
    }

    @Override
    public OrderBy getOrderByClause() {
        return orderBy;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Query)) return false;
        Query q = (Query) o;
        return Objects.equals(whereClause, q.getWhereClause()) && Objects.equals(orderBy, q.getOrderByClause())
                && Objects.equals(queryString, q.getQueryString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(whereClause, orderBy, queryString);
    }

    @Override
    public String toString() {
        return JqlStringSupport.INSTANCE.generateJqlString(this);
    }
}
