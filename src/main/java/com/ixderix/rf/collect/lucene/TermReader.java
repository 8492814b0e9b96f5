package com.ixderix.rf.collect.lucene;

import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Lucene single field-value reader
 */
public interface TermReader extends TermsReader {
    /**
     * @param readerDocId Doc-id (relative to the segment) to read value to
     * @return First value of this field for this document, <code>null</code> if none
     * @throws IOException If something goes wrong
     */
    @Nullable
    String getTerm(int readerDocId) throws IOException;
}
