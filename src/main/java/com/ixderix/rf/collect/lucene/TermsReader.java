package com.ixderix.rf.collect.lucene;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Lucene field-value reader
 */
public interface TermsReader {
    /**
     * Prepare the reader to read values from the next reader in the search
     * 
     * @param ctx Lucene per search segment context
     */
    void setNextReader(@NonNull LeafReaderContext ctx);

    /**
     * Reads (bytes) decoded values for this lucene field
     * 
     * @param readerDocId Doc-id (relative to the segment) to read values to
     * @return Values from this field for this document (decoded)
     * @throws IOException If something goes wrong
     */
    @Nullable
    List<String> getTerms(int readerDocId) throws IOException;

    /**
     * Clear resources, if any, before collecting next segment
     */
    void clearReader();
}
