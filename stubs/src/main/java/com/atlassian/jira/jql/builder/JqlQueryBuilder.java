// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

public class JqlQueryBuilder {
    private final JqlClauseBuilder where;
    private final JqlOrderByBuilder orderBy;

    private JqlQueryBuilder(Query query) {
        where = new JqlClauseBuilder(this, query == null ? null : query.getWhereClause());
        orderBy = new JqlOrderByBuilder(this);
        if (query != null && query.getOrderByClause() != null) orderBy.setSorts(query.getOrderByClause());
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder(null);
    }

    public static JqlQueryBuilder newBuilder(Query query) {
        return new JqlQueryBuilder(query);
    }

    public static JqlClauseBuilder newClauseBuilder() {
        return new JqlClauseBuilder(null, null);
    }

    public static JqlClauseBuilder newClauseBuilder(Clause clause) {
        return new JqlClauseBuilder(null, clause);
    }

    public static JqlClauseBuilder newClauseBuilder(Query query) {
        return new JqlClauseBuilder(null, query == null ? null : query.getWhereClause());
    }

    public static JqlOrderByBuilder newOrderByBuilder() {
        return newBuilder().orderBy();
    }

    public static JqlOrderByBuilder newOrderByBuilder(OrderBy orderBy) {
        return newBuilder().orderBy().setSorts(orderBy);
    }

    public JqlClauseBuilder where() {
        return where;
    }

    public JqlOrderByBuilder orderBy() {
        return orderBy;
    }

    public Query buildQuery() {
        return new QueryImpl(where.buildClause(), orderBy.buildOrderBy(), null);
    }
}
