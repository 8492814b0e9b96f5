package com.ixderix.rf.collect.export.results;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * One exported column, rendered both into the XLSX sheet and into a PDF table cell.
 */
public interface ExportColumnHandler {
	String getColumnName(RequestCtx ctx);

	ColumnStyle getColumnStyle();

	/**
	 * Renders the issue's cell into the sheet row.
	 * @return Width hint in characters, or 0 if nothing was rendered
	 */
	int render(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum,
			@Nullable FieldLayout fieldLayout, Map<String, Object> displayParams) throws IOException;

	GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, @Nullable FieldLayout fieldLayout,
			Map<String, Object> displayParams, RequestCtx ctx);

	/** Format of the column's values in the PDF table, or null when they are plain text. */
	@Nullable StatValFormat getColumnFormat();
}
