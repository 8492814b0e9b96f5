package com.ixderix.rf.collect.lucene;

import com.ixderix.rf.collect.common.AbstractTermsReader;

import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads the value of a field every document has, from the per-segment table of terms
 */
public final class MandatoryTermCacheReader extends AbstractTermsReader implements MandatoryTermReader {

    /**
     * @param luceneField Lucene field name
     */
    public MandatoryTermCacheReader(final String luceneField) {
        super(luceneField);
    }

    @Override
    public String getTerm(final int readerDocId) throws IOException {
        final @Nullable List<String> terms = getTerms(readerDocId, true);
        if (null == terms) {
            throw new IOException("No " + this.luceneField + " term in document " + readerDocId);
        }
        return terms.get(0);
    }

    @Override
    public @Nullable List<String> getTerms(final int readerDocId) throws IOException {
        return getTerms(readerDocId, false);
    }
}
