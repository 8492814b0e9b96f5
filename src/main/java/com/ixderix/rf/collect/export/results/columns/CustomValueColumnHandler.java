/*
 * Renders a column whose numbers are not read from an issue field but are supplied per issue.
 * getIssueValue exposes the StatisticValue for the column's custom value, and setIssueValues must
 * hand in the numbers keyed by issue id before render or renderPdfCell; until then both give empty
 * cells. The column's StatValFormat decides the output: its layout key picks an integer, decimal
 * or text spreadsheet cell, and the same format drives the PDF cell.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.collect.export.results.ValuesColumnHandler;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.stats.vals.LayoutKey;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.ValueFormatter;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

import java.util.Map;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public final class CustomValueColumnHandler extends AbstractExportColumnHandler<RichViewColumn.RichViewCustomColumn>
implements ValuesColumnHandler {

  /**
   * Per-issue numbers keyed by issue id, null until setIssueValues runs; the reference is stored
   * as given.
   */
  private @Nullable Map<Long, Number> issueValuesById;

  public CustomValueColumnHandler(final RichViewColumn.RichViewCustomColumn col) {
    super(col);
  }

  @Override
  public final ColumnStyle getColumnStyle() {
    // Any layout other than INTEGER or DECIMAL falls back to TEXT, matching the text branch in
    // render.
    final LayoutKey layout = column.getCustomValue().getFormat().valueFormatter().getLayoutKey();

    if (layout.equals(LayoutKey.INTEGER))
      return ColumnStyle.INTEGER;
    else if (layout.equals(LayoutKey.DECIMAL))
      return ColumnStyle.DECIMAL;
    else
      return ColumnStyle.TEXT;
  }

  @Override
  @NonNullByDefault(DefaultLocation.PARAMETER)
  public final int render(final ResultsSheet sheet, final Appendable buffer, final Issue i,
      final int rowNum, final int colNum, final @Nullable FieldLayout layout,
      final Map<String, Object> tplParams) {
    final Map<@NonNull Long, @NonNull Number> issueValues = issueValuesById;
    if (null == issueValues) return 0;

    final Number value = issueValues.get(i.getId());
    // An issue with no entry in the map gets no cell and reports 0.
    if (null == value) return 0;

    final ValueFormatter f = column.getCustomValue().getFormat().valueFormatter();
    final LayoutKey layoutKey = f.getLayoutKey();
    // Integer and decimal layouts first pass the number through adjustNumber, so the cell holds
    // the formatter's adjusted value rather than the raw one.
    if (layoutKey.equals(LayoutKey.INTEGER)) {
      final Number adapted = f.adjustNumber(value);
      return sheet.renderIntegerCell(buffer, rowNum, colNum, adapted);

    } else if (layoutKey.equals(LayoutKey.DECIMAL)) {
      final Number adapted = f.adjustNumber(value);
      return sheet.renderDecimalCell(buffer, rowNum, colNum, adapted);

    } else {
      // The text layout needs the user and I18nHelper to format, and both are taken from the auth
      // context.
      final JiraAuthenticationContext authCtx = getAuthContext(tplParams);
      final ApplicationUser user = authCtx.getLoggedInUser();
      final I18nHelper i18n = authCtx.getI18nHelper();
      final String string = f.formatValue(value, i18n, user);
      // A null formatted string writes nothing and reports 0; otherwise the string length is
      // reported, so a 5-character string reports 5.
      if (null == string) return 0;
      sheet.renderPlainTextCell(buffer, rowNum, colNum, string);
      return string.length();
    }
  }

  /**
   * Prefers the JiraAuthenticationContext stored under "authcontext" in the template parameters; a
   * missing or differently typed entry falls back to the one from ComponentAccessor.
   */
  @NonNullByDefault(DefaultLocation.PARAMETER)
  private static final JiraAuthenticationContext getAuthContext(final Map<String, Object> tplParams) {
    final Object p = tplParams.get("authcontext");
    if (p instanceof JiraAuthenticationContext) {
      return (JiraAuthenticationContext) p;
    }
    return Utils.nn(ComponentAccessor.getJiraAuthenticationContext());
  }

  @Override
  public final StatisticValue getIssueValue(final StatValsHelper statValsHelper,
      final @Nullable ApplicationUser user) throws RichPluginException {
    // Builds the statistic for the column's custom value for the given user, which may be null,
    // and returns its per-issue value.
    return statValsHelper.customStatVal(column.getCustomValue(), user).issueValue();
  }

  @Override
  public final void setIssueValues(final Map<Long, Number> issueValuesById) {
    this.issueValuesById = issueValuesById;
  }

  @Override
  @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
  public final GadgetExportData.IssuesTableCell renderPdfCell(final Issue i, final @Nullable FieldLayout layout,
      final Map<String, Object> tplParams, final RequestCtx ctx) {
    final Map<@NonNull Long, @NonNull Number> issueValues = issueValuesById;
    if (null == issueValues) return GadgetExportData.EmptyTableCell.SINGLETON;

    final Number value = issueValues.get(i.getId());
    // An empty cell is returned only when the id has no entry, so an entry mapped to null still
    // goes to StatResultCell.of.
    if (null == value && !issueValues.containsKey(i.getId())) {
      return GadgetExportData.EmptyTableCell.SINGLETON;
    }

    final StatValFormat format = column.getCustomValue().getFormat();
    return new GadgetExportData.ValueTableCell(StatResultCell.of(value, format, ctx));
  }

  @Override
  public final StatValFormat getColumnFormat() {
    return column.getCustomValue().getFormat();
  }

}
