package com.ixderix.rf.collect.lucene;

import com.atlassian.jira.issue.search.SearchException;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Collector of matched documents: one {@link #setNextReader} per index segment, one {@link #collect} per hit in it,
 * one {@link #endCollection()} after the search.
 */
public interface LuceneCollector {
    /**
     * @param ctx Lucene per search segment context of the following hits
     * @throws IOException If something goes wrong
     */
    void setNextReader(@NonNull LeafReaderContext ctx) throws IOException;

    /**
     * @param readerDocId Doc-id (relative to the segment) of a matched document
     * @throws IOException If something goes wrong
     */
    void collect(int readerDocId) throws IOException;

    /**
     * Called once after the last hit of the search
     * 
     * @throws SearchException If something goes wrong
     */
    void endCollection() throws SearchException;
}
