/*
 * Lets a number collector consume terms by converting each term with the supplied function and
 * passing the resulting number on.
 */
package com.ixderix.rf.collect.tally.impl;

import java.io.IOException;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

final class OffsetNumberTermCollectorAdapter
        extends OffsetCollectorWrapper<OffsetNumberCollector>
        implements OffsetTermCollector {

    private final Function<String, ? extends @Nullable Number> numberFunc;

    public OffsetNumberTermCollectorAdapter(Function<String, ? extends @Nullable Number> numberFunc, OffsetNumberCollector subCollector) {
        super(subCollector);
        this.numberFunc = numberFunc;
    }

    @Override
    public void collect(String term, Iterable<double[]> tallies, int readerDocId) throws IOException {
        Number value = numberFunc.apply(term);
        // A term the function maps to null is handled like a missing value through collectNoValue,
        // so it is ignored unless the number collector overrides that hook, as
        // OffsetNumberTermCollectorDefault does.
        if (null != value) {
            wrapped.collect(value, tallies, readerDocId);
        } else {
            wrapped.collectNoValue(tallies, readerDocId);
        }
    }

    @Override
    public void collectEmptyValue(Iterable<double[]> tallies, int readerDocId) throws IOException {
        wrapped.collectNoValue(tallies, readerDocId);
    }

    @Override
    public void collectIrrelevant(Iterable<double[]> tallies, int readerDocId) throws IOException {
        wrapped.collectNoValue(tallies, readerDocId);
    }
}
