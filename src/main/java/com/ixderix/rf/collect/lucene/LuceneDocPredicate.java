package com.ixderix.rf.collect.lucene;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Per-segment predicate telling whether a field is relevant for a document
 */
@FunctionalInterface
public interface LuceneDocPredicate {
    /** All documents are relevant; needs no reader */
    LuceneDocPredicate ANY_DOC = readerDocId -> true;

    /** No document is relevant; needs no reader */
    LuceneDocPredicate NO_DOCS = readerDocId -> false;

    /** @return {@link #ANY_DOC} */
    static LuceneDocPredicate anyDoc() {
        return ANY_DOC;
    }

    /** @return {@link #NO_DOCS} */
    static LuceneDocPredicate noDocs() {
        return NO_DOCS;
    }

    /**
     * Prepare the predicate to test documents of the next reader in the search
     * 
     * @param ctx Lucene per search segment context
     */
    default void setNextReader(final LeafReaderContext ctx) {}

    /**
     * Clear resources, if any, before testing next segment
     */
    default void clearReader() {}

    /**
     * @param readerDocId Doc-id (relative to the segment)
     * @return <code>true</code> if the field is relevant for the document
     * @throws IOException If something goes wrong
     */
    boolean relevantForDoc(int readerDocId) throws IOException;

    /**
     * @param readerDocId Doc-id (relative to the segment)
     * @return <code>true</code> if the field is irrelevant for the document
     * @throws IOException If something goes wrong
     */
    default boolean irrelevantForDoc(final int readerDocId) throws IOException {
        return !relevantForDoc(readerDocId);
    }
}
