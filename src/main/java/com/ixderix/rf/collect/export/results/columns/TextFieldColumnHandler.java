package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base for fields with multi-line text: the trimmed text in one cell, cut to the most a sheet cell
 * holds, as wide as its longest line. Blank text leaves the cell empty.
 */
public abstract class TextFieldColumnHandler extends SimpleFieldColumnHandler {

    /** Most characters a sheet cell can hold. */
    private static final int MAX_CELL_LENGTH = 32_767;

    public TextFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.TEXT;
    }

    protected abstract @Nullable String getString(Issue issue);

    @Override
    protected final int renderField(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum) {
        final String text = StringUtils.left(StringUtils.trimToNull(getString(issue)), MAX_CELL_LENGTH);
        if (null == text) return 0;
        sheet.renderPlainTextCell(buffer, rowNum, colNum, text);
        return longestLineLength(text);
    }

    @Override
    protected final GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, RequestCtx ctx) {
        final String text = StringUtils.trimToNull(getString(issue));
        if (null == text) return GadgetExportData.EmptyTableCell.SINGLETON;
        return new GadgetExportData.StringTableCell(text);
    }

    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        return null;
    }
}
