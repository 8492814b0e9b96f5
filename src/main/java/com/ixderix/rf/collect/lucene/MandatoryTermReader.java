package com.ixderix.rf.collect.lucene;

import java.io.IOException;

/**
 * Reader of a field every document has a value for
 */
public interface MandatoryTermReader extends TermReader {
    /**
     * @param readerDocId Doc-id (relative to the segment) to read value to
     * @return Value of this field for this document
     * @throws IOException If the document has no value or something else goes wrong
     */
    @Override
    String getTerm(int readerDocId) throws IOException;
}
