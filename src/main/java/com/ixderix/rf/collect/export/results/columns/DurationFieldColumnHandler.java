/*
 * Base for time-tracking columns measured in seconds. Subclasses supply getSeconds; the
 * spreadsheet path writes a duration cell, and the PDF path wraps the seconds in a value cell
 * using a time-tracking StatValFormat built from the constructor's formatter. getColumnFormat
 * returns that same format, and a null value gives an empty cell on both paths.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.JiraDurationUtils;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

import org.eclipse.jdt.annotation.Nullable;

public abstract class DurationFieldColumnHandler extends SimpleFieldColumnHandler {

  private final StatValFormat durationFormat;

  public DurationFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg,
      final JiraDurationUtils.DurationFormatter fmt) {
    super(cfg);
    // Built once per column from the supplied formatter, so every PDF row and the column format
    // share it.
    durationFormat = StatValFormat.forTimeTracking(fmt);
  }

  @Override
  public ColumnStyle getColumnStyle() {
    return ColumnStyle.DURATION;
  }

  @Override
  public final int renderField(final ResultsSheet sheet, final Appendable buffer, final Issue i,
      final int rowNum, final int colNum) {
    final Long value = getSeconds(i);
    // Missing seconds write nothing and report 0, unlike the fixed 8 reported for a written
    // duration.
    if (null == value) return 0;

    sheet.renderDurationCell(buffer, rowNum, colNum, value);
    // fixed width reported for a duration cell
    return 8;
  }

  protected abstract @Nullable Long getSeconds(Issue i);

  @Override
  protected final GadgetExportData.IssuesTableCell renderPdfCell(final Issue i, final RequestCtx ctx) {
    final Long value = getSeconds(i);
    if (null == value) return GadgetExportData.EmptyTableCell.SINGLETON;

    return new GadgetExportData.ValueTableCell(StatResultCell.of(value, durationFormat, ctx));
  }

  @Override
  public final StatValFormat getColumnFormat() {
    return durationFormat;
  }
}
