/*
 * Carries one page of rich filter search results with its paging window (startAt, maxResults), the
 * search query, and optional total and more-elements flags. The nested Builder takes the required
 * values in its constructor and lets total and hasMoreElements be set by chained calls. build then
 * copies everything into the bean's final fields, and any value never set stays null.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.config.manage.RichFilterSearchResult;

import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

public class RichFilterListBean {
    public final List<RichFilterSearchResult> results;
    public final int maxResults;
    public final int startAt;
    /**
     * Null when no total was supplied.
     */
    public final @Nullable Integer total;
    /** Do we have more elements than maxResults? */
    public final @Nullable Boolean hasMoreElements;
    public final @Nullable String query;

    public static class Builder {
        public final List<RichFilterSearchResult> results;
        public final int maxResults;
        public final int startAt;
        public @Nullable Integer total;
        /** Do we have more elements than maxResults? */
        public @Nullable Boolean hasMoreElements;
        public @Nullable String query;
        public Builder(List<RichFilterSearchResult> results, int maxResults, int startAt,
            String query) {
            this.results = results;
            this.maxResults = maxResults;
            this.startAt = startAt;
            this.query = query;
        }

        public Builder total(@Nullable Integer total) {
            this.total = total;
            return this;
        }

        /**
         * Takes a primitive boolean, so once this is called the flag is never null; it stays null
         * only if this method is never called.
         */
        public Builder hasMoreElements(boolean hasMorElements) {
            this.hasMoreElements = hasMorElements;
            return this;
        }

        public RichFilterListBean build() {
            return new RichFilterListBean(results, maxResults, startAt, total, hasMoreElements, query);
        }
    }

    /**
     * Argument order puts maxResults before startAt, matching the Builder constructor; swapping
     * them would compile silently.
     */
    public RichFilterListBean(final List<RichFilterSearchResult> results, final int maxResults,
        final int startAt,
        @Nullable final Integer total, @Nullable final Boolean hasMoreElements,
        @Nullable String query) {
        this.results = results;
        this.startAt = startAt;
        this.maxResults = maxResults;
        this.total = total;
        this.hasMoreElements = hasMoreElements;
        this.query = query;
    }
}
