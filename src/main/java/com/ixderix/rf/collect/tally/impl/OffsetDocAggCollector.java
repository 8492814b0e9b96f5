/*
 * Collects tallies for subtask documents and also receives the parent's global document id. Static
 * helpers combine several collectors or adapt a plain document collector.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface OffsetDocAggCollector extends OffsetCollector {

    /**
     * Collects the tallies for a subtask document of the given parent document.
     */
    void collect(long parentGlobalDocId, int subtaskReaderDocId, Iterable<double[]> tallies) throws IOException;

    @Nullable
    static OffsetDocAggCollector all(Collection<@NonNull ? extends OffsetDocAggCollector> subCollectors) {
        // An empty collection yields null rather than a do-nothing collector, and a single
        // collector is returned itself without a combining wrapper.
        if (subCollectors.isEmpty()) {
            return null;
        }
        if (subCollectors.size() == 1) {
            return subCollectors.iterator().next();
        }
        return MultiOffsetDocAggCollector.of(subCollectors);
    }

    /**
     * The adapter drops the parent id and forwards only the subtask reader doc id.
     */
    static OffsetDocAggCollector adapt(OffsetDocCollector docCollector) {
        return new OffsetDocAggCollectorAdapter(docCollector);
    }

    default OffsetDocAggCollector filtered(ImmutableBitset filterBitset) {
        return new FilteredOffsetDocAggCollector(filterBitset, this);
    }

}
