/*
 * Applies a binary operator to each document's incoming number (the left operand) and to a number
 * read from a Lucene term of the same document (the right operand), then forwards the result to
 * the wrapped number collector. A relevance predicate decides per doc whether the operand field
 * counts at all. An absent or unmappable term falls back to a default value. The strict flag
 * chooses whether a missing operand on one side drops the value or lets the other operand through
 * unchanged.
 */
package com.ixderix.rf.collect.tally.impl;

import com.atlassian.jira.issue.fields.Field;
import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.TermReader;
import com.ixderix.rf.collect.lucene.TermReadersFactory;

import java.io.IOException;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class OffsetNumberTermOpCollector extends OffsetCollectorWrapper<OffsetNumberCollector> implements OffsetNumberCollector {
    private final Function<@NonNull String, @Nullable ? extends Number> operandTermToNumber;
    private final @Nullable Number operandDefaultValue;
    private final BinaryOperator<Number> operator;
    private final TermReader operandTermReader;
    private final LuceneDocPredicate operandRelevantDocs;

    /**
     * When true, a missing operand on either side gives no value instead of passing the other
     * operand through unchanged.
     */
    private final boolean strictlyBinaryOperation;

    public OffsetNumberTermOpCollector(OffsetNumberCollector wrapped, BinaryOperator<Number> operation,
                                       @NonNull String operandLuceneField, @Nullable Field operandRelevantField,
                                       @NonNull Function<@NonNull String, @Nullable ? extends Number> operandTermToNumber, @Nullable Number operandDefaultValue,
                                       boolean strictlyBinaryOperation, TermReadersFactory readersFactory) {
        super(wrapped);

        this.operandRelevantDocs = readersFactory.fieldRelevantDocs(operandRelevantField);
        this.operandTermReader = readersFactory.luceneTerm(operandLuceneField);
        this.operandTermToNumber = operandTermToNumber;
        this.operandDefaultValue = operandDefaultValue;
        this.strictlyBinaryOperation = strictlyBinaryOperation;
        this.operator = operation;
    }

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        // The operand readers are moved to the new segment after the wrapped collector, and
        // clearReader releases them before the wrapped one, so the wrapped collector's reader
        // lifetime encloses theirs.
        super.setNextReader(ctx);

        this.operandRelevantDocs.setNextReader(ctx);
        this.operandTermReader.setNextReader(ctx);
    }

    @Override
    public void clearReader() {
        this.operandRelevantDocs.clearReader();
        this.operandTermReader.clearReader();

        super.clearReader();
    }

    @Override
    public void collect(Number leftOperand, Iterable<double[]> tallies, int readerDocId) throws IOException {
        // A null result is reported as no value rather than forwarded; it can come from an
        // irrelevant doc, from a missing operand under strict mode, or from the operator itself
        // returning null.
        @Nullable Number opResult = compute(leftOperand, readerDocId);
        if (null != opResult) {
            wrapped.collect(opResult, tallies, readerDocId);
        } else {
            wrapped.collectNoValue(tallies, readerDocId);
        }
    }

    @Override
    public void collectNoValue(Iterable<double[]> tallies, int readerDocId) throws IOException {
        // A strict operation has no left operand here, so the doc stays without value, as does a doc
        // for which the operand field is irrelevant. Otherwise
        // the right operand alone is passed on as the value.
        if (this.strictlyBinaryOperation || this.operandRelevantDocs.irrelevantForDoc(readerDocId)) {
            wrapped.collectNoValue(tallies, readerDocId);
        } else {
            Number opResult = getRightOperand(readerDocId);
            // The right operand is still null when the term is absent or unmappable and the
            // default value is also null; then the doc is reported without value.
            if (null != opResult) {
                wrapped.collect(opResult, tallies, readerDocId);
            } else {
                wrapped.collectNoValue(tallies, readerDocId);
            }
        }
    }

    private @Nullable Number compute(Number leftOperand, int readerDocId) throws IOException {
        // Relevance is checked before the term is read, so an irrelevant doc yields no value even
        // when strict mode is off, unlike a doc whose term is merely missing.
        if (this.operandRelevantDocs.irrelevantForDoc(readerDocId)) {
                return null;
        }

        Number rightOperand = getRightOperand(readerDocId);
        if (null != rightOperand) {
            return this.operator.apply(leftOperand, rightOperand);
        } else {
            if (this.strictlyBinaryOperation) {
                return null;
            }

            // Non-strict fallback: a left operand of 5, no term and a null default give 5
            // unchanged; with a default of 2 and an addition operator, the branch above would give
            // 7 instead.
            return leftOperand;
        }
    }

    /**
     * An absent term and a term that operandTermToNumber maps to null are treated alike: both fall
     * back to operandDefaultValue, which may itself be null.
     */
    private @Nullable Number getRightOperand(int readerDocId) throws IOException {
        @Nullable String term = this.operandTermReader.getTerm(readerDocId);
        if (null == term) {
            return this.operandDefaultValue;
        }

        Number rightOperand = this.operandTermToNumber.apply(term);
        if (null != rightOperand) {
            return rightOperand;
        }

        return this.operandDefaultValue;
    }
}
