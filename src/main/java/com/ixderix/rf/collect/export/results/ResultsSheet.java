/*
 * Writes one worksheet of an Excel workbook as XML, one issue row at a time. The constructor opens
 * the sheet's entry and renders a header row into an in-memory buffer. Rows stay buffered while
 * each column's widest content is measured. The buffer is flushed when it passes a size threshold,
 * or on close, whichever comes first. A flush writes the `<cols>` widths and then the buffered
 * rows, and later rows go straight to the entry. The expected call order is the constructor,
 * `collectIssueRow` for each issue, then a single `close`, which adds hyperlinks and a
 * relationships entry for them.
 */
package com.ixderix.rf.collect.export.results;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.ixderix.rf.collect.export.ExcelUtils;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public final class ResultsSheet implements AutoCloseable {
	/**
	 * Only the starting capacity of the row buffer; the StringBuilder still grows past it if a row
	 * pushes it over.
	 */
	private final int MAX_CAPACITY = 1_000_000;
	/**
	 * Checked only after a whole row is rendered, so the buffer can end up somewhat longer than
	 * this when it is flushed.
	 */
	private final int THRESHOLD = 750_000;

	private final Writer entryWriter;
	/**
	 * Non-null until the first flush; its nullness marks whether column widths are still being
	 * measured.
	 */
	private @Nullable StringBuilder rowBuffer;
	/**
	 * Points at the row buffer before the first flush and at the entry writer after it.
	 */
	private Appendable writer;

	public final ExcelWorkbook workbook;
	public final List<ExportColumnHandler> columnHandlers;
	/**
	 * The header counts as row 1, so the first issue lands in row 2; this also serves as the
	 * current row number.
	 */
	private int collectedRows;
	private final FieldLayoutManager fieldLayoutManager;

	/**
	 * Fallback formats for dates that cannot become a positive Excel serial; SimpleDateFormat
	 * formats in the JVM default time zone.
	 */
	private final SimpleDateFormat ISO8601_DATETIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
	private final SimpleDateFormat ISO8601_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

	/**
	 * Linked multimap keeps insertion order and allows several cells per issue key, while keySet
	 * yields each key once for the relationships entry.
	 */
	private final ListMultimap<String, String> issueKeysToRefs = LinkedListMultimap.create();

	private final int sheetId;
	/**
	 * Widest character count per column (0-based), seeded with the header text lengths.
	 */
	private final int[] columnWidths;
	public ResultsSheet(ExcelWorkbook excelWorkbook, int sheetId, List<ExportColumnHandler> columnHandlers, RequestCtx ctx)
		throws IOException
	{
		this.workbook = excelWorkbook;
		this.sheetId = sheetId;
		this.columnHandlers = columnHandlers;
		this.fieldLayoutManager = this.workbook.fieldLayoutManager;
		this.entryWriter = this.workbook.makeEntryWriter("xl/worksheets/sheet" + this.sheetId + ".xml");
		this.workbook.renderTemplate(this.entryWriter, "worksheet_start", null);

		// Set up a buffer to render issue rows into so we can work out the appropriate column widths
		// The final output will have the <cols/> element as a prefix (which have to preceed <sheetData/>
		StringBuilder buffer = this.rowBuffer = new StringBuilder(MAX_CAPACITY);
		this.writer = buffer;

		// Sized to the handler list, so index i always matches columnHandlers.get(i).
		this.columnWidths = new int[columnHandlers.size()];

		this.renderColumnHeaders(ctx);
	}

	private void renderColumnHeaders(RequestCtx ctx)
		throws IOException
	{
		// Goes into the buffer so that `<cols>`, prepended at flush, ends up before `<sheetData>`
		// as required.
		this.writer.append("<sheetData>");

		int rowNum = ++this.collectedRows;
		this.workbook.renderTemplate(this.writer, "worksheet_row_start", Immutable.immutableMap("rowNum", rowNum));
		try {
			int idx, colNum = 0;
			for (ExportColumnHandler column : this.columnHandlers) {
				// idx is 0-based for the widths array, and colNum becomes 1-based for cell
				// references, e.g. idx 0 pairs with colNum 1.
				idx = colNum++;

				String columnName = column.getColumnName(ctx);
				this.renderPlainTextCell(this.writer, rowNum, colNum, columnName);

				this.columnWidths[idx] = columnName.length();
			}
		} finally {
			this.workbook.renderTemplate(this.writer, "worksheet_row_end", null);
		}
	}

	@Override
	public void close() throws IOException {
		// A small sheet never reaches the threshold, so its widths and buffered rows are written
		// here.
		if (null != this.rowBuffer) {
			this.flushRowBuffer();
		}
		// By now writer is the entry writer, because flushRowBuffer switched it.
		this.writer.append("</sheetData>");
		this.renderHyperlinks();
		this.workbook.renderTemplate(this.entryWriter, "worksheet_end", null);
		this.entryWriter.close();
		this.renderSheetRels();
	}

	private void renderHyperlinks() throws IOException {
		if (this.issueKeysToRefs.isEmpty()) {
			return; // Nothing to do
		}

		this.writer.append( "<hyperlinks>" );

		// Every stored pair gives one element, so an issue linked from two cells yields two
		// hyperlinks with the same r:id.
		for ( Map.Entry<String, String> entry : this.issueKeysToRefs.entries() ) {
			String issueKey = entry.getKey();
			String cellRef = entry.getValue();

			// Values are appended unescaped, so these asserts (active only with -ea) check that
			// escaping would not change them.
			assert issueKey.equals(Utils.escapeXml10(issueKey)) : Utils.escapeXml10(issueKey);
			assert cellRef.equals(Utils.escapeXml10(cellRef)) : Utils.escapeXml10(cellRef);

			this.writer.append("<hyperlink ref=\"").append(cellRef).append("\" r:id=\"i-").append(issueKey).append("\" />");
		}

		this.writer.append("</hyperlinks>");
	}

	private void renderSheetRels() throws IOException {
		if (this.issueKeysToRefs.isEmpty()) {
			return; // Nothing to do
		}

		// Written as its own entry after the worksheet entry has been closed.
		String entryName = "xl/worksheets/_rels/sheet" + this.sheetId + ".xml.rels";
		String urlPrefix = this.workbook.jiraBaseUrl + "/browse/";
		this.workbook.renderEntryTemplate(entryName, "worksheet_rels", Immutable.immutableMap(
			"urlPrefix", urlPrefix,
			"issueKeys", Utils.nn(this.issueKeysToRefs.keySet())
		));
	}

	public void collectIssueRow(Issue issue) throws IOException {
		this.renderIssueRow(issue);
		// After the first flush rowBuffer is null, so this check never fires again and later width
		// measurements no longer reach the output.
		if ( null != this.rowBuffer && this.rowBuffer.length() > this.THRESHOLD ) {
			this.flushRowBuffer();
		}
	}

	private void flushRowBuffer() throws IOException {
		StringBuilder buffer = this.rowBuffer;
		if (null == buffer) {
			return;
		}
		// Cleared before rendering so that the close() check and later rows both go direct to the
		// entry writer.
		this.rowBuffer = null;
		this.writer = this.entryWriter;

		// `<cols>` must precede the buffered `<sheetData>` content.
		this.renderSheetColumns();
		if (buffer.length() > 0) {
			this.writer.append(buffer);
		}
	}

	private void renderSheetColumns() throws IOException {
		this.writer.append("<cols>");
		for (int i = 0; i < this.columnWidths.length; ++i) {
			int maxWidth = this.columnWidths[i];
			// Example: widest 10 chars gives ceil(11.25) = 12; an empty header with no rows gives
			// 0, which the clamp raises to 2.
			int adjWidth = (int) Math.ceil(maxWidth * 1.125); // Add 12.5% to account for autofilter
			int finalWidth = Math.max(2, Math.min(adjWidth, 70)); // Clamp width to [2, 70]

			String idx = Integer.toString(i + 1);
			this.writer.append("<col min=\"").append(idx).append("\" max=\"").append(idx).append("\"");
			{
				// Treats each char as 7 px plus 5 px padding and converts back to character units
				// in 1/256 steps: 12 gives (84+5)*256/7 = 3254 with integer division, which is
				// about 12.71.
				int intWidth = (finalWidth * 7 + 5) * 256 / 7;
				String excelWidth = Float.toString(intWidth / 256f);

				ExportColumnHandler handler = this.columnHandlers.get(i);
				ColumnStyle style = handler.getColumnStyle();
				// The handler's style index applies to the whole column.
				this.writer.append(" style=\"").append(Integer.toString(style.index)).append("\"");
				this.writer.append(" width=\"").append(excelWidth).append("\" bestFit=\"1\" customWidth=\"1\" />");
			}
		}
		this.writer.append("</cols>");
	}

	private void renderIssueRow(Issue issue)
		throws IOException
	{
		int rowNum = ++this.collectedRows;
		// Cells are rendered into a local buffer first, so a handler that throws leaves no partial
		// row in the output; the row number is still consumed.
		StringBuilder buffer = new StringBuilder();

		// Looked up once per issue and shared by every column handler.
		FieldLayout fieldLayout = this.fieldLayoutManager.getFieldLayout(issue);
		int idx, colNum = 0;
		for (ExportColumnHandler column : this.columnHandlers) {
			idx = colNum++;
			// Each handler returns its estimated width, and only a larger value replaces the
			// stored maximum.
			int colWidth = column.render(this, buffer, issue, rowNum, colNum, fieldLayout, this.workbook.displayParams);
			if (this.columnWidths[idx] < colWidth) {
				this.columnWidths[idx] = colWidth;
			}
		}

		this.workbook.renderTemplate(this.writer, "worksheet_row_start", Immutable.immutableMap("rowNum", rowNum));
		this.writer.append(buffer);
		this.workbook.renderTemplate(this.writer, "worksheet_row_end", null);
	}

	/**
	 * Called by handlers while rendering cells; the stored pairs later become hyperlinks and
	 * relationships in close().
	 */
	public void requireHyperlink(String cellRef, String issueKey) {
		this.issueKeysToRefs.put(issueKey, cellRef);
	}

	public void renderPlainTextCell(Appendable buffer, int rowNum, int colNum, String content) {
		String ref = ExcelUtils.convertColNumToRefString(colNum) + rowNum;
		this.renderPlainTextCell(buffer, ref, content);
	}
	public void renderPlainTextCell(Appendable buffer, String cellRef, String content) {
		// Plain text is escaped here, whereas renderRichTextCell inserts its XML as given, so
		// callers of that method must pass well-formed markup.
		String escaped = ExcelUtils.escapeExcelXml11(content);
		this.workbook.renderTemplate(buffer, "worksheet_cell_inline", Immutable.immutableMap(
			"ref", cellRef,
			"inlineString", escaped
		));
	}

	public void renderRichTextCell(Appendable buffer, int rowNum, int colNum, String xml) {
		String ref = ExcelUtils.convertColNumToRefString(colNum) + rowNum;
		this.workbook.renderTemplate(buffer, "worksheet_cell_rich_inline", Immutable.immutableMap(
			"ref", ref,
			"richTextXml", xml
		));
	}

	public void renderDateTimeCell(Appendable buffer, int rowNum, int colNum, Date date) {
		String ref = ExcelUtils.convertColNumToRefString(colNum) + rowNum;
		this.renderDateTimeCell(buffer, ref, date);
	}
	public void renderDateTimeCell(Appendable buffer, String cellRef, Date date) {
		double excelDate = ExcelUtils.getExcelDate(date);
		// When getExcelDate yields zero or less, the date is written as ISO 8601 text instead of a
		// numeric cell.
		if (excelDate > 0) {
			this.workbook.renderTemplate(buffer, "worksheet_cell_date_time", Immutable.immutableMap(
				"ref", cellRef,
				"datetime", excelDate
			));
		} else {
			String iso8601 = this.ISO8601_DATETIME.format(date);
			this.workbook.renderTemplate(buffer, "worksheet_cell_inline", Immutable.immutableMap(
				"ref", cellRef,
				"inlineString", iso8601
			));
		}
	}

	public void renderDateCell(Appendable buffer, int rowNum, int colNum, Date date) {
		String ref = ExcelUtils.convertColNumToRefString(colNum) + rowNum;
		this.renderDateCell(buffer, ref, date);
	}
	public void renderDateCell(Appendable buffer, String cellRef, Date date) {
		double excelDate = ExcelUtils.getExcelDate(date);
		if (excelDate > 0) {
			this.workbook.renderTemplate(buffer, "worksheet_cell_date", Immutable.immutableMap(
				"ref", cellRef,
				"datetime", Math.floor(excelDate)
			));
		} else {
			String iso8601 = this.ISO8601_DATE.format(date);
			this.workbook.renderTemplate(buffer, "worksheet_cell_inline", Immutable.immutableMap(
				"ref", cellRef,
				"inlineString", iso8601
			));
		}
	}

	public void renderDurationCell(Appendable buffer, int rowNum, int colNum, Long seconds) {
		String ref = ExcelUtils.convertColNumToRefString(colNum) + rowNum;
		this.renderDurationCell(buffer, ref, seconds);
	}
	public void renderDurationCell(Appendable buffer, String cellRef, Long seconds) {
		// Converts to a fraction of days, e.g. 5400 s gives 0.0625; a null seconds value throws
		// NullPointerException on unboxing.
		double fullDays = seconds / 86400.0;
		this.workbook.renderTemplate(buffer, "worksheet_cell_duration", Immutable.immutableMap(
			"ref", cellRef,
			"fullDays", fullDays
		));
	}

	public void renderPercentageCell(Appendable buffer, int rowNum, int colNum, Long percentage) {
		String ref = ExcelUtils.convertColNumToRefString(colNum) + rowNum;
		this.renderPercentageCell(buffer, ref, percentage);
	}
	public void renderPercentageCell(Appendable buffer, String cellRef, Long percentage) {
		// Stored as a fraction, e.g. 45 becomes 0.45.
		double value = percentage / 100.0;
		this.workbook.renderTemplate(buffer, "worksheet_cell_percentage", Immutable.immutableMap(
			"ref", cellRef,
			"value", value
		));
	}

	/**
	 * @return An approximation for the number of chars that will be occupied by the rendered value,
	 * to help with auto-resizing.
	 */
	public int renderIntegerCell(Appendable buffer, int rowNum, int colNum, Number value) {
		String ref = ExcelUtils.convertColNumToRefString(colNum) + rowNum;
		return this.renderIntegerCell(buffer, ref, value);
	}
	/**
	 * @return An approximation for the number of chars that will be occupied by the rendered value,
	 * to help with auto-resizing.
	 */
	private int renderIntegerCell(Appendable buffer, String cellRef, Number value) {
		this.workbook.renderTemplate(buffer, "worksheet_cell_integer", Immutable.immutableMap(
			"ref", cellRef,
			"value", value.longValue()
		));
		// The estimate comes from the number itself, not from the rendered text.
		return estimateIntegerChars(value);
	}

	/**
	 * @return An approximation for the number of chars that will be occupied by the rendered value,
	 * to help with auto-resizing.
	 */
	public int renderDecimalCell(Appendable buffer, int rowNum, int colNum, Number value) {
		String ref = ExcelUtils.convertColNumToRefString(colNum) + rowNum;
		return this.renderDecimalCell(buffer, ref, value);
	}
	/**
	 * @return An approximation for the number of chars that will be occupied by the rendered value,
	 * to help with auto-resizing.
	 */
	private int renderDecimalCell(Appendable buffer, String cellRef, Number value) {
		this.workbook.renderTemplate(buffer, "worksheet_cell_decimal", Immutable.immutableMap(
			"ref", cellRef,
			"value", value.doubleValue()
		));
		return estimateDecimalChars(value);
	}

	private static int estimateIntegerChars(Number number) {
		long value = number.longValue();
		// Digits are round(log10|v| + 0.5); for 1234 that is 3.59, giving 4, plus 1 separator = 5
		// ("1,234"). For 1000 it is exactly 3.5, which rounds up to 4. For 0, log10 is -Infinity
		// and the max() lifts the count to 1.
		float logarithm = (float)Math.log10(Math.abs(value));
		int sign = value < 0 ? 1 : 0;
		int digits = Math.max(1, Math.round(0.5f + logarithm));
		int separators = (digits - 1) / 3;
		return Math.min(30, sign + digits + separators);
	}

	private static int estimateDecimalChars(Number number) {
		// Adds 3 chars for the decimal part, e.g. -1234.5 gives 1 + 4 + 1 + 3 = 9, and 0.25 gives
		// 1 + 3 = 4.
		final int fraction = 3;
		double value = number.doubleValue();
		float logarithm = (float) Math.log10(Math.abs(value));
		int sign = value < 0 ? 1 : 0;
		int digits = Math.max(1, Math.round(0.5f + logarithm));
		int separators = (digits - 1) / 3;
		return Math.min(30, sign + digits + separators + fraction);
	}
}
