package com.ixderix.rf.collect.lucene;

import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Fluent builder of a boolean query. A query without clauses matches no documents.
 */
public final class LuceneQueryBuilder {

    private final BooleanQuery.Builder builder = new BooleanQuery.Builder();

    /**
     * @param query Optional clause
     * @return This builder
     */
    public LuceneQueryBuilder should(final Query query) {
        this.builder.add(query, Occur.SHOULD);
        return this;
    }

    /**
     * @param query Required (scoring) clause
     * @return This builder
     */
    public LuceneQueryBuilder must(final Query query) {
        this.builder.add(query, Occur.MUST);
        return this;
    }

    /**
     * @param query Required (non-scoring) clause
     * @return This builder
     */
    public LuceneQueryBuilder filter(final Query query) {
        this.builder.add(query, Occur.FILTER);
        return this;
    }

    /**
     * @param minimumShouldMatch How many optional clauses a document must match
     * @return This builder
     */
    public LuceneQueryBuilder minShouldMatch(final int minimumShouldMatch) {
        this.builder.setMinimumNumberShouldMatch(minimumShouldMatch);
        return this;
    }

    /**
     * @return The boolean query of the clauses added so far
     */
    public Query build() {
        return this.builder.build();
    }
}
