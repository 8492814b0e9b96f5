/*
 * Base for objects that turn TimeIntervals into query clauses bounding each slice, and into an
 * IntervalMapper for bucketing indexed values. Subclasses supply the per-boundary greater-equal,
 * less-than and both-bounds clauses. The final methods here assemble these into arrays of
 * SplitClauseUnion or serialized clause beans, and into a BoundingClause chosen by the chart
 * display type. Equality and hashing use only the DateMapperKey, and the constructor asserts that
 * the given DateMapperSource matches the one the key implies.
 */
package com.ixderix.rf.stats.date;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.Operand;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.series.IntervalMapper;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.query.BoundingClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.jql.QueryToBeanVisitor;
import com.ixderix.rf.web.rest.beans.gadget.SerializedQueryBean;

import java.util.stream.IntStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class DateMapper extends ReflectionToString {

  /**
   * SLA dates, Jira fields and unresolved keys map to fixed sources; any other key is valid only
   * if it reaches a worklog date attribute through the time-tracking plugin's worklogs feature,
   * and otherwise raises AssertionError.
   */
  private static DateMapperSource expectedSource(DateMapperKey key) {
    if (key.isSlaDate()) {
      return DateMapperSource.SLA_FIELD;
    } else if (key.isJiraFieldMapper()) {
      return DateMapperSource.ISSUE_FIELD;
    } else if (key.isUnresolved()) {
      return DateMapperSource.ISSUE_FIELD;
    } else {
      return key.getQotiPluginDate()
          .flatMap(pk -> pk.getRichPluginDate(RichPluginKey.RF_TIME_TRACKING))
          .flatMap(tk -> tk.getRichFeatureDate(TimeTrackingDashboards.WORKLOGS_FEATURE))
          .flatMap(wk -> wk.getWorklogDateAttrKey())
          .map(wk -> DateMapperSource.WORKLOG_ATTR)
          .orElseThrow(() -> new AssertionError(key));
    }
  }

  public final DateMapperKey getDateMapperKey() {
    return dateMapperKey;
  }

  public final DateSearchType getDateSearchType() {
    return dateSearchType;
  }

  public final Msg getDisplayName() {
    return displayName;
  }

  public final DateMapperSource getDateMapperSource() {
    return dateMapperSource;
  }

  private final DateMapperKey dateMapperKey;

  private final DateSearchType dateSearchType;

  private final DateMapperSource dateMapperSource;

  private final Msg displayName;

  public DateMapper(DateMapperKey dateMapperKey,
      DateSearchType dateSearchType,
      Msg displayName,
      DateMapperSource dateMapperSource) {
    this.dateMapperKey = dateMapperKey;
    this.dateSearchType = dateSearchType;
    this.dateMapperSource = dateMapperSource;
    this.displayName = displayName;
    // Checked only with assertions enabled; it runs after every field is set because the failure
    // message includes this.
    assert expectedSource(dateMapperKey) == dateMapperSource : this;
  }

  public abstract IntervalMapper getIntervalMapper(TimeIntervals intervals,
      LuceneTermsHelper luceneHelper);

  /**
   * COUNT and TREND restrict results to the full interval range; TOTAL keeps everything before the
   * last boundary, so items before the range start are included too.
   */
  public final BoundingClause getBoundingClause(TimeIntervals intervals,
      ChartDisplayType chartDisplayType) {
    switch (chartDisplayType) {
      case COUNT:
      case TREND:
        return new BoundingClause(getBothBounds(intervals));
      case TOTAL:
        return new BoundingClause(getLessThan(intervals, intervals.getCount()));
      default:
        throw new AssertionError(chartDisplayType);
    }
  }

  /**
   * One lower-bound clause per slice, at boundaries 0 to getCount()-1; e.g. 4 slices give clauses
   * for boundaries 0, 1, 2 and 3.
   */
  public final @NonNull SplitClauseUnion[] getLowerBounds(TimeIntervals intervals) {
    return IntStream.range(0, intervals.getCount())
        .mapToObj(index -> getGreaterEqual(intervals, index))
        .map(SplitClauseUnion::of)
        .toArray(SplitClauseUnion[]::new);
  }

  /**
   * One upper-bound clause per slice at its end boundary, 1 to getCount(), so index i pairs with
   * index i of getLowerBounds.
   */
  public final @NonNull SplitClauseUnion[] getUpperBounds(TimeIntervals intervals) {
    return IntStream.rangeClosed(1, intervals.getCount())
        .mapToObj(index -> getLessThan(intervals, index))
        .map(SplitClauseUnion::of)
        .toArray(SplitClauseUnion[]::new);
  }

  /**
   * Each bound is serialized through the JQL visitor when it has an issue clause, and otherwise
   * through the WQL visitor on its worklog clause.
   */
  public final SerializedQueryBean.SerializedClause[] getLowerBoundsClauses(
      TimeIntervals intervals, JqlHelper jql, @Nullable ApplicationUser user) {
    return IntStream.range(0, intervals.getCount())
        .mapToObj(index -> getGreaterEqual(intervals, index))
        .map(
            bounds -> {
              return bounds.optIssueClause()
                  .map(ic -> ic.getJqlClause().accept(QueryToBeanVisitor.jqlVisitor(jql, user)))
                  .orElseGet(() ->
                      bounds.getWorklogClause().getWqlClause().accept(QueryToBeanVisitor.wqlVisitor(jql, user)));
            })
        .toArray(SerializedQueryBean.SerializedClause[]::new);
  }

  /**
   * Mirror of getLowerBoundsClauses over the end boundaries 1 to getCount().
   */
  public final SerializedQueryBean.@NonNull SerializedClause[] getUpperBoundsClauses(
      TimeIntervals intervals, JqlHelper jql, @Nullable ApplicationUser user) {
    return IntStream.rangeClosed(1, intervals.getCount())
        .mapToObj(index -> getLessThan(intervals, index))
        .map(
            bounds -> {
              return bounds.optIssueClause()
                  .map(ic -> ic.getJqlClause().accept(QueryToBeanVisitor.jqlVisitor(jql, user)))
                  .orElseGet(() ->
                      bounds.getWorklogClause().getWqlClause().accept(QueryToBeanVisitor.wqlVisitor(jql, user)));
            })
        .toArray(SerializedQueryBean.SerializedClause[]::new);
  }

  protected abstract SplitClause getGreaterEqual(TimeIntervals intervals,
      int boundaryIndex);

  protected abstract SplitClause getLessThan(TimeIntervals intervals,
      int boundaryIndex);

  protected abstract SplitClause getBothBounds(TimeIntervals intervals, int boundaryIndex);

  protected abstract SplitClause getBothBounds(TimeIntervals intervals);

  /**
   * Single-condition helpers for subclasses that bound one field.
   */
  protected static final Clause getClauseGreaterEqual(String clauseName, Operand lowerBound) {
    Clause boundingClause =
        JqlQueryBuilder.newClauseBuilder()
            .addCondition(clauseName)
            .gtEq(lowerBound)
            .buildClause();
    return Utils.<Clause>nn(boundingClause);
  }

  protected static final Clause getClauseLessThan(String clauseName, Operand upperBound) {
    Clause boundingClause =
        JqlQueryBuilder.newClauseBuilder()
            .addCondition(clauseName)
            .lt(upperBound)
            .buildClause();
    return Utils.<Clause>nn(boundingClause);
  }

  /**
   * Mappers of different subclasses or display names are equal whenever their keys are equal.
   */
  @Override
  public final boolean equals(@Nullable Object obj) {
    if (obj instanceof DateMapper) {
      DateMapper other = (DateMapper) obj;
      return getDateMapperKey().equals(other.getDateMapperKey());
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    return getDateMapperKey().hashCode();
  }
}
