/*
 * Fallback export handler for fields that no specific handler covers. The spreadsheet path gets
 * the field's column-view HTML from the inherited getColumnViewHtml and passes it to
 * renderFieldColumnView when it is not blank. The PDF path hands everything to the inherited
 * renderDefaultPdfString. The column is styled as text and has no stat format.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/** A handler for unrecognized fields that calls the most reasonable methods and gives up. */
public class UnknownFieldColumnHandler extends NavigableFieldColumnHandler
{
    public UnknownFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.TEXT;
    }

    @Override
    @NonNullByDefault(DefaultLocation.PARAMETER)
    protected int renderField(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum,
            @Nullable FieldLayoutItem fieldLayoutItem, Map<String,Object> displayParams)
    {
        // trimToNull turns null, empty or whitespace-only HTML into null, so those cases write no
        // cell and report a width of 0.
        final String columnView = StringUtils.trimToNull(getColumnViewHtml(issue, field, fieldLayoutItem, displayParams));
        if (null == columnView)
            return 0;

        // The width reported to the caller is whatever renderFieldColumnView returns for the
        // trimmed HTML.
        return renderFieldColumnView(sheet, buffer, rowNum, colNum, columnView);
    }

    @Override
    protected GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, @Nullable FieldLayoutItem fieldLayoutItem,
            @NonNullByDefault(DefaultLocation.PARAMETER) Map<String,Object> displayParams, RequestCtx ctx)
    {
        // The request context is not used; the default string rendering needs only the issue,
        // layout item and display parameters.
        return renderDefaultPdfString(issue, fieldLayoutItem, displayParams);
    }

    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        // No stat value format is supplied, since the cell content is rendered text.
        return null;
    }
}
