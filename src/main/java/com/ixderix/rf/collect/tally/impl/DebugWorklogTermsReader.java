package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.util.func.ThrowingConsumer;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Extracts terms for issue and worklog entry from Lucene sub-readers.
 */
public abstract class DebugWorklogTermsReader {

    /**
     * Sets the Lucene leaf reader for collecting terms.
     *
     * @param ctx - the Lucene leaf reader context for terms lookup,
     */
    protected abstract void setNextReader(@NonNull LeafReaderContext ctx);

    /**
     * Looks up the terms of the document in the current leaf reader and passes them to the
     * consumer, keyed by Lucene field. The doc id is relative to the reader set by setNextReader.
     */
    protected abstract void collectTerms(
            int readerDocId,
            ThrowingConsumer<
                        Map<
                                ? extends @NonNull String /* luceneField */,
                                ? extends @NonNull String /* termText */>,
                        ? extends IOException> termsConsumer)
            throws IOException;

    /**
     * Notifies the reader that the Lucene leaf reader is not going to be used anymore.
     */
    protected abstract void clearReader();
}
