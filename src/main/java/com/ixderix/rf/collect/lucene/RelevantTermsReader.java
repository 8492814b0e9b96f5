package com.ixderix.rf.collect.lucene;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads field values of the documents the field is relevant for
 */
public final class RelevantTermsReader implements TermsReader {

    private final TermsReader terms;

    private final LuceneDocPredicate relevantDocs;

    /**
     * @param terms Field values reader
     * @param relevantDocs Documents the field is relevant for
     */
    public RelevantTermsReader(final TermsReader terms, final LuceneDocPredicate relevantDocs) {
        this.terms = terms;
        this.relevantDocs = relevantDocs;
    }

    @Override
    public void setNextReader(final LeafReaderContext ctx) {
        this.relevantDocs.setNextReader(ctx);
        this.terms.setNextReader(ctx);
    }

    /**
     * @return <code>null</code> if the field is irrelevant for the document, empty if it has no values
     */
    @Override
    public @Nullable List<String> getTerms(final int readerDocId) throws IOException {
        if (this.relevantDocs.irrelevantForDoc(readerDocId)) {
            return null;
        }
        final @Nullable List<String> values = this.terms.getTerms(readerDocId);
        return (null == values) ? Collections.emptyList() : values;
    }

    @Override
    public void clearReader() {
        this.terms.clearReader();
        this.relevantDocs.clearReader();
    }
}
