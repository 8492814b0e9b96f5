/*
 * Worklog date mapper for date-only attributes: it fixes the search type to DATE and maps index
 * terms against local date boundaries. It uses a parser that turns each term into a string or
 * null.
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

public class WorklogTermsDateOnlyMapper extends WorklogTermsDateMapper {

  public WorklogTermsDateOnlyMapper(
      final @NonNull WorklogAttrKey attrKey,
      final @NonNull Msg attrName,
      final @NonNull String worklogEntryLuceneField,
      final @NonNull String wqlClauseName,
      final @NonNull IntervalsOperandHandler operandHandler,
      final @NonNull Function<@NonNull String, @Nullable String> termParser) {
    super(attrKey, attrName, worklogEntryLuceneField, wqlClauseName, operandHandler, termParser,
        DateSearchType.DATE);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public IntervalMapper getIntervalMapper(final TimeIntervals intervals, final @NonNull LuceneTermsHelper luceneHelper) {
    // The raw cast is needed because the base class stores the parser as Function<String, ?>. The
    // constructor only accepts a String-returning parser, so the mapper receives string values
    // against the local date boundaries.
    return IntervalMapper.of(intervals.getLocalDateBoundaries(), (Function) termParser);
  }
}
