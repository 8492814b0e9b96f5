/*
 * Exports a custom field column by asking the field's type for the issue's value and turning it
 * into text. The spreadsheet path and the PDF path both get that text from getPlainText. A
 * collection value becomes one element per line, and any other value uses its toString. The
 * spreadsheet path trims the text and writes nothing for a blank value. The PDF path keeps the
 * text untrimmed and maps a blank value to the shared empty cell.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

/** A handler that reads the custom field value from the issue and outputs its string form as a plain text cell. */
public final class ToStringCustomFieldColumnHandler extends SimpleFieldColumnHandler
{
    /**
     * Field initializers run after super(column) returns, so the inherited field is already set
     * here. A column whose field is not a CustomField fails this cast when the handler is built.
     */
    private final CustomField customField = (CustomField) field;

    /**
     * Resolved once per handler and reused for every issue rendered.
     */
    private final CustomFieldType<?,?> customFieldType = Utils.nn(customField.getCustomFieldType());

    public ToStringCustomFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
    }

    @Override
    protected int renderField(ResultsSheet sheet, Appendable buffer, Issue issue, int rowNum, int colNum) {
        // trimToNull maps null, empty and whitespace-only text to null, so such values leave the
        // cell empty and report a width of 0.
        String plainText = StringUtils.trimToNull(getPlainText(issue));
        if (null == plainText)
            return 0;
        sheet.renderPlainTextCell(buffer, rowNum, colNum, plainText);
        return longestLineLength(plainText);
    }

    @Override
    public ColumnStyle getColumnStyle() {
        return ColumnStyle.TEXT;
    }

    /** Collections are joined one element per line. */
    @SuppressWarnings("unchecked")
    private @Nullable String getPlainText(Issue issue) {
        // A null value means the issue has nothing for this field, and the null passes through to
        // both render paths.
        final Object customFieldValue = customFieldType.getValueFromIssue(customField, issue);
        if (customFieldValue == null)
            return null;

        // For example, a collection holding "A" and "B" gives "A\nB", and a null element becomes
        // "null" through String.valueOf.
        return
            customFieldValue instanceof Collection
            ? ((Collection<Object>) customFieldValue).stream()
                .map(String::valueOf)
                .collect(Collectors.joining("\n"))
            : customFieldValue.toString();
    }

    @Override
    protected final GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, RequestCtx ctx) {
        final String string = getPlainText(issue);
        // isBlank is also true for null, so both a missing and a whitespace-only value give the
        // empty singleton cell.
        return
            null == string || StringUtils.isBlank(string)
            ? GadgetExportData.EmptyTableCell.SINGLETON
            : new GadgetExportData.StringTableCell(string);
    }

    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        // Text column, so no stat value format is supplied.
        return null;
    }
}
