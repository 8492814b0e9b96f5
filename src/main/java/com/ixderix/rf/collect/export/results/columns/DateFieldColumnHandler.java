/*
 * Base for date-only columns. Subclasses supply getDate; the handler writes a date cell to the
 * spreadsheet and a string formatted in DATE style for PDF. A null date gives an empty cell on
 * both paths, and getColumnFormat returns null because these columns carry no StatValFormat.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

public abstract class DateFieldColumnHandler extends SimpleFieldColumnHandler {

  public DateFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
  }

  @Override
  public ColumnStyle getColumnStyle() {
    return ColumnStyle.DATE;
  }

  @Override
  public final int renderField(final ResultsSheet sheet, final Appendable buffer, final Issue i,
      final int rowNum, final int colNum) {
    final Date date = getDate(i);
    // No date writes nothing and reports 0, unlike the fixed 9 reported after a date is written.
    if (null == date) return 0;

    sheet.renderDateCell(buffer, rowNum, colNum, date);
    // fixed width reported for a date cell
    return 9;
  }

  protected abstract @Nullable Date getDate(final Issue i);

  @Override
  protected final GadgetExportData.IssuesTableCell renderPdfCell(final Issue i, final RequestCtx ctx) {
    final Date date = getDate(i);
    if (null == date) return GadgetExportData.EmptyTableCell.SINGLETON;

    // Uses the request's Jira date formatter in DATE style, so the PDF text carries no time part.
    final String formatted = ctx.getJiraDateTimeFormat(DateTimeStyle.DATE).format(date);
    return new GadgetExportData.StringTableCell(Utils.nn(formatted));
  }

  @Override
  public final @Nullable StatValFormat getColumnFormat() {
    return null;
  }
}
