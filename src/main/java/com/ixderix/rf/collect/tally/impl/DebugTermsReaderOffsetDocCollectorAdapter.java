/*
 * Lets a DebugWorklogTermsReader feed a set of per-field term collectors as if they were one doc
 * collector. setOffset and initialize reach every term collector in the map's iteration order.
 * setNextReader and clearReader reach only the reader. collect asks the reader for the document's
 * field-to-term map and hands each term to the collector stored under that field.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

final class DebugTermsReaderOffsetDocCollectorAdapter implements OffsetDocCollector {

    private final Map<@NonNull String, @NonNull OffsetTermCollector> unwrapped;
    private final DebugWorklogTermsReader reader;

    public DebugTermsReaderOffsetDocCollectorAdapter(
            @NonNull Map<@NonNull String, @NonNull OffsetTermCollector> unwrapped,
            DebugWorklogTermsReader reader) {
        this.unwrapped = unwrapped;
        this.reader = reader;
    }

    @Override
    public int setOffset(int offset) {
        // Each term collector takes the incoming offset and returns the next one. The value
        // returned here is the offset that follows the last collector's slots.
        for (@NonNull OffsetTermCollector c : unwrapped.values()) {
            offset = c.setOffset(offset);
        }
        return offset;
    }

    @Override
    public void initialize(double[] tally) {
        for (@NonNull OffsetTermCollector c : unwrapped.values()) {
            c.initialize(tally);
        }
    }

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        // The term collectors are not told about the segment; only the reader is.
        reader.setNextReader(ctx);
    }

    @Override
    public void clearReader() {
        reader.clearReader();
    }

    @Override
    public void collect(int issueReaderDocId, Iterable<double[]> tallies)
            throws IOException {
        reader.collectTerms(issueReaderDocId,
                terms -> {
                    for (Map.Entry<? extends @NonNull String, ? extends @NonNull String> entry : terms.entrySet()) {
                        // The map key is the Lucene field name reported by the reader. A field
                        // with no entry in unwrapped makes get return null, which goes to Utils.nn
                        // before collect is called.
                        Utils.nn(unwrapped.get(entry.getKey())).collect(entry.getValue(), tallies, issueReaderDocId);
                    }
                });
    }
}
