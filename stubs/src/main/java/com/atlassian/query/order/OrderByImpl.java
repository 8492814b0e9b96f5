// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.order;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class OrderByImpl implements OrderBy {
    public static final OrderByImpl NO_ORDER = new OrderByImpl();

    private final List<SearchSort> sorts;

    public OrderByImpl(SearchSort... sorts) {
        this(Arrays.asList(sorts));
    }

    public OrderByImpl(Collection<SearchSort> sorts) {
        this.sorts = List.copyOf(sorts);
    }

    @Override
    public List<SearchSort> getSearchSorts() {
        return sorts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderBy && sorts.equals(((OrderBy) o).getSearchSorts());
    }

    @Override
    public int hashCode() {
        return sorts.hashCode();
    }

    @Override
    public String toString() {
        return sorts.isEmpty() ? "" : "ORDER BY " + sorts.stream().map(SearchSort::toString).collect(Collectors.joining(", "));
    }
}
