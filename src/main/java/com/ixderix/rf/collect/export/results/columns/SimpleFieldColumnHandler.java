/*
 * Base for field columns whose rendering needs only the issue and its position. The full
 * spreadsheet and PDF render methods drop the field layout item, the options and the field
 * parameters. They then delegate to shorter abstract overloads that subclasses implement.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public abstract class SimpleFieldColumnHandler extends NavigableFieldColumnHandler {

    public SimpleFieldColumnHandler(RichViewColumn.RichViewFieldColumn fieldColumn) {
        super(fieldColumn);
    }

    @Override
    @NonNullByDefault({DefaultLocation.PARAMETER})
    protected final int renderField(ResultsSheet resultsSheet, Appendable result, Issue issue, int row, int startCol, @Nullable FieldLayoutItem fli, Map<String, Object> opts) throws IOException {
        // Final, so subclasses must implement the reduced overload; fli and opts are discarded
        // here.
        return this.renderField(resultsSheet, result, issue, row, startCol);
    }
    
    protected abstract int renderField(ResultsSheet resultsSheet, Appendable result, Issue issue, int row, int startCol) throws IOException;
    
    @Override
    public GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, @Nullable FieldLayoutItem fli, Map<String, Object> fieldParams, RequestCtx ctx) {
        // fli and fieldParams are ignored; only the issue and the request context reach the
        // subclass.
        return this.renderPdfCell(issue, ctx);
    }
    
    protected abstract GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, RequestCtx ctx);
}
