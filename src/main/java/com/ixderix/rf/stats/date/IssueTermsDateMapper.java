package com.ixderix.rf.stats.date;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.Operand;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.collect.series.IntervalMapper;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.util.i18n.Msg;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

// date mapper for issue date terms, splitting by JQL clauses
public class IssueTermsDateMapper extends DateMapper {

  // reader to retrieve relevant terms from a lucene index
  private final @NonNull RelevantTermsReaderSrc termsReader;
  // operand provider
  private final @NonNull IntervalsOperandHandler operandHandler;
  // JQL clause name
  private final @NonNull String clauseName;


  /////  Constructor  ///////////////////////////////////////////////////////////////

  protected IssueTermsDateMapper(
      final DateMapperKey dateMapperKey,
      final DateSearchType dateSearchType,
      final Msg displayName,
      final DateMapperSource dateMapperSource,
      final @NonNull RelevantTermsReaderSrc termsReader,
      final @NonNull String clauseName,
      final @NonNull IntervalsOperandHandler operandHandler) {
    // Subclasses use this constructor to set their own key, search type and source.
    // SlaTermsDateMapper uses it to fix DATE_TIME and SLA_FIELD.
    super(dateMapperKey, dateSearchType, displayName, dateMapperSource);
    this.termsReader       = termsReader;
    this.clauseName        = clauseName;
    this.operandHandler    = operandHandler;
  }

  public IssueTermsDateMapper(
      final @NonNull NavigableField field,
      final @NonNull DateMapperSource mapperSource,
      final @NonNull DateSearchType dateSearchType,
      final @NonNull RelevantTermsReaderSrc termsReader,
      final @NonNull String clauseName,
      final @NonNull IntervalsOperandHandler operandHandler) {
    // The key and the display name both come from the field, so two mappers on the same field
    // share a key.
    this(DateMapperKey.dateField(field), dateSearchType, Msg.fieldName(field), mapperSource,
        termsReader, clauseName, operandHandler);
  }


  /////  Access to the date term reader and the interval mapper  ////////////

  // accessor to the terms reader
  public final @NonNull RelevantTermsReaderSrc getTermsReader() {
    return termsReader;
  }

  // obtain the relevant terms reader from the given lucene helper
  public final RelevantTermsReader getTermsReader(final LuceneReaderHelper luceneHelper) {
    // The helper turns the stored source into a reader. This mapper keeps no reader of its own.
    return luceneHelper.relevantTermReader(getTermsReader());
  }

  @Override
  public IntervalMapper getIntervalMapper(final TimeIntervals intervals,
      final LuceneTermsHelper luceneHelper) {
    // DATE compares terms against local-date boundaries with no term parser. DATE_TIME parses each
    // term as a Jira date-time first. Any other search type fails with AssertionError.
    switch (getDateSearchType()) {
      case DATE: return IntervalMapper.of(intervals.getLocalDateBoundaries());
      case DATE_TIME:
        // The parser is declared to return null for some terms, so its result is nullable.
        final @NonNull Function<@NonNull String, @Nullable ? extends Long> termToTimeFunc =
            luceneHelper::tryParseJiraDateTime;
        return IntervalMapper.of(intervals.getDateTimeBoundaries(), termToTimeFunc);
      default: throw new AssertionError(this);
    }
  }


  /////  Implementation of the JQL clause construction methods  /////////////////

  // construct a JQL clause that is true for all items whose date is greater than
  // or equal to the beginning of the origin's interval 'boundaryIndex'
  // for example, such a clause could be "date >= '2018-01-01'"
  @Override
  protected final @NonNull IssueClause getGreaterEqual(final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    return new IssueClause(getGreaterEqualJql(intervals, boundaryIndex));
  }

  // construct a JQL clause that is true for all items whose date is less than
  // the beginning of the origin's interval 'boundaryIndex'
  // for example, such a clause could be "date < '2018-01-01'"
  @Override
  protected final @NonNull IssueClause getLessThan(final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    return new IssueClause(getLessThanJql(intervals, boundaryIndex));
  }

  // construct a JQL clause that is true for all items whose date is at or after the
  // beginning of the origin's interval 'boundaryIndex', but before the beginning of
  // the interval 'boundaryIndex+1'
  // for example, such a clause could be "(date >= '2018-01-01' and date < '2018-01-02')"
  @Override
  protected @NonNull SplitClause getBothBounds(
      final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    // Interval i covers boundary i up to, but not including, boundary i+1. For example,
    // boundaryIndex 2 gives ">= boundary 2 and < boundary 3".
    final com.atlassian.query.clause.@NonNull Clause lowerBound =
        getGreaterEqualJql(intervals, boundaryIndex);
    final com.atlassian.query.clause.@NonNull Clause upperBound =
        getLessThanJql(intervals, boundaryIndex+1);
    return new IssueClause(new AndClause(lowerBound, upperBound));
  }

  // construct a JQL clause that is true for all items whose date lies between the
  // first boundary and the last boundary of the given intervals
  @Override
  protected final @NonNull IssueClause getBothBounds(final @NonNull TimeIntervals intervals) {
    // This spans every interval. With 12 intervals it gives ">= boundary 0 and < boundary 12", so
    // the handler must accept index getCount().
    final com.atlassian.query.clause.@NonNull Clause lowerBound = getGreaterEqualJql(intervals, 0);
    final com.atlassian.query.clause.@NonNull Clause upperBound =
        getLessThanJql(intervals, intervals.getCount());
    return new IssueClause(new AndClause(lowerBound, upperBound));
  }


  /////  JQL clause construction helpers  ///////////////////////////////////////

  // construct a 'greater-or-equal' JQL clause on 'clauseName', using the operand
  // for boundary 'boundaryIndex' of 'intervals'
  private @NonNull Clause getGreaterEqualJql(
      final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    // Both bounds take their operand from the same handler. The upper bound of one interval is
    // then the lower bound of the next, so adjacent clauses neither overlap nor leave a gap.
    final @NonNull Operand operand = operandHandler.getOperand(intervals, boundaryIndex);
    return getClauseGreaterEqual(clauseName, operand);
  }

  // construct a 'less-than' JQL clause on 'clauseName', using the operand
  // for boundary 'boundaryIndex' of 'intervals'
  private @NonNull Clause getLessThanJql(
      final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    final @NonNull Operand operand = operandHandler.getOperand(intervals, boundaryIndex);
    return getClauseLessThan(clauseName, operand);
  }
}
