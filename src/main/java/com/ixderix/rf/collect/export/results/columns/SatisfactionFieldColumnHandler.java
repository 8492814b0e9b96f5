/*
 * Exports a satisfaction custom field. The spreadsheet path writes the field's trimmed column-view
 * HTML as text. The PDF path reads rate and scale from the field value by reflection and shows
 * them as rate/scale, and it falls back to the default PDF string when that reflective read
 * throws. The column is text-styled and has no number format.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.jdt.annotation.Nullable;

public class SatisfactionFieldColumnHandler extends NavigableFieldColumnHandler {

    public SatisfactionFieldColumnHandler(RichViewColumn.RichViewFieldColumn fieldColumn) {
        super(fieldColumn);
        // Kept as a CustomField because getCustomFieldValue needs one; the cast fails for a field
        // that is not a custom field.
        this.fieldColumn = (CustomField) fieldColumn.getField();
    }

    @Override
    protected int renderField(ResultsSheet resultsSheet, Appendable result, Issue issue, int row, int startCol, @Nullable FieldLayoutItem fli, Map<String, Object> opts) throws IOException {
        final @Nullable String text = StringUtils.trimToNull(this.getColumnViewHtml(issue, this.field, fli, opts));
        // Blank or whitespace-only HTML counts as empty, so nothing is written.
        if (null == text) return 0;
        return this.renderFieldColumnView(resultsSheet, result, row, startCol, text);
    }
    
    @Override
    protected GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, @Nullable FieldLayoutItem fli, Map<String, Object> fieldParams, RequestCtx ctx) {
        try {
            @Nullable ImmutablePair<Integer, Integer> pair = this.getSatisfaction(issue);
            if (null == pair) return GadgetExportData.EmptyTableCell.SINGLETON;
            // For example, rate 4 on scale 5 becomes the string 4/5.
            return new GadgetExportData.StringTableCell(String.format("%d/%d", pair.getKey(), pair.getValue()));
        } catch(Exception ignored) {}
        return this.renderDefaultPdfString(issue, fli, fieldParams);
    }
    
    @Override
    public ColumnStyle getColumnStyle() { return ColumnStyle.TEXT; }

    @Override
    public @Nullable StatValFormat getColumnFormat() { return null; }
    
    // The value class is not known at compile time, so rate and scale are read reflectively
    private @Nullable ImmutablePair<Integer, Integer> getSatisfaction(Issue issue) throws Exception {
        Object customFieldValue = issue.getCustomFieldValue(this.fieldColumn);
        if (null == customFieldValue) return null;
        
        // getMethod finds only public methods, so the value class must expose both methods
        // publicly.
        Method rateMethod = customFieldValue.getClass().getMethod("getRate");
        Method scaleMethod = customFieldValue.getClass().getMethod("getScale");
        return new ImmutablePair<>(
            (Integer) rateMethod.invoke(customFieldValue),
            (Integer) scaleMethod.invoke(customFieldValue));
    }
    
    private final CustomField fieldColumn;
}
