/*
 * Maps SLA custom field dates into time intervals, reusing the issue terms mapper's JQL clause
 * building. The search type is fixed to DATE_TIME and the source to SLA_FIELD. Only the interval
 * mapping differs: index terms are read with the helper's SLA date term parser instead of the Jira
 * date time parser.
 */
package com.ixderix.rf.stats.date;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.collect.series.IntervalMapper;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.stats.sla.SlaDateType;
import com.ixderix.rf.util.i18n.Msg;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class SlaTermsDateMapper extends IssueTermsDateMapper {

  private final @NonNull CustomField slaField;

  public SlaTermsDateMapper(
      final @NonNull CustomField slaField,
      final @NonNull SlaDateType slaDateType,
      final @NonNull RelevantTermsReaderSrc termsReader,
      final @NonNull String indexClauseName,
      final IntervalsOperandHandler operandHandler) {
    // The key is built from both the field and the SLA date type, so each date type of one field
    // gets its own key.
    super(DateMapperKey.slaFieldDate(slaField, slaDateType), DateSearchType.DATE_TIME,
        Msg.fieldName(slaField), DateMapperSource.SLA_FIELD,
        termsReader, indexClauseName, operandHandler);
    this.slaField = slaField;
  }

  @Override
  public IntervalMapper getIntervalMapper(final TimeIntervals intervals, final LuceneTermsHelper luceneHelper) {
    // The constructor passes DATE_TIME, so only date time boundaries are used here and there is no
    // DATE branch.
    assert getDateSearchType() == DateSearchType.DATE_TIME : this;
    final @NonNull Function<@NonNull String, @Nullable ? extends Long> termToTimeFunc =
        luceneHelper::tryParseSlaDateTerm;
    return IntervalMapper.of(intervals.getDateTimeBoundaries(), termToTimeFunc);
  }

  public CustomField getSlaField() {
    return slaField;
  }
}
