/*
 * Fans a doc-aggregate collect call out to every child, passing the same parent global id, subtask
 * doc id and tallies. The factory merges nested instances of this class into one flat child array,
 * so a call does not pass through stacked wrappers.
 */
package com.ixderix.rf.collect.tally.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

final class MultiOffsetDocAggCollector
        extends MultiChildCollectors<OffsetDocAggCollector>
        implements OffsetDocAggCollector {

    private MultiOffsetDocAggCollector(OffsetDocAggCollector[] collectors) {
        super(collectors);
    }

    @Override
    public void collect(long parentGlobalDocId, int subtaskReaderDocId, Iterable<double[]> tallies)
            throws IOException {

        for (OffsetDocAggCollector collector : this.subCollectors) {
            collector.collect(parentGlobalDocId, subtaskReaderDocId, tallies);
        }

    }

    /**
     * Example: [Multi(a, b), c] becomes children [a, b, c]. Only one level is unwrapped, which is
     * enough when every instance is built here. The assertions require more than one input and
     * more than one result.
     */
    protected static MultiOffsetDocAggCollector of(
            Collection<@NonNull ? extends OffsetDocAggCollector> subCollectors) {
        assert subCollectors.size() > 1 : subCollectors;

        var collectors = subCollectors.stream()
                .flatMap(collector ->
                        collector instanceof MultiOffsetDocAggCollector
                                ? Arrays.stream(((MultiOffsetDocAggCollector) collector).subCollectors)
                                : Stream.of(collector))
                .toArray(OffsetDocAggCollector[]::new);

        assert collectors.length > 1 : subCollectors;
        return new MultiOffsetDocAggCollector(
                collectors);
    }
}
