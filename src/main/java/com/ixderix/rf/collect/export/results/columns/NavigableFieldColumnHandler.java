/*
 * Base for columns that render a navigable field through the field's own column view HTML. The
 * public render and renderPdfCell methods first check that a field layout exists and that the
 * field is not hidden in it. They then pass the layout's item for the field to the subclass hooks
 * renderField and renderPdfCell; otherwise they emit nothing. Helpers fetch the column view HTML,
 * turn markup into plain text, and write it as a spreadsheet text cell or as a PDF string cell.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public abstract class NavigableFieldColumnHandler
        extends AbstractExportColumnHandler<RichViewColumn.RichViewFieldColumn>
{
    private static final Logger log = Utils.getLogger(NavigableFieldColumnHandler.class);

    /**
     * The field this column shows, taken from the column; subclasses use its ID and its column
     * view HTML.
     */
    protected final NavigableField field;
    /** Computed at ctor time, rather than on each row. */
    private final @Nullable String hiddenFieldId;

    public NavigableFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
        field = column.getField();
        // A null hidden-field ID means the field cannot be hidden, so only the layout's presence
        // is checked.
        hiddenFieldId = field.getHiddenFieldId();
    }

    @Override
    @NonNullByDefault(DefaultLocation.PARAMETER)
    public final int render(
            final ResultsSheet sheet,
            final Appendable buffer,
            final Issue issue,
            final int rowNum,
            final int colNum,
            final @Nullable FieldLayout fieldLayout,
            final Map<String, Object> displayParams)
            throws IOException
    {
        // Does this field appear on this project's view
        if (null != fieldLayout
                && (null == this.hiddenFieldId || !fieldLayout.isFieldHidden(this.hiddenFieldId)) ) {
            // With no layout, or when the layout hides the field, render returns 0 and writes no
            // cell. The layout item may be null, and subclasses receive it as nullable.
            final FieldLayoutItem fieldLayoutItem = fieldLayout.getFieldLayoutItem(field.getId());
            return renderField(sheet, buffer, issue, rowNum, colNum, fieldLayoutItem, displayParams);
        } else {
            return 0;
        }
    }

    @NonNullByDefault(DefaultLocation.PARAMETER)
    protected abstract int renderField(ResultsSheet sheet,
                              Appendable buffer,
                              Issue issue,
                              int rowNum,
                              int colNum,
                              @Nullable FieldLayoutItem fieldLayoutItem,
                              Map<String, Object> displayParams)
                    throws IOException;

    @Override
    @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
    public final GadgetExportData.IssuesTableCell renderPdfCell(final Issue issue,
                                               final @Nullable FieldLayout fieldLayout,
                                               Map<String, Object> displayParams,
                                               RequestCtx ctx)
    {
        if (null != fieldLayout
                && (null == hiddenFieldId || !fieldLayout.isFieldHidden(hiddenFieldId)) ) {
            // Same visibility rule as render; a hidden field or a missing layout gives the shared
            // empty cell.
            final FieldLayoutItem fieldLayoutItem = fieldLayout.getFieldLayoutItem(field.getId());
            return renderPdfCell(issue, fieldLayoutItem, displayParams, ctx);
        } else {
            return GadgetExportData.EmptyTableCell.SINGLETON;
        }
    }

    @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
    protected abstract GadgetExportData.IssuesTableCell renderPdfCell(final Issue issue,
                                                     final @Nullable FieldLayoutItem fieldLayoutItem,
                                                     final Map<String, Object> displayParams,
                                                     final RequestCtx ctx);

    /**
     * Callers <b>must</b> guarantee that the <em>columnView</em> to render follows the requirements
     * of {@link #htmlToPlainText(String)}… (HTML markup is often a good clue) and is trimmed
     * if needed, using {@link StringUtils#trimToNull(String)}.
     * @param sheet
     * @param buffer
     * @param rowNum
     * @param colNum
     * @param columnView [<b>MUST</b> be trimmed of surrounding whitespace]
     *                   Potential HTML markup
     * @return Length of the longest rendered line, or 0 if nothing was rendered
     */
    protected final int renderFieldColumnView(final ResultsSheet sheet,
                              final Appendable buffer,
                              final int rowNum,
                              final int colNum,
                              final String columnView) {
        final String plainText;
        // Markup is converted to plain text and other text is used as is; a conversion result of
        // null means there is nothing to show, so 0 is returned without writing a cell.
        if (looksLikeHtml(columnView)) {
            plainText = htmlToPlainText(columnView);
        } else {
            plainText = columnView;
        }

        if (null == plainText) {
            return 0;
        }
        sheet.renderPlainTextCell(buffer, rowNum, colNum, plainText);
        // The returned width is the longest line, so multi-line text such as "ab\ncdef" reports 4.
        return longestLineLength(plainText);
    }

    @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
    protected static final @Nullable String getColumnViewHtml(final Issue issue,
                                                              final NavigableField field,
                                                              final @Nullable FieldLayoutItem fieldLayoutItem,
                                                              final Map<String, Object> displayParams)
    {
        try {
            // Blank output is normalized to null, so callers only need to test for null.
            return StringUtils.trimToNull(field.getColumnViewHtml(fieldLayoutItem, displayParams, issue));
        }  catch (Exception e) {
            log.warn("Unexpected exception rendering field {}/{} for issue {}/{}",
                    field.getName(), field.getId(),
                    issue.getId(), issue.getKey()
            );
            return null;
        }
    }

    protected final GadgetExportData.IssuesTableCell renderPdfHtml(final String columnView) {
        final String plainText;
        // Mirrors renderFieldColumnView for the PDF: the same conversion rule applies, but the
        // result becomes a string cell, and a null conversion gives the shared empty cell.
        if (looksLikeHtml(columnView)) {
            plainText = htmlToPlainText(columnView);
        } else {
            plainText = columnView;
        }

        if (null == plainText) {
            return GadgetExportData.EmptyTableCell.SINGLETON;
        }

        return new GadgetExportData.StringTableCell(plainText);
    }

    protected final GadgetExportData.IssuesTableCell renderDefaultPdfString(Issue issue,
                                                           @Nullable FieldLayoutItem fieldLayoutItem,
                                                           @NonNullByDefault(DefaultLocation.PARAMETER) Map<String, Object> displayParams)
    {
        // Default PDF path for subclasses: fetch and trim the view HTML, give an empty cell when
        // it is blank or rendering failed, and otherwise convert it through renderPdfHtml.
        final String columnView = StringUtils.trimToNull(getColumnViewHtml(issue, field, fieldLayoutItem, displayParams));
        if (null == columnView) {
            return GadgetExportData.EmptyTableCell.SINGLETON;
        }

        return renderPdfHtml(columnView);
    }
}
