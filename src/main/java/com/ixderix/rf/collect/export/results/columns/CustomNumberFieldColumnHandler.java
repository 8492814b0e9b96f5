/*
 * Renders a numeric custom field as a decimal column. The spreadsheet path writes a decimal cell,
 * and the PDF path wraps the number in a value cell using the shared number format. Both paths
 * read through getValue, so a subclass that overrides it changes both outputs, and a null value
 * gives an empty cell.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

import org.eclipse.jdt.annotation.Nullable;

public class CustomNumberFieldColumnHandler extends SimpleFieldColumnHandler {

  private final CustomField customField;

  public CustomNumberFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    customField = (CustomField) field;
  }

  @Override
  public ColumnStyle getColumnStyle() {
    return ColumnStyle.DECIMAL;
  }

  @Override
  public final int renderField(final ResultsSheet sheet, final Appendable buffer, final Issue issue,
      final int rowNum, final int colNum) {
    final Number value = getValue(issue);
    // An empty field writes nothing and reports 0.
    if (null == value) return 0;

    return sheet.renderDecimalCell(buffer, rowNum, colNum, value);
  }

  /**
   * Overridable source of the number; it returns null when the issue has no value, and the cast
   * fails if the field holds something other than a Number.
   */
  protected @Nullable Number getValue(final Issue issue) {
    final @Nullable Number value = (Number) issue.getCustomFieldValue(customField);
    return value;
  }

  /**
   * One shared number format, returned by getColumnFormat and used for every PDF cell.
   */
  private static final StatValFormat FORMAT = StatValFormat.forNumbers();

  @Override
  protected GadgetExportData.IssuesTableCell renderPdfCell(final Issue issue, final RequestCtx ctx) {
    final Number value = getValue(issue);
    if (null == value) return GadgetExportData.EmptyTableCell.SINGLETON;

    return new GadgetExportData.ValueTableCell(StatResultCell.of(value, FORMAT, ctx));
  }

  @Override
  public final @Nullable StatValFormat getColumnFormat() {
    return FORMAT;
  }
}
