/*
 * Worklog date mapper for date-and-time attributes: it fixes the search type to DATE_TIME and maps
 * index terms against zoned date time boundaries. It uses a parser that turns each term into a
 * Long or null.
 */
package com.ixderix.rf.stats.date;

import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.series.IntervalMapper;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.util.i18n.Msg;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class WorklogTermsDateTimeMapper extends WorklogTermsDateMapper {

  public WorklogTermsDateTimeMapper(
      final @NonNull WorklogAttrKey attrKey,
      final @NonNull Msg attrName,
      final @NonNull String worklogEntryLuceneField,
      final @NonNull String wqlClauseName,
      final @NonNull IntervalsOperandHandler operandHandler,
      final @NonNull Function<@NonNull String, @Nullable Long> termParser) {
    super(attrKey, attrName, worklogEntryLuceneField, wqlClauseName, operandHandler, termParser,
        DateSearchType.DATE_TIME);
  }

  @SuppressWarnings("unchecked")
  @Override
  public IntervalMapper getIntervalMapper(final TimeIntervals intervals, final @NonNull LuceneTermsHelper luceneHelper) {
    // The unchecked cast restores the Long result type that the base field's wildcard hides. It
    // holds because this constructor only accepts a Long-returning parser.
    return IntervalMapper.of(intervals.getDateTimeBoundaries(),
        (Function<String, @Nullable Long>) termParser);
  }
}
