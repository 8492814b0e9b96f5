/*
 * Exports Jira's work ratio as a percentage column. Both render paths compute the ratio with
 * WorkRatio.getWorkRatio, and a negative ratio gives an empty result. The spreadsheet path passes
 * the whole-number percentage straight to a percentage cell. The PDF path converts it to a
 * fraction and formats it with the shared percentage format.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.WorkRatio;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

public class WorkRatioFieldColumnHandler extends SimpleFieldColumnHandler
{
    /**
     * One shared instance serves both the PDF cells and getColumnFormat.
     */
    private static final StatValFormat FORMAT = StatValFormat.forPercentages();

    public WorkRatioFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
        assert "workratio".equals(field.getId()) : field.getId();
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.PERCENTAGE;
    }

    @Override
    public final int renderField(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum) {
        final long percentage = WorkRatio.getWorkRatio(issue); // -1 if unknown
        if (percentage < 0)
            return 0;
        // The whole-number percentage is passed unchanged, for example 75 for 75 percent.
        sheet.renderPercentageCell(buffer, rowNum, colNum, percentage);
        // A constant width of 4 is reported whatever the value, unlike the text columns, which
        // measure their content.
        return 4;
    }

    @Override
    protected final GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, RequestCtx ctx) {
        final long percentage = WorkRatio.getWorkRatio(issue); // -1 if unknown
        if (percentage < 0)
            return GadgetExportData.EmptyTableCell.SINGLETON;

        // Turns whole percent into a fraction before formatting with FORMAT; for example, 75
        // becomes 0.75.
        final double value = ((double) percentage) / 100;
        return new GadgetExportData.ValueTableCell(StatResultCell.of(value, FORMAT, ctx));
    }

    @Override
    public final StatValFormat getColumnFormat() {
        return FORMAT;
    }
}
