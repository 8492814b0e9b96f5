/*
 * Sums a number tally that a stored function builds for each TallyReadersBuilder, optionally
 * narrowed by filter clauses. It carries two optional split-clause unions, one matching negative
 * values and one matching non-empty values. Factories build sums over a worklog attribute, over a
 * raw worklog index field, or as a filtered copy of another sum. The value reader sums all values,
 * the positive reader sums the builder's positive view, and the per-issue tally reports null for
 * issues with no counted value.
 */
package com.ixderix.rf.stats.vals.tally;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

public class StatValSum<NB extends TallyReadersBuilder.NumberTotalsBuilder> extends StatValNumeric<NB> {

    /**
     * Empty when null or an empty union was given, so presence alone means a usable clause.
     */
    private final Optional<SplitClauseUnion> negativeClause, nonEmptyClause;

    public StatValSum(Function<TallyReadersBuilder, ? extends NB> numberBuilder) {
        this(numberBuilder, null, null, null, null);
    }

    public StatValSum(Function<TallyReadersBuilder, ? extends NB> numberBuilder,
            @Nullable SplitClauseUnion filterSplitClauses, @Nullable Clause filterClauses,
            @Nullable SplitClauseUnion negativeClause, @Nullable SplitClauseUnion nonEmptyClause) {
        super(numberBuilder, filterSplitClauses, filterClauses);
        this.negativeClause = Optional.ofNullable(negativeClause)
                .filter(SplitClauseUnion::isNotEmpty);
        this.nonEmptyClause = Optional.ofNullable(nonEmptyClause)
                .filter(SplitClauseUnion::isNotEmpty);
    }

    /**
     * Only numeric attributes get split clauses: the negative one is the attribute's WQL clause
     * name less than 0, and the non-empty one is that name not being empty, each as a single
     * worklog clause union; other value types get none.
     */
    public static StatValSum<TallyReadersBuilder.NumberOpsBuilder> worklogAttr(WorklogAttrValueMapper valMapper) {

        SplitClauseUnion negativeClause;
        SplitClauseUnion nonEmptyClause;

        if (valMapper.getValueType() != ValueType.NUMERIC_VAL) {
            negativeClause = null;
            nonEmptyClause = null;
        } else {
            // get() throws NoSuchElementException if buildClause returns null.
            negativeClause = Optional.ofNullable(JqlQueryBuilder.newClauseBuilder()
                    .addNumberCondition(valMapper.getWqlClauseName(), Operator.LESS_THAN, 0L)
                    .buildClause())
                    .map(WorklogClause::new)
                    .map(SplitClauseUnion::of)
                    .get();
            nonEmptyClause = Optional.ofNullable(JqlQueryBuilder.newClauseBuilder()
                    .addCondition(valMapper.getWqlClauseName()).isNotEmpty()
                    .buildClause())
                    .map(WorklogClause::new)
                    .map(SplitClauseUnion::of)
                    .get();
        }
        // No filter clauses; the reader comes from the worklog attribute view of each builder.
        return new StatValSum<>(
                readers -> readers.worklog().attr(valMapper),
                null, null, negativeClause, nonEmptyClause);

    }

    /**
     * Reads a Lucene field of the debug worklog index, converting terms with termToNumber, with no
     * filter or split clauses.
     */
    public static StatValSum<TallyReadersBuilder.NumberOpsBuilder> worklogAttrDebug(
            String luceneField,
            Function<String, ? extends @Nullable Number> termToNumber) {

        return new StatValSum<>(
                readers -> readers.debugWorklogIndexField().numberField(luceneField, null, termToNumber));

    }

    /**
     * For example, with base filter F and base negative clause N, the copy filters by F
     * intersected with valueFilter and splits negatives by N intersected with valueFilter; a
     * missing F leaves valueFilter alone, and a missing N stays missing. The non-empty clause is
     * copied as is, and the plain clause is joined by filterClausesAnd.
     */
    public static <NB extends TallyReadersBuilder.NumberTotalsBuilder> StatValSum<NB> filtered(
            StatValSum<NB> number, SplitClauseUnion valueFilter, @Nullable Clause valueFilterClause) {

        SplitClauseUnion filterSplitClauses = number.getFilterSplitClauses()
                .map(base -> QueryHelper.intersection(base, valueFilter))
                .orElse(valueFilter);

        SplitClauseUnion negativeClause = number.getNegativeSplitClauses()
                .map(base -> QueryHelper.intersection(base, valueFilter))
                .orElse(null);

        SplitClauseUnion nonEmptyClause = number.getNonEmptySplitClauses()
                .orElse(null);

        return new StatValSum<>(number.numberBuilder,
                filterSplitClauses, number.filterClausesAnd(valueFilterClause), negativeClause, nonEmptyClause);
    }

    @Override
    public TallyReader getValueReader(TallyReadersBuilder builder) {
        return numbers(builder).sum();
    }

    @Override
    public TallyReader getPositiveValueReader(TallyReadersBuilder builder) {
        return numbers(builder).positive().sum();
    }

    @Override
    public Optional<SplitClauseUnion> getNegativeSplitClauses() {
        return negativeClause;
    }

    public Optional<SplitClauseUnion> getNonEmptySplitClauses() {
        return nonEmptyClause;
    }

    /*
     * Per-issue value: the sum, or null when no value was counted.
     */
    @Override
    public StatValTally getIssueValueTally() {

        // A new tally on each call, sharing this sum's builder and filters but with no negative
        // clause, so per-issue values are never split by sign.
        return new StatValNumeric<NB>(
                this.numberBuilder, filterSplitClauses.orElse(null), filterClauses) {

            @Override
            public Optional<SplitClauseUnion> getNegativeSplitClauses() {
                return Optional.empty();
            }

            @Override
            public TallyReader getValueReader(TallyReadersBuilder builder) {
                NB numbers = numbers(builder);
                TallyReader sum = numbers.sum();
                TallyReader count = numbers.hasValueCount();
                return TallyReader.nullIfZeroCount(sum, count);
            }

            @Override
            public TallyReader getPositiveValueReader(TallyReadersBuilder tallies) {
                // Per-issue values offer no positive reader; the message names this tally and the
                // builder.
                throw new UnsupportedOperationException(this + " @ " + tallies);
            }

            @Override
            public StatValTally getIssueValueTally() {
                return this;
            }

        };
    }

}
