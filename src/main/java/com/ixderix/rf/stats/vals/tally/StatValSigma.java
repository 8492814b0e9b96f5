/*
 * Builds tally readers for the sigma of a numeric issue field sum, reusing the number-builder
 * function of the sum tally taken from a FieldSumStatVal. Whether that sum has negative split
 * clauses decides the sign handling. Without them, the positive reader is the plain sigma sum and
 * no negative count is read. With them, the sigma's positiveSum and negativeCount are used. No
 * filter or negative split clauses are passed on, and the tally serves as its own per-issue value
 * tally.
 */
package com.ixderix.rf.stats.vals.tally;

import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.vals.issue.FieldSumStatVal;

import java.util.Optional;
import java.util.function.Function;

public class StatValSigma extends StatValNumeric<TallyReadersBuilder.NumberFieldBuilder> {

    private final boolean alwaysPositive;

    private StatValSigma(
            Function<TallyReadersBuilder, ? extends TallyReadersBuilder.NumberFieldBuilder> numberBuilder,
            boolean canBeNegative) {
        super(numberBuilder, null, null);
        this.alwaysPositive = !canBeNegative;
    }

    private StatValSigma(StatValSum<TallyReadersBuilder.NumberFieldBuilder> sumTally) {
        // A present negative clause is what marks the values as possibly negative.
        this(sumTally.numberBuilder, sumTally.getNegativeSplitClauses().isPresent());
    }

    public StatValSigma(FieldSumStatVal base) {
        this(base.getSumTally());
    }

    @Override
    public TallyReader getValueReader(TallyReadersBuilder builder) {
        return numbers(builder).sigma().sum();
    }

    @Override
    public TallyReader getPositiveValueReader(TallyReadersBuilder builder) {
        if (alwaysPositive) {
            return getValueReader(builder);
        }
        return numbers(builder).sigma().positiveSum();
    }

    @Override
    public Optional<TallyReader> getNegativeCountReader(TallyReadersBuilder builder) {
        if (alwaysPositive) {
            return Optional.empty();
        }
        return Optional.of(numbers(builder).sigma().negativeCount());
    }

    @Override
    public Optional<SplitClauseUnion> getNegativeSplitClauses() {
        return Optional.empty();
    }

    @Override
    public StatValTally getIssueValueTally() {
        return this;
    }

}
