package com.ixderix.rf.collect.export.results;

import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.ixderix.rf.collect.export.ExcelUtils;
import com.ixderix.rf.collect.export.IssuesExportService;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.rest.RequestCtx;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An XLSX workbook streamed as a ZIP: sheets write their own entries through
 * {@link #makeEntryWriter(String)}, and {@link #close()} adds the workbook-level parts (content
 * types, relationships, workbook with the sheet names, styles) and finishes the ZIP. Parts are
 * rendered from the Soy templates of {@link IssuesExportService#TEMPLATES_NAMESPACE}.
 */
public final class ExcelWorkbook implements AutoCloseable {

	public final Map<String, Object> displayParams;
	public final FieldLayoutManager fieldLayoutManager;
	public final String jiraBaseUrl;

	private final SoyTemplateRenderer soyRenderer;
	private final ZipOutputStream zip;
	/** Names of the sheets in order; sheet ids are one-based positions here. */
	private final List<String> sheetNames = new ArrayList<>();

	public ExcelWorkbook(OutputStream out, Map<String, Object> displayParams, SoyTemplateRenderer soyRenderer,
			IssueFactory issueFactory, FieldLayoutManager fieldLayoutManager, String jiraBaseUrl) {
		this.zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
		this.displayParams = displayParams;
		this.soyRenderer = soyRenderer;
		this.fieldLayoutManager = fieldLayoutManager;
		this.jiraBaseUrl = jiraBaseUrl;
	}

	public ResultsSheet newFilterResultsSheet(String sheetName, List<ExportColumnHandler> columnHandlers,
			RequestCtx ctx) throws IOException {
		this.sheetNames.add(sheetName);
		return new ResultsSheet(this, this.sheetNames.size(), columnHandlers, ctx);
	}

	/**
	 * Starts a ZIP entry and returns a UTF-8 writer for it; closing the writer ends the entry. Only
	 * one entry can be written at a time.
	 */
	public Writer makeEntryWriter(String zipEntryName) throws IOException {
		this.zip.putNextEntry(new ZipEntry(zipEntryName));
		return new OutputStreamWriter(new FilterOutputStream(this.zip) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				this.out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				ExcelWorkbook.this.zip.closeEntry();
			}
		}, StandardCharsets.UTF_8);
	}

	/** Renders the named template of the Excel namespace; no data is taken as an empty map. */
	public void renderTemplate(Appendable out, String templateName, @Nullable Map<String, Object> data) {
		try {
			out.append(this.soyRenderer.render(IssuesExportService.TEMPLATES_MODULE_COMPLETE_KEY,
					IssuesExportService.TEMPLATES_NAMESPACE_PREFIX + templateName,
					null == data ? Collections.emptyMap() : data));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Renders the named template as the whole content of a new ZIP entry. */
	public void renderEntryTemplate(String zipEntryName, String templateName, Map<String, Object> data)
			throws IOException {
		try (Writer writer = this.makeEntryWriter(zipEntryName)) {
			this.renderTemplate(writer, templateName, data);
		}
	}

	@Override
	public void close() throws IOException {
		final Map<String, Object> data = Immutable.immutableMap("sheetNames", this.sheetNames.stream()
				.map(ExcelUtils::escapeExcelXml11)
				.collect(Collectors.toList()));
		this.renderEntryTemplate("[Content_Types].xml", "workbook_content_types", data);
		this.renderEntryTemplate("_rels/.rels", "workbook_root_rels", data);
		this.renderEntryTemplate("xl/workbook.xml", "workbook", data);
		this.renderEntryTemplate("xl/_rels/workbook.xml.rels", "workbook_rels", data);
		this.renderEntryTemplate("xl/styles.xml", "workbook_styles", data);
		// Finishes the ZIP; the stream given to the constructor decides whether it is closed too.
		this.zip.close();
	}
}
