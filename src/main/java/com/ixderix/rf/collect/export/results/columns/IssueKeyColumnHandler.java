/*
 * Exports the issue key as a hyperlinked cell. In the spreadsheet the link is registered for the
 * cell and the key is then written through the hyperlink cell template. In the PDF it becomes a
 * link span pointing at the issue's browse page.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.export.ExcelUtils;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import org.eclipse.jdt.annotation.Nullable;

public class IssueKeyColumnHandler extends SimpleFieldColumnHandler {

    public IssueKeyColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);

        // Sanity check that we got the right field
        assert "issuekey".equals(field.getId()) : field.getId();
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.TEXT;
    }

    @Override
    protected int renderField(final ResultsSheet sheet,
                              final Appendable buffer,
                              final Issue issue,
                              final int rowNum,
                              final int colNum)
    {
        final String issueKey = issue.getKey();
        assert null != issueKey : issue;
        // Builds an A1-style reference from the column letters and the row number, e.g. column
        // letters "B" and row 7 give "B7"; the same reference ties the registered hyperlink to the
        // written cell.
        final String cellRef = ExcelUtils.convertColNumToRefString(colNum) + rowNum;
        // The link is recorded for this reference before its cell is written.
        sheet.requireHyperlink(cellRef, issueKey);
        sheet.workbook.renderTemplate(buffer, "worksheet_cell_hyperlink",
                Immutable.immutableMap("ref", cellRef,
                        "text", ExcelUtils.escapeExcelXml11(issueKey)));
        // The key's length is the rendered width, e.g. "ABC-123" gives 7.
        return issueKey.length();
    }

    @Override
    protected GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, RequestCtx ctx) {
        // TODO Cache the HTML fragment? It'll always be the same for a given issue.
        final String issueKey = Utils.nn(issue.getKey());
        // We don't have "displayParams" here, so instead of using issue.getViewUrl(),
        // just construct the URL
        final String issueLink = Utils.relativeUrl("browse/" + issueKey, ctx);
        return GadgetExportData.SpansTableCell.link(issueKey, issueLink, "qrf-nowrap qrf-issue-key");
    }

    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        return null;
    }
}
