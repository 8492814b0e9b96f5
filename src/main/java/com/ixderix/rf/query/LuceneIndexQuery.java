/*
 * Holds a query and index name that are fixed at construction. Its getters are final, so
 * subclasses such as IssueLuceneQuery only choose which values to pass in.
 */
package com.ixderix.rf.query;

import com.ixderix.rf.util.ReflectionToString;

import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.NonNull;

/** a Lucene query together with the name of the index it applies to */
public abstract class LuceneIndexQuery extends ReflectionToString {
    private final @NonNull Query luceneQuery;
    private final String luceneIndex;

    public LuceneIndexQuery(@NonNull final Query luceneQuery, final String luceneIndex) {
        this.luceneQuery = luceneQuery;
        this.luceneIndex = luceneIndex;
    }

    public final @NonNull Query getLuceneQuery() {
        return this.luceneQuery;
    }

    public final String getLuceneIndex() {
        return luceneIndex;
    }
}
