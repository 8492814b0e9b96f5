// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JqlOrderByBuilder {
    private final JqlQueryBuilder parent;
    private final List<SearchSort> sorts = new ArrayList<>();

    JqlOrderByBuilder(JqlQueryBuilder parent) {
        this.parent = parent;
    }

    public JqlOrderByBuilder setSorts(OrderBy orderBy) {
        return setSorts(orderBy.getSearchSorts());
    }

    public JqlOrderByBuilder setSorts(Collection<SearchSort> newSorts) {
        sorts.clear();
        sorts.addAll(newSorts);
        return this;
    }

    public JqlOrderByBuilder add(String field, SortOrder order) {
        sorts.add(new SearchSort(field, order));
        return this;
    }

    public JqlOrderByBuilder issueKey(SortOrder order) {
        return add("key", order);
    }

    public JqlOrderByBuilder clear() {
        sorts.clear();
        return this;
    }

    public OrderBy buildOrderBy() {
        return new OrderByImpl(sorts);
    }

    public JqlQueryBuilder endOrderBy() {
        return parent;
    }

    public Query buildQuery() {
        return parent.buildQuery();
    }
}
