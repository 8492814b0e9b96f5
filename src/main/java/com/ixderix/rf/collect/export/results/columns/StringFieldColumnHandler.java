/*
 * Supplies the spreadsheet and PDF rendering for single-value text columns. Both final render
 * methods call the subclass's getString once per issue and output the string unchanged, so
 * subclasses only extract the value.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Base for fields with a single-line text value: one text cell, as wide as the text. A null value
 * leaves the cell empty.
 */
public abstract class StringFieldColumnHandler extends SimpleFieldColumnHandler {

    public StringFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.TEXT;
    }

    protected abstract @Nullable String getString(Issue issue);

    @Override
    protected final int renderField(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum) {
        final String string = getString(issue);
        // Null and empty differ here: an empty string still writes a cell and reports width 0.
        if (null == string) return 0;
        sheet.renderPlainTextCell(buffer, rowNum, colNum, string);
        // The full length counts as the width even when the string holds line breaks, unlike the
        // multi-line text base, which measures its longest line.
        return string.length();
    }

    @Override
    protected final GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, RequestCtx ctx) {
        final String string = getString(issue);
        if (null == string) return GadgetExportData.EmptyTableCell.SINGLETON;
        return new GadgetExportData.StringTableCell(string);
    }

    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        // Text columns carry no numeric format.
        return null;
    }
}
