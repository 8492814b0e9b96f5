/*
 * Abstract base for statistic values computed from tallies. Subclasses return readers for the
 * value, its positive part, an optional negative count and the series count, plus a per-issue
 * value tally, all built from a TallyReadersBuilder. The static issueFieldSum factories create a
 * StatValSum over a numeric issue field read from the Lucene index, with JQL split clauses for
 * negative and non-empty values derived from the field's clause name.
 */
package com.ixderix.rf.stats.vals.tally;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.vals.StatValClauses;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

public abstract class StatValTally extends ReflectionToString implements StatValClauses {

    public abstract TallyReader getValueReader(TallyReadersBuilder builder);

    public abstract TallyReader getPositiveValueReader(TallyReadersBuilder builder);

    public abstract Optional<TallyReader> getNegativeCountReader(TallyReadersBuilder builder);

    public abstract TallyReader getSeriesCountTallyReader(TallyReadersBuilder builder);

    public abstract StatValTally getIssueValueTally();

    public static StatValSum<TallyReadersBuilder.NumberFieldBuilder> issueFieldSum(
            NavigableField relevantField,
            StatisticsMapper<? extends @Nullable Number> statsMapper,
            @Nullable String jqlClauseName,
            boolean alwaysPositive) {

        // The field name is the mapper's document constant.
        String luceneField = Utils.nn(statsMapper.getDocumentConstant());

        // Terms the mapper cannot convert, shown by any RuntimeException, become null instead of
        // failing the tally.
        Function<String, ? extends @Nullable Number> termToNumberFunc = (term) -> {
            try {
                return statsMapper.getValueFromLuceneField(term);
            } catch (RuntimeException ex) {
                return null;
            }
        };

        return issueFieldSum(luceneField, termToNumberFunc, relevantField, jqlClauseName, alwaysPositive);
    }

    public static StatValSum<TallyReadersBuilder.NumberFieldBuilder> issueFieldSum(
            String luceneField,
            Function<String, ? extends @Nullable Number> termToNumber,
            @Nullable NavigableField relevantField,
            @Nullable String jqlClauseName,
            boolean alwaysPositive) {

        // No clause name means no split clauses at all, while alwaysPositive suppresses only the
        // negative clause; for example, a clause name with alwaysPositive true yields a non-empty
        // clause but no negative one.
        SplitClauseUnion negativeClause = Optional.ofNullable(jqlClauseName)
                .filter(x -> !alwaysPositive)
                .map(clauseName -> JqlQueryBuilder.newClauseBuilder()
                        .addNumberCondition(clauseName, Operator.LESS_THAN, 0L)
                        .buildClause())
                .map(IssueClause::new)
                .map(SplitClauseUnion::of)
                .orElse(null);

        SplitClauseUnion nonEmptyClause = Optional.ofNullable(jqlClauseName)
                .map(clauseName -> JqlQueryBuilder.newClauseBuilder()
                        .addCondition(clauseName).isNotEmpty()
                        .buildClause())
                .map(IssueClause::new)
                .map(SplitClauseUnion::of)
                .orElse(null);

        // No filter clauses are set; the number builder reads luceneField through numberField with
        // the given relevantField.
        return new StatValSum<>(
                readers -> readers.numberField(luceneField, relevantField, termToNumber),
                null, null, negativeClause, nonEmptyClause);
    }
}
