/*
 * Base for date-and-time columns. Subclasses supply getDate; the spreadsheet path hands the date
 * to renderDateTimeCell and returns the width it reports, and the PDF path formats the date in
 * COMPLETE style. A null date gives an empty cell on both paths, and getColumnFormat returns null.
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

public abstract class DateTimeFieldColumnHandler extends SimpleFieldColumnHandler {

  public DateTimeFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
  }

  @Override
  public ColumnStyle getColumnStyle() {
    return ColumnStyle.DATE_TIME;
  }

  @Override
  public final int renderField(final ResultsSheet sheet, final Appendable buffer, final Issue i,
      final int rowNum, final int colNum) {
    final Date date = getDate(i);
    if (null == date) return 0;

    // The width comes from the inherited renderDateTimeCell call, unlike the fixed 9 returned by
    // DateFieldColumnHandler.
    return renderDateTimeCell(sheet, buffer, rowNum, colNum, date);
  }

  protected abstract @Nullable Date getDate(final Issue i);

  @Override
  protected final GadgetExportData.IssuesTableCell renderPdfCell(final Issue i, final RequestCtx ctx) {
    final Date date = getDate(i);
    if (null == date) return GadgetExportData.EmptyTableCell.SINGLETON;

    // Uses the request's Jira formatter in COMPLETE style, which keeps the time part that the
    // date-only handler drops.
    return new GadgetExportData.StringTableCell(Utils.nn(ctx.getJiraDateTimeFormat(DateTimeStyle.COMPLETE).format(date)));
  }

  @Override
  public final @Nullable StatValFormat getColumnFormat() {
    return null;
  }
}
