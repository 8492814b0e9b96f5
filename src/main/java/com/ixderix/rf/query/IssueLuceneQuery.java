/*
 * A Lucene query over an issue index; it passes the query and index name unchanged to its base
 * class.
 */
package com.ixderix.rf.query;

import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.NonNull;

public final class IssueLuceneQuery extends LuceneIndexQuery {

    public IssueLuceneQuery(@NonNull final Query issueLuceneQuery, final String issuesLuceneIndex) {
        super(issueLuceneQuery, issuesLuceneIndex);
    }
}
