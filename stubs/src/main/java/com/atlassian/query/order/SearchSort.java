// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.order;

import java.util.Objects;

public final class SearchSort {
    private final String field;
    private final SortOrder order;

    public SearchSort(String field, SortOrder order) {
        this.field = field;
        this.order = order;
    }


    public String getField() {
        return field;
    }

    public SortOrder getSortOrder() {
        return order;
    }

    public String getOrder() {
        return order == null ? null : order.name();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchSort && field.equals(((SearchSort) o).field) && order == ((SearchSort) o).order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, order);
    }

    @Override
    public String toString() {
        return com.atlassian.jira.jql.util.JqlStringSupport.INSTANCE.encodeFieldName(field) + (order == null ? "" : " " + order.name());
    }
}
