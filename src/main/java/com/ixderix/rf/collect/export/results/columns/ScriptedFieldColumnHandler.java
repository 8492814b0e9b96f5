/*
 * Exports a scripted custom field and chooses how to render it from the key of its searcher. The
 * constructor keeps the searcher key only when the searcher comes from the plugin named by
 * SCRIPT_RUNNER_KEY, and it sets a number format for the number searchers. getColumnStyle,
 * renderField and renderPdfCell all branch on that key. Number searchers render numeric values as
 * decimals and the date-time range searcher renders dates. Other keys, a missing key, or a value
 * of an unexpected type fall back to the column-view HTML or the default PDF string.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.plugin.ModuleDescriptor;
import com.ixderix.rf.collect.export.results.ColumnStyle;
import com.ixderix.rf.collect.export.results.ResultsSheet;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public class ScriptedFieldColumnHandler extends NavigableFieldColumnHandler {

    private static final Logger log = Utils.getLogger(ScriptedFieldColumnHandler.class);
    /**
     * Plugin key that a searcher's descriptor must report before its module key is used.
     */
    private static final String SCRIPT_RUNNER_KEY = "com.onresolve.jira.groovy.groovyrunner";
    private static final StatValFormat NUMBER_FORMAT = StatValFormat.forNumbers();
    
    private final CustomField customField;
    /**
     * Null when the field has no searcher or its searcher belongs to another plugin; in that case
     * every method takes the generic text path.
     */
    private final @Nullable String searcherKey;
    /**
     * Stays null unless the searcher is exactnumber or numberrange.
     */
    private @Nullable StatValFormat format;
    
    public ScriptedFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
        
        // The cast requires the column's field to be a CustomField.
        this.customField = (CustomField) this.field;
        // only searchers provided by the script runner plugin are recognised
        this.searcherKey = Optional.ofNullable(this.customField.getCustomFieldSearcher())
            .map(CustomFieldSearcher::getDescriptor)
            .filter(d -> SCRIPT_RUNNER_KEY.equals(d.getPluginKey()))
            .map(ModuleDescriptor::getKey)
            .orElse(null);
        
        if (null != this.searcherKey) {
            // Only the number searchers get a format; every other script runner key leaves format
            // null.
            switch (this.searcherKey) {
                case "exactnumber":
                case "numberrange":
                    this.format = NUMBER_FORMAT;
                    break;
                default: {
                    this.format = null;
                }
            }
        } else {
            // A field outside the script runner plugin is only logged at debug level, so its
            // format stays null.
            log.debug("Field {} ({}) has no searcher key", this.field.getId(), this.field.getName());
        }
    }
    
    @Override
    public ColumnStyle getColumnStyle() {
        final @Nullable String key = this.searcherKey;
        if (null == key) return ColumnStyle.TEXT;
        
        // The listed text-like keys fall through to default and share its TEXT style with any
        // unknown key.
        switch (key) {
            case "exactnumber":
            case "numberrange": {
                return ColumnStyle.DECIMAL;
            }
            
            case "datetimerange": {
                return ColumnStyle.DATE_TIME;
            }
            
            case "textsearcher":
            case "exacttextsearcher":
            case "stattableexacttextsearcher":
            case "stattabletextsearcher":
            case "userpickersearcher":
            case "multiuserpickersearcher":
            case "grouppickersearcher":
            case "multigrouppickersearcher":
            case "durationsearcher":
            case "issuekeysearcher":
            case "versionsearcher":
            case "projectsearcher":
            default: {
                return ColumnStyle.TEXT;
            }
        }
    }

    @NonNullByDefault({DefaultLocation.PARAMETER})
    @Override
    public final int renderField(ResultsSheet resultsSheet, Appendable result, Issue issue, int row, int startCol, @Nullable FieldLayoutItem fli, Map<String, Object> opts) {                
        // Checked before the searcher key, so a missing value writes nothing whichever path would
        // apply.
        final Object fieldValue = issue.getCustomFieldValue(this.customField);
        if (null == fieldValue) return 0;
        
        final @Nullable String scriptKey = this.searcherKey;
        // Without a script runner searcher, the trimmed column-view HTML is written, and blank
        // HTML writes nothing.
        if (null == scriptKey) {
            final @Nullable String text = StringUtils.trimToNull(this.getColumnViewHtml(issue, this.field, fli, opts));
            if (null == text) return 0;
            return this.renderFieldColumnView(resultsSheet, result, row, startCol, text);
        }
        
        switch (scriptKey) {
            case "exactnumber":
            case "numberrange": {
                // A number searcher whose value is not a Number breaks out to the HTML fallback
                // below instead of failing a cast.
                if (fieldValue instanceof Number) {
                    final Number number = (Number) fieldValue;
                    return renderDecimalCell(resultsSheet, result, row, startCol, number);
                }
                break;
            }
            
            case "datetimerange": {
                if (fieldValue instanceof Date) {
                    final Date date = (Date) fieldValue;
                    // A Date value under datetimerange is written as a date-time cell; any other
                    // type falls back to HTML.
                    return renderDateTimeCell(resultsSheet, result, row, startCol, date);
                }
                break;
            }

            case "textsearcher":
            case "exacttextsearcher":
            case "userpickersearcher":
            case "multiuserpickersearcher":
            case "grouppickersearcher":
            case "multigrouppickersearcher":
            case "durationsearcher":
            case "issuekeysearcher":
            case "versionsearcher":
            case "projectsearcher":
            // Text, picker, duration, key, version and project keys get no special handling and
            // end in the same HTML fallback as unknown keys.
            default: {
                break;
            }
        }
        
        // Shared fallback, reached by every case that breaks out of the switch.
        final @Nullable String text = StringUtils.trimToNull(this.getColumnViewHtml(issue, this.field, fli, opts));
        if (null == text) return 0;
        return this.renderFieldColumnView(resultsSheet, result, row, startCol, text);
    }
    
    @Override
    public GadgetExportData.IssuesTableCell renderPdfCell(Issue issue, @Nullable FieldLayoutItem fli, @NonNullByDefault({DefaultLocation.PARAMETER}) Map<String, Object> fieldParams, RequestCtx ctx) {
        final Object fieldValue = issue.getCustomFieldValue(this.customField);
        if (null == fieldValue) return GadgetExportData.EmptyTableCell.SINGLETON;
        
        final @Nullable String scriptKey = this.searcherKey;
        if (null == scriptKey) {
            return this.renderDefaultPdfString(issue, fli, fieldParams);
        }
        
        switch (scriptKey) {
            case "exactnumber":
            case "numberrange": {
                if (fieldValue instanceof Number) {
                    final Number number = (Number) fieldValue;
                    // Uses NUMBER_FORMAT directly; for these keys this.format holds the same
                    // object.
                    return new GadgetExportData.ValueTableCell(StatResultCell.of(number, NUMBER_FORMAT, ctx));
                }
                break;
            }
            
            case "datetimerange": {
                if (fieldValue instanceof Date) {
                    final Date date = (Date) fieldValue;
                    // The date is formatted as text in the request context's complete date-time
                    // style.
                    String s = ctx.getJiraDateTimeFormat(DateTimeStyle.COMPLETE).format(date);
                    return new GadgetExportData.StringTableCell(Utils.nn(s));
                }
                break;
            }

            case "textsearcher":
            case "exacttextsearcher":
            case "userpickersearcher"    : case "multiuserpickersearcher":
            case "grouppickersearcher"   : case "multigrouppickersearcher":
            case "durationsearcher"      :
            case "issuekeysearcher"      :
            case "versionsearcher"       :
            case "projectsearcher"       :
            default: {
                break;
            }
        }
        
        // Unknown keys, text-like keys and values of an unexpected type all end here.
        return this.renderDefaultPdfString(issue, fli, fieldParams);
    }
    
    @Override
    public final @Nullable StatValFormat getColumnFormat() {
        // Null for every column that is not a script runner number field.
        return this.format;
    }
}
