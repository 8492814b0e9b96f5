/*
 * Maps worklog attribute dates into time intervals and builds WQL clauses that select worklog
 * entries for each interval. Each private helper asks the operand handler for the operand at a
 * boundary index and builds a comparison on the WQL clause name. The clause methods wrap these in
 * WorklogClause rather than the issue clause type. Subclasses fix the search type and, through the
 * stored term parser, decide how index terms are turned into values for the interval mapper.
 */
package com.ixderix.rf.stats.date;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.Operand;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.series.IntervalMapper;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.i18n.Msg;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Base class to date mapping for worklog attribute
 */
public abstract class WorklogTermsDateMapper extends DateMapper {

  // worklog attribute key
  protected final @NonNull WorklogAttrKey attrKey;
  // lucene field of the worklog entry
  protected final @NonNull String worklogEntryLuceneField;
  // WQL clause name
  protected final @NonNull String wqlClauseName;
  // WQL clause term handler
  protected final @NonNull IntervalsOperandHandler operandHandler;
  // term parser
  protected final @NonNull Function<String, ?> termParser;

  protected WorklogTermsDateMapper(final @NonNull WorklogAttrKey attrKey,
      final @NonNull Msg attrName,
      final @NonNull String worklogEntryLuceneField,
      final @NonNull String wqlClauseName,
      final @NonNull IntervalsOperandHandler operandHandler,
      final Function<String, ?> termParser,
      final DateSearchType dateSearchType) {
    // The key comes from the attribute key and the display name is a message built around the
    // attribute name, so each attribute gets its own mapper.
    super(DateMapperKey.worklogAttr(attrKey), dateSearchType,
        Msg.text("com.ixderix.qrf.plugin.rfttd.worklog-attr.date-mapper.name", attrName),
        DateMapperSource.WORKLOG_ATTR);
    this.attrKey                = attrKey;
    this.worklogEntryLuceneField = worklogEntryLuceneField;
    this.wqlClauseName           = wqlClauseName;
    this.operandHandler          = operandHandler;
    this.termParser              = termParser;
  }

  //////////////////////////////////////////////////////////////////

  // the worklog attribute key
  public WorklogAttrKey getAttrKey() {
    return attrKey;
  }

  // the lucene field of the worklog entry
  public String getWorklogEntryLuceneField() {
    return worklogEntryLuceneField;
  }

  /**
   * Redeclared abstract so each subclass must pick date or date time boundaries to match its term
   * parser's result type.
   */
  @Override
  public abstract IntervalMapper getIntervalMapper(final TimeIntervals intervals, final @NonNull LuceneTermsHelper luceneHelper);

  //////////////////////////////////////////////////////////////////

  @Override
  protected @NonNull WorklogClause getGreaterEqual(final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    // A single lower bound; for example, boundary index 2 selects entries at or after the start of
    // interval 2.
    return new WorklogClause(getGreaterEqualWql(intervals, boundaryIndex));
  }

  @Override
  protected @NonNull WorklogClause getLessThan(final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    return new WorklogClause(getLessThanWql(intervals, boundaryIndex));
  }

  @Override
  protected @NonNull WorklogClause getBothBounds(
      final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    // Interval i is half-open: at or after boundary i and before boundary i+1. An entry exactly on
    // boundary i+1 therefore falls into the next interval only; for example, index 0 uses
    // boundaries 0 and 1.
    final Clause lowerBound = getGreaterEqualWql(intervals, boundaryIndex);
    final Clause upperBound = getLessThanWql(intervals, boundaryIndex + 1);
    return new WorklogClause(new AndClause(lowerBound, upperBound));
  }

  @Override
  protected @NonNull WorklogClause getBothBounds(final @NonNull TimeIntervals intervals) {
    final Clause lowerBound = getGreaterEqualWql(intervals, 0);
    // Boundary index equal to the count marks the end of the last interval, so the clause covers
    // everything from boundary 0 to boundary count. The operand handler must accept that index.
    final Clause upperBound = getLessThanWql(intervals, intervals.getCount());
    return new WorklogClause(new AndClause(lowerBound, upperBound));
  }

  //////////////////////////////////////////////////////////////////

  private Clause getGreaterEqualWql(final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    // Both helpers use this same lookup, so the upper bound of interval i and the lower bound of
    // interval i+1 come from the same operand.
    final @NonNull Operand operand = operandHandler.getOperand(intervals, boundaryIndex);
    return getClauseGreaterEqual(wqlClauseName, operand);
  }

  private Clause getLessThanWql(final @NonNull TimeIntervals intervals,
      final int boundaryIndex) {
    final @NonNull Operand operand = operandHandler.getOperand(intervals, boundaryIndex);
    return getClauseLessThan(wqlClauseName, operand);
  }
}
