/*
 * Renders special columns into spreadsheet and PDF output from the same per-issue string returned
 * by the subclass's getContent. The map installed by setData is available to subclasses for that
 * lookup. Both final render paths give an empty cell when getContent returns null, and neither
 * uses field layout, display parameters or request context.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.collect.table.TableResultsService;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.util.Map;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base for special columns, whose text comes from data looked up per batch of issues and handed
 * in through setData. No data, or none for an issue, leaves its cell empty.
 */
public abstract class SpecialColumnHandler extends AbstractExportColumnHandler<RichViewColumn.RichViewSpecialColumn> {

    /** The current batch's data, held as given. */
    protected @Nullable Map<Issue, TableResultsService.SpecialColumnsResult> data;

    public SpecialColumnHandler(RichViewColumn.RichViewSpecialColumn column) {
        super(column);
    }

    public void setData(Map<Issue, TableResultsService.SpecialColumnsResult> data) {
        // Replaces the previous batch's map, so it has to be called before rendering the issues of
        // the new batch.
        this.data = data;
    }

    public SpecialColumnType getSpecialColumnType() {
        // Read from the column configuration passed to the constructor.
        return column.getSpecialColumn();
    }

    protected abstract @Nullable String getContent(Issue issue);

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.TEXT;
    }

    @Override
    @NonNullByDefault(DefaultLocation.PARAMETER)
    public final int render(final ResultsSheet sheet, final Appendable buffer, final Issue issue,
            final int rowNum, final int colNum, final @Nullable FieldLayout fieldLayout,
            final Map<String, Object> displayParams) {
        final String content = getContent(issue);
        // Returning 0 reports no text width for the column when there is no content.
        if (null == content) return 0;
        sheet.renderPlainTextCell(buffer, rowNum, colNum, content);
        // The width comes from longestLineLength, not from the whole string length as in the
        // single-line text base.
        return longestLineLength(content);
    }

    @Override
    @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
    public final GadgetExportData.IssuesTableCell renderPdfCell(final Issue issue, final @Nullable FieldLayout fieldLayout,
            final Map<String, Object> displayParams, final RequestCtx ctx) {
        final String content = getContent(issue);
        // The shared empty-cell singleton stands for a missing value in PDF output.
        if (null == content) return GadgetExportData.EmptyTableCell.SINGLETON;
        return new GadgetExportData.StringTableCell(content);
    }

    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        return null;
    }
}
