/*
 * Maps issues onto time intervals using two date fields at once, so an issue matches a bound when
 * either named field does. Each bound is a JqlQueryBuilder condition on firstClauseName and
 * secondClauseName, with the operand for a boundary index supplied by the IntervalsOperandHandler,
 * and each result is wrapped as an IssueClause. The interval mapper parses Lucene terms as Jira
 * date-times against the intervals' date-time boundaries. The two RelevantTermsReaderSrc values
 * are exposed for callers that read each field's terms through a LuceneReaderHelper.
 */
package com.ixderix.rf.stats.date;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.operand.Operand;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.collect.series.IntervalMapper;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

public class ComputedDateMapper extends DateMapper {
  private final RelevantTermsReaderSrc firstReader;
  private final RelevantTermsReaderSrc secondReader;
  /**
   * Turns a boundary index of the intervals into the JQL operand compared against both fields.
   */
  private final IntervalsOperandHandler operandHandler;
  private final String firstClauseName;
  private final String secondClauseName;

  public ComputedDateMapper(DateMapperKey dateMapperKey,
      DateSearchType dateSearchType,
      Msg displayName,
      DateMapperSource dateMapperSource,
      RelevantTermsReaderSrc firstReader,
      RelevantTermsReaderSrc secondReader,
      IntervalsOperandHandler operandHandler,
      String firstClauseName,
      String secondClauseName) {
    super(dateMapperKey, dateSearchType, displayName, dateMapperSource);
    this.firstReader = firstReader;
    this.secondReader = secondReader;
    this.operandHandler = operandHandler;
    this.firstClauseName = firstClauseName;
    this.secondClauseName = secondClauseName;
  }

  @Override
  public IntervalMapper getIntervalMapper(TimeIntervals intervals, LuceneTermsHelper luceneHelper) {
    // The parser's return type is nullable, so terms that don't parse as a date-time can map to
    // null.
    Function<String, ? extends @Nullable Long> termToTimeFunc = luceneHelper::tryParseJiraDateTime;
    return IntervalMapper.of(intervals.getDateTimeBoundaries(), termToTimeFunc);
  }

  @Override
  protected final IssueClause getGreaterEqual(TimeIntervals intervals,
      int boundaryIndex) {
    return new IssueClause(getGreaterEqualJql(intervals, boundaryIndex));
  }

  @Override
  protected final IssueClause getLessThan(TimeIntervals intervals,
      int boundaryIndex) {
    return new IssueClause(getLessThanJql(intervals, boundaryIndex));
  }

  @Override
  protected SplitClause getBothBounds(TimeIntervals intervals, int boundaryIndex) {
    // Bounds each field to the single slice from boundaryIndex up to boundaryIndex+1, and the OR
    // keeps issues where either field lands in that slice.
    Clause lowerBound =
        getClauseBounds(intervals, firstClauseName, boundaryIndex, boundaryIndex + 1);
    Clause upperBound =
        getClauseBounds(intervals, secondClauseName, boundaryIndex, boundaryIndex + 1);
    return new IssueClause(new OrClause(lowerBound, upperBound));
  }

  @Override
  protected SplitClause getBothBounds(TimeIntervals intervals) {
    // Same shape as the per-slice form but spans boundaries 0 to getCount(), so it covers the
    // whole range.
    Clause lowerBound = getFirstClauseBounds(intervals);
    Clause upperBound = getSecondClauseBounds(intervals);
    return new IssueClause(new OrClause(lowerBound, upperBound));
  }

  public final RelevantTermsReaderSrc getFirstReader() {
    return firstReader;
  }

  public final RelevantTermsReaderSrc getSecondReader() {
    return secondReader;
  }

  /**
   * Resolves the reader source into a reader through the given helper on each call.
   */
  public final RelevantTermsReader getFirstReader(LuceneReaderHelper luceneHelper) {
    return luceneHelper.relevantTermReader(getFirstReader());
  }

  public final RelevantTermsReader getSecondReader(LuceneReaderHelper luceneHelper) {
    return luceneHelper.relevantTermReader(getSecondReader());
  }

  /**
   * Matches issues where at least one of the two fields is on or after the boundary.
   */
  private Clause getGreaterEqualJql(TimeIntervals intervals, int boundaryIndex) {
    Operand operand = operandHandler.getOperand(intervals, boundaryIndex);
    Clause boundingClause =
        JqlQueryBuilder.newClauseBuilder()
                .addCondition(firstClauseName)
                .gtEq(operand)
                .or()
                .addCondition(secondClauseName)
                .gtEq(operand)
                .buildClause();
    return Utils.<Clause>nn(boundingClause);
  }

  private Clause getFirstClauseBounds(TimeIntervals intervals) {
    return getClauseBounds(intervals, firstClauseName, 0, intervals.getCount());
  }

  private Clause getSecondClauseBounds(TimeIntervals intervals) {
    return getClauseBounds(intervals, secondClauseName, 0, intervals.getCount());
  }

  /**
   * Builds a half-open range, clauseName >= first AND clauseName < second; e.g. indices 2 and 3
   * select only the third slice.
   */
  private Clause getClauseBounds(TimeIntervals intervals, String clauseName, int firstIndex,
      int secondIndex) {
    Operand firstOperand = operandHandler.getOperand(intervals, firstIndex);
    Operand secondOperand = operandHandler.getOperand(intervals, secondIndex);
    Clause boundingClause =
        JqlQueryBuilder.newClauseBuilder()
                .addCondition(clauseName)
                .gtEq(firstOperand)
                .and()
                .addCondition(clauseName)
                .lt(secondOperand)
                .buildClause();
    return Utils.<Clause>nn(boundingClause);
  }

  /**
   * Matches issues where at least one field is before the boundary; with getCount() as the index
   * this covers everything before the range end.
   */
  private Clause getLessThanJql(TimeIntervals intervals, int boundaryIndex) {
    Operand operand = operandHandler.getOperand(intervals, boundaryIndex);
    Clause boundingClause =
        JqlQueryBuilder.newClauseBuilder()
                .addCondition(firstClauseName)
                .lt(operand)
                .or()
                .addCondition(secondClauseName)
                .lt(operand)
                .buildClause();
    return Utils.<Clause>nn(boundingClause);
  }
}
