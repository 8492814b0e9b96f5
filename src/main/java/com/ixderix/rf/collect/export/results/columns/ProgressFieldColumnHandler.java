/*
 * Exports Jira's progress or aggregate progress field as a percentage. The spreadsheet path
 * (renderField) and the PDF path (renderPdfCell) both get the percent from getPercentage, which
 * reads the field's REST JSON representation of the issue. An issue with no standard JSON data
 * gives an empty cell in either output. The column is styled as a percentage and uses one shared
 * percentage format.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.beans.ProgressJsonBean;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

import java.util.Map;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public class ProgressFieldColumnHandler extends NavigableFieldColumnHandler {

    public ProgressFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        assert "progress".equals(this.field.getId()) || "aggregateprogress".equals(this.field.getId()) : this.field.getId();
    }
    
    @Override
    public ColumnStyle getColumnStyle() { return ColumnStyle.PERCENTAGE; }
    
    @Override
    @NonNullByDefault({DefaultLocation.PARAMETER})
    public final int renderField(
            ResultsSheet resultsSheet,
            Appendable result,
            Issue issue,
            int row,
            int startCol,
            @Nullable FieldLayoutItem fli,
            Map<String, Object> opts) {
        
        // A null percentage means there is no progress data, so nothing is written and 0 is
        // returned.
        @Nullable Long percentage = this.getPercentage(issue);
        if (null == percentage) return 0;

        final int colNum = 0;
        // The sheet gets the raw percent as a whole number, such as 75, while the PDF path divides
        // it by 100.
        resultsSheet.renderPercentageCell(result, row, startCol + colNum, percentage.longValue());
        return 4;
    }
    
    protected @Nullable Long getPercentage(Issue issue) {
        FieldJsonRepresentation fjr = this.restAwareField.getJsonFromIssue(issue, false, null);
        JsonData jsonData = fjr.getStandardData();
        // An issue without standard JSON data gives null, which both render paths turn into an
        // empty cell.
        if (null == jsonData) return null;
        // The cast assumes the progress fields always carry a ProgressJsonBean, in line with the
        // constructor's assertion on the field id.
        ProgressJsonBean jsonBean = (ProgressJsonBean) jsonData.getData();
        return jsonBean.getPercent();        
    }
    
    @Override
    public GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, @Nullable FieldLayoutItem fli, Map<String, Object> fieldParams, RequestCtx ctx) {
        @Nullable Long percentage = this.getPercentage(issue);
        if (null == percentage) return GadgetExportData.EmptyTableCell.SINGLETON;
        
        // The percentage format expects a fraction, so 75 becomes 0.75.
        final double value = percentage.doubleValue() / 100.0;
        return new GadgetExportData.ValueTableCell(
                StatResultCell.of(value, FORMAT, ctx));
    }
    
    /**
     * Initialised after the superclass constructor has set this.field; the cast requires the
     * wrapped field to implement RestAwareField.
     */
    protected final RestAwareField restAwareField = (RestAwareField) this.field;
    
    private static final StatValFormat FORMAT = StatValFormat.forPercentages();
    
    @Override
    public final StatValFormat getColumnFormat() { return FORMAT; }
}
