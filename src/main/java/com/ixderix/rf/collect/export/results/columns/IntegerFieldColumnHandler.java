/*
 * Base for columns whose value is a whole number: subclasses only supply getValue, and this class
 * writes that number as an integer spreadsheet cell or as a formatted PDF value cell, both using
 * one shared integer format.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

import org.eclipse.jdt.annotation.Nullable;

public abstract class IntegerFieldColumnHandler extends SimpleFieldColumnHandler {

    /**
     * Shared by every instance and also returned as the column format, so the PDF cell and the
     * column metadata format numbers the same way.
     */
    private static final StatValFormat FORMAT = StatValFormat.forIntegers();

    public IntegerFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.INTEGER;
    }

    protected abstract @Nullable Long getValue(Issue issue);

    @Override
    public final int renderField(final ResultsSheet sheet, final Appendable buffer, final Issue issue, final int rowNum, final int colNum) {
        // A null value leaves the cell unwritten and reports 0; otherwise the result of
        // renderIntegerCell is passed back.
        final Long value = getValue(issue);
        if (null != value) {
            return sheet.renderIntegerCell(buffer, rowNum, colNum, value);
        }
        return 0;
    }

    @Override
    protected GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, RequestCtx ctx) {
        final Long value = getValue(issue);
        if (null == value) {
            return GadgetExportData.EmptyTableCell.SINGLETON;
        }
        return new GadgetExportData.ValueTableCell(StatResultCell.of(value, FORMAT, ctx));
    }

    @Override
    public final StatValFormat getColumnFormat() {
        return FORMAT;
    }
}
