/*
 * Renders a field whose column view HTML holds several child elements as one comma-separated text
 * value, for both the spreadsheet and the PDF export. getItems fetches and trims the field's
 * column view HTML, then splits markup into one plain-text item per child element. renderField and
 * renderPdfCell both join those items with ", " and produce nothing when the list is empty. The
 * spreadsheet path passes the joined text through renderFieldColumnView, while the PDF path wraps
 * it in a string cell.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public class InsightFieldColumnHandler extends NavigableFieldColumnHandler {
    public InsightFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.TEXT;
    }

    @Override
    @NonNullByDefault(DefaultLocation.PARAMETER)
    protected int renderField(
            final ResultsSheet sheet,
            final Appendable buffer,
            final Issue issue,
            final int rowNum,
            final int colNum,
            final @Nullable FieldLayoutItem fieldLayoutItem,
            final Map<String, Object> displayParams)
    {
        // Example: items ["Server A", "Server B"] join to "Server A, Server B"; an empty list
        // means the field had no value, so no cell is written and 0 is returned as the rendered
        // length.
        final List<@NonNull String> items = getItems(issue, fieldLayoutItem, displayParams);
        if (items.isEmpty()) {
            return 0;
        }

        final String columnView = items.stream().collect(Collectors.joining(", "));
        return renderFieldColumnView(sheet, buffer, rowNum, colNum, columnView);
    }

    @Override
    protected GadgetExportData.IssuesTableCell renderPdfCell(
            final Issue issue,
            final @Nullable FieldLayoutItem fieldLayoutItem,
            final @NonNullByDefault(DefaultLocation.PARAMETER) Map<String, Object> displayParams,
            final RequestCtx ctx)
    {
        final List<String> items = getItems(issue, fieldLayoutItem, displayParams);
        if (items.isEmpty()) {
            return GadgetExportData.EmptyTableCell.SINGLETON;
        }

        final String columnView = items.stream().collect(Collectors.joining(", "));
        return new GadgetExportData.StringTableCell(columnView);
    }

    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        return null;
    }

    private List<@NonNull String> getItems(
            final Issue issue,
            final @Nullable FieldLayoutItem fieldLayoutItem,
            final @NonNullByDefault(DefaultLocation.PARAMETER) Map<String, Object> displayParams)
    {
        // trimToNull turns a missing, empty or whitespace-only view into null, which yields an
        // empty item list.
        final String columnView = StringUtils.trimToNull(getColumnViewHtml(issue, field, fieldLayoutItem, displayParams));
        if (null == columnView) {
            return Immutable.immutableList();
        }
        if (looksLikeHtml(columnView)) {
            // HTML markup: one plain-text item per child element
            return htmlToPlainTextChildren(columnView);
        }

        // Non-markup text is kept whole as a single item.
        return Immutable.immutableList(columnView);
    }
}
