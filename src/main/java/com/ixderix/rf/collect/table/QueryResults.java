/*
 * Holds query results as a single-use stream, with the count of results returned and the overall
 * total.
 */
package com.ixderix.rf.collect.table;

import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

public class QueryResults<T> {

    private final Stream<@NonNull T> results;
    private final int resultsCount;
    private final int totalCount;
    /**
     * Set by the first streamResults call, after which later calls throw.
     */
    private volatile boolean consumed;

    public QueryResults(Stream<@NonNull T> results, int resultsCount, int totalCount) {
        this.results = results;
        this.resultsCount = resultsCount;
        this.totalCount = totalCount;
    }

    public Stream<@NonNull T> streamResults() {
        if (consumed) {
            throw new IllegalStateException("Results already consumed");
        }
        consumed = true;
        return results;
    }

    public boolean isEmpty() {
        return 0 == resultsCount;
    }

    public int getResultsCount() {
        return resultsCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * With totalCount 25 and pageSize 10, lastIndex 24 gives 24 - 4 = 20. With totalCount 0, -1 -
     * (-1 % 10) gives 0.
     */
    public int getLastPageStart(int pageSize) {
        int lastIndex = getTotalCount() - 1;
        return lastIndex - (lastIndex % pageSize);
    }

}
