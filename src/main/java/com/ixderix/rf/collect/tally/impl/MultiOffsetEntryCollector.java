/*
 * Combines several worklog entry collectors into one. Each entry, the term-field registration and
 * the iterator attachment are forwarded to every child in array order. The factory flattens nested
 * instances of this class into a single child array, and the inherited code handles offsets, tally
 * initialization and reader changes.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

final class MultiOffsetEntryCollector extends MultiChildCollectors<OffsetEntryCollector>
        implements OffsetEntryCollector {

    /**
     * Example: [Multi(a, b), Multi(c, d)] becomes [a, b, c, d]. At least two inputs are asserted,
     * and the result must also have more than one child.
     */
    protected static MultiOffsetEntryCollector of(
            Collection<@NonNull ? extends OffsetEntryCollector> subCollectors) {
        assert subCollectors.size() > 1 : subCollectors;
        var collectors = subCollectors.stream()
                .flatMap(collector ->
                        collector instanceof MultiOffsetEntryCollector
                                ? Arrays.stream(((MultiOffsetEntryCollector) collector).subCollectors)
                                : Stream.of(collector))
                .toArray(OffsetEntryCollector[]::new);
        assert collectors.length > 1 : subCollectors;
        return new MultiOffsetEntryCollector(collectors);
    }

    private MultiOffsetEntryCollector(OffsetEntryCollector[] collectors) {
        super(collectors);
    }

    @Override
    public void collectEntry(Iterable<double[]> tallies, int readerDocId, long worklogId)
            throws IOException {
        for (OffsetEntryCollector collector : subCollectors) {
            collector.collectEntry(tallies, readerDocId, worklogId);
        }
    }

    @Override
    public void initTerms(Consumer<@NonNull String> luceneFieldConsumer) {
        // The same consumer receives every child's Lucene fields. A field named by two children is
        // passed to it twice.
        for (OffsetEntryCollector collector : subCollectors) {
            collector.initTerms(luceneFieldConsumer);
        }
    }

    @Override
    public void attach(WorklogEntryIterator entryIterator) {
        // All children share one iterator instance.
        for (OffsetEntryCollector collector : subCollectors) {
            collector.attach(entryIterator);
        }
    }

}
