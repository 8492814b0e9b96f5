/*
 * Fluent description of which values a tally operation reads. Each step returns a narrower builder
 * and ends in a TallyReader that later reads its value back from a tally array. Term fields,
 * worklog attributes, filtered subsets and constants all lead into the same number builders, whose
 * return types decide which steps may follow. The default methods turn a StatisticsMapper or a
 * constant into the string-based number function that the core methods take.
 */
package com.ixderix.rf.collect.tally;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;
import com.ixderix.rf.util.Utils;

import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

public interface TallyReadersBuilder {
    public TallyReader hitCount();

    public TermFieldBuilder singleTermField(String luceneField, @Nullable Field relevantField);

    public WorklogReadersBuilder worklog();

    public TallyReadersBuilder filtered(SplitClauseUnion clauseUnion);

    @Deprecated
    public TallyReadersBuilder debugWorklogIndexField();

    default NumberFieldBuilder numberField(String luceneField, @Nullable Field relevantField,
            Function<String, ? extends @Nullable Number> numberFunc) {
        return singleTermField(luceneField, relevantField).numberTerm(numberFunc);
    }

    /**
     * The mapper's document constant names the Lucene field, and each term is converted with
     * getValueFromLuceneField; a RuntimeException during conversion turns that term into null
     * instead of ending the read.
     */
    default NumberFieldBuilder numberField(StatisticsMapper<? extends @Nullable Number> statsMapper,
            @Nullable Field relevantField) {
        return numberField(Utils.nn(statsMapper.getDocumentConstant()), relevantField, term -> {
            try {
                return (Number) statsMapper.getValueFromLuceneField(term);
            } catch (RuntimeException relevantFieldTypeExplicitlyChecked) {
                return null;
            }
        });
    
    }

    /**
     * The number function ignores the term and returns value for each one, and no relevant field
     * is passed.
     */
    default NumberFieldBuilder constantField(Number value) {
        return numberField(Utils.nn("fasz"), null, term -> value);
    }

    /**
     * numberTerm returns a NumberOpsBuilder here; TermFieldBuilder narrows it to
     * NumberFieldBuilder so that a field's numbers can still be combined with other fields.
     */
    static interface TermOpsBuilder {
        public TallyReader countAnyTerm();

        public TallyReader countTerm(String termText);

        public NumberOpsBuilder numberTerm(Function<String, ? extends @Nullable Number> numberFunc);
    }

    static interface TermFieldBuilder extends TermOpsBuilder {
        @Override
        public NumberFieldBuilder numberTerm(Function<String, ? extends @Nullable Number> numberFunc);
    }

    /**
     * attr returns a NumberOpsBuilder, so worklog attributes cannot use plus, minus or sigma.
     */
    static interface WorklogReadersBuilder {
        public TallyReader entryCount();

        public NumberOpsBuilder attr(WorklogAttrValueMapper attrValueMapper);
    }

    static interface NumberFieldTotalsBuilder extends NumberTotalsBuilder {
        public NumberFieldSigmaBuilder sigma();
    }

    static interface NumberTotalsBuilder {
        public TallyReader sum();

        public TallyReader min();

        public TallyReader max();

        public TallyReader hasValueCount();

        public TallyReader negativeCount();

        public NumberTotalsBuilder positive();
    }

    static interface NumberFieldSigmaBuilder {
        public TallyReader sum();

        public TallyReader positiveSum();

        public TallyReader negativeCount();
    }

    static interface NumberOpsBuilder extends NumberTotalsBuilder {
        /**
         * Returns only totals, so ifMissing cannot be applied twice on this path.
         */
        public NumberTotalsBuilder ifMissing(Number defaultValue);

        @Override
        public NumberTotalsBuilder positive();
    }

    /**
     * Numbers from a term field. ifMissing keeps the field-specific steps available, while
     * positive, plus, minus and the two constant operations each return a NumberTotalsBuilder, so
     * a chain can apply at most one such combining step.
     */
    static interface NumberFieldBuilder extends NumberOpsBuilder, NumberFieldTotalsBuilder {
        @Override
        public NumberFieldBuilder ifMissing(Number defaultValue);

        @Override
        public NumberTotalsBuilder positive();

        /**
         * Adds the values of a term-based number-field, read by {@code numberFunc}.
         */
        public NumberTotalsBuilder plus(String luceneField, @Nullable Field relevantField,
                Function<String, ? extends @Nullable Number> numberFunc, @Nullable Number defaultValue,
                boolean strictlyBinary);

        public NumberTotalsBuilder minus(String luceneField, @Nullable Field relevantField,
                Function<String, ? extends @Nullable Number> numberFunc, @Nullable Number defaultValue,
                boolean strictlyBinary);

        /**
         * Uses the same conversion as numberField for a StatisticsMapper: the document constant
         * names the field, and a RuntimeException while converting a term yields null.
         */
        default NumberTotalsBuilder plus(StatisticsMapper<? extends @Nullable Number> statsMapper,
                @Nullable Field relevantField, @Nullable Number defaultValue, boolean strictlyBinary) {
            return plus(Utils.nn(statsMapper.getDocumentConstant()), relevantField, term -> {
                try {
                    return (Number) statsMapper.getValueFromLuceneField(term);
                } catch (RuntimeException relevantFieldTypeExplicitlyChecked) {
                    return null;
                }
            }, defaultValue, strictlyBinary);
        }

        /**
         * Mirror of the plus overload, passing the same converted values to minus.
         */
        default NumberTotalsBuilder minus(StatisticsMapper<? extends @Nullable Number> statsMapper,
                @Nullable Field relevantField, @Nullable Number defaultValue, boolean strictlyBinary) {
            return minus(Utils.nn(statsMapper.getDocumentConstant()), relevantField, term -> {
                try {
                    return (Number) statsMapper.getValueFromLuceneField(term);
                } catch (RuntimeException relevantFieldTypeExplicitlyChecked) {
                    return null;
                }
            }, defaultValue, strictlyBinary);
        }

        public NumberTotalsBuilder minusConstant(Number value);

        public NumberTotalsBuilder subtractFromConstant(Number value);
    }
}
