/*
 * Fans each per-document collect call out to every child doc collector, in order. The factory
 * flattens nested instances of this class into one child array.
 */
package com.ixderix.rf.collect.tally.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

final class MultiOffsetDocCollector
        extends MultiChildCollectors<OffsetDocCollector>
        implements OffsetDocCollector {

    private MultiOffsetDocCollector(OffsetDocCollector[] collectors) {
        super(collectors);
    }

    @Override
    public void collect(int readerDocId, Iterable<double[]> tallies)
            throws IOException {
        for (OffsetDocCollector collector : this.subCollectors) {
            collector.collect(readerDocId, tallies);
        }
    }

    /**
     * Example: [a, Multi(b, c)] yields [a, b, c]. The input must hold more than one collector, as
     * must the flattened result, or the assertions fail.
     */
    protected static MultiOffsetDocCollector of(
            Collection<@NonNull ? extends OffsetDocCollector> subCollectors) {
        assert subCollectors.size() > 1 : subCollectors;
        var collectors = subCollectors.stream()
                .flatMap(collector ->
                        collector instanceof MultiOffsetDocCollector
                                ? Arrays.stream(((MultiOffsetDocCollector) collector).subCollectors)
                                : Stream.of(collector))
                .toArray(OffsetDocCollector[]::new);
        assert collectors.length > 1 : subCollectors;
        return new MultiOffsetDocCollector(
                collectors);
    }
}
