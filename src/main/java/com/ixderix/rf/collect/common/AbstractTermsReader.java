package com.ixderix.rf.collect.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads the indexed terms of a Lucene field per document. The terms of the current segment are gathered once, on
 * the first read after {@link #setNextReader(LeafReaderContext)}.
 */
public abstract class AbstractTermsReader {

    protected final String luceneField;

    private @Nullable LeafReaderContext context;

    private @Nullable List<String> @Nullable [] docsTerms;

    /**
     * @param luceneField Lucene field name
     */
    protected AbstractTermsReader(final String luceneField) {
        this.luceneField = luceneField;
    }

    /**
     * @param ctx Lucene per search segment context to read values from
     */
    public void setNextReader(final LeafReaderContext ctx) {
        this.context = ctx;
        this.docsTerms = null;
    }

    /**
     * Clear the terms of the current segment
     */
    public void clearReader() {
        this.context = null;
        this.docsTerms = null;
    }

    /**
     * @param readerDocId Doc-id (relative to the segment) to read values to
     * @param singleValue <code>true</code> for the first value only
     * @return Values of this field for this document in term order (a new list), <code>null</code> if none
     * @throws IOException If something goes wrong
     */
    protected @Nullable List<String> getTerms(final int readerDocId, final boolean singleValue) throws IOException {
        @Nullable List<String> @Nullable [] terms = this.docsTerms;
        if (null == terms) {
            final @Nullable LeafReaderContext ctx = this.context;
            if (null == ctx) {
                throw new IllegalStateException("No reader set for " + this.luceneField);
            }
            terms = this.docsTerms = readDocsTerms(ctx.reader());
        }
        final @Nullable List<String> values = terms[readerDocId];
        if (null == values) {
            return null;
        }
        return new ArrayList<>(singleValue ? values.subList(0, 1) : values);
    }

    @SuppressWarnings("unchecked")
    private @Nullable List<String>[] readDocsTerms(final LeafReader reader) throws IOException {
        final @Nullable List<String>[] terms = new List[reader.maxDoc()];
        final @Nullable Terms fieldTerms = reader.terms(this.luceneField);
        if (null == fieldTerms) {
            return terms;
        }
        final TermsEnum termsEnum = fieldTerms.iterator();
        PostingsEnum postings = null;
        for (BytesRef term = termsEnum.next(); null != term; term = termsEnum.next()) {
            final String value = term.utf8ToString();
            postings = termsEnum.postings(postings, PostingsEnum.NONE);
            for (int doc = postings.nextDoc(); DocIdSetIterator.NO_MORE_DOCS != doc; doc = postings.nextDoc()) {
                List<String> docTerms = terms[doc];
                if (null == docTerms) {
                    docTerms = terms[doc] = new ArrayList<>(1);
                }
                docTerms.add(value);
            }
        }
        return terms;
    }
}
