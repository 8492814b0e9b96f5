/*
 * Applies a unary operator to each incoming number and forwards the result to the wrapped
 * collector. No value is reported when the relevance predicate marks the doc irrelevant, or when
 * the operator returns null.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.TermReadersFactory;

import java.io.IOException;
import java.util.function.UnaryOperator;

import org.eclipse.jdt.annotation.Nullable;

final class OffsetNumberTermOpCollectorUnary extends OffsetCollectorWrapper<OffsetNumberCollector> implements OffsetNumberCollector {
    private final LuceneDocPredicate operandRelevantDocs;
    private final UnaryOperator<Number> operator;

    OffsetNumberTermOpCollectorUnary(OffsetNumberCollector wrapped, UnaryOperator<Number> operator, TermReadersFactory readersFactory) {
        super(wrapped);

        this.operator = operator;
        // The predicate is built from a null field; which docs it marks irrelevant is decided by
        // TermReadersFactory.
        this.operandRelevantDocs = readersFactory.fieldRelevantDocs(null);
    }

    @Override
    public void collect(Number operand, Iterable<double[]> tallies, int readerDocId) throws IOException {
        // Only collect is overridden here, so docs that arrive without a value reach the wrapped
        // collector through the inherited handling, untouched by the operator.
        @Nullable Number opResult = compute(operand, readerDocId);
        if (null != opResult) {
            wrapped.collect(opResult, tallies, readerDocId);
        } else {
            wrapped.collectNoValue(tallies, readerDocId);
        }
    }

    private @Nullable Number compute(Number operand, int readerDocId) throws IOException {
        if (this.operandRelevantDocs.irrelevantForDoc(readerDocId)) {
            return null;
        }

        return this.operator.apply(operand);
    }
}
