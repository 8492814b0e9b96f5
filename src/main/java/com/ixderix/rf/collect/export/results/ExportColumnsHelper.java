/*
 * Chooses, for each column of a rich view being exported, the handler object that will produce
 * that column's values. Smart columns are dispatched on the tag types of their smart filter and an
 * optional "show" setting. System fields are dispatched on their field id, and custom fields on
 * their custom field type's complete module key. Custom and special columns map almost one-to-one.
 * The Jira services injected into the single component instance are handed only to the
 * system-field handlers that need them, so forFieldColumn is the one entry point that needs an
 * instance; the rest are static. Null is returned for columns that are not exported, such as the
 * thumbnail field.
 */
package com.ixderix.rf.collect.export.results;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.user.UserIssueHistoryManager;
import com.atlassian.jira.util.DurationFormatterProvider;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.collect.export.results.columns.AffectedVersionsFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.AssigneeFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ColoredLabelsSmartColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ColorsSmartColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ComponentsFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CreatedFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CreatorFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomCascadingOptionFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomDateFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomDateTimeFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomGroupFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomLabelsFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomNumberFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomOptionFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomOptionsFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomProjectFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomStringFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomTextFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomUserFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomUsersFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomValueColumnHandler;
import com.ixderix.rf.collect.export.results.columns.CustomVersionFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.DescriptionFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.DueDateFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.EnvironmentFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.FixVersionsFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.InsightFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.IssueKeyColumnHandler;
import com.ixderix.rf.collect.export.results.columns.IssueLinksFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.IssueTypeFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.LabelsFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.LabelsSmartColumnHandler;
import com.ixderix.rf.collect.export.results.columns.LastCommentColumnHandler;
import com.ixderix.rf.collect.export.results.columns.LastViewedFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.NavigableFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.NoClausesSmartColumnHandler;
import com.ixderix.rf.collect.export.results.columns.PriorityFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ProgressFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ProjectFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ReporterFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ResolutionFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ResolvedFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.SatisfactionCommentColumnHandler;
import com.ixderix.rf.collect.export.results.columns.SatisfactionDateColumnHandler;
import com.ixderix.rf.collect.export.results.columns.SatisfactionFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ScriptedFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.SecurityFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.SmartColumnHandler;
import com.ixderix.rf.collect.export.results.columns.SpecialColumnHandler;
import com.ixderix.rf.collect.export.results.columns.StatusFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.SubtasksFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.SummaryFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.TimeAggEstimateFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.TimeAggOriginalEstimateFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.TimeAggSpentFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.TimeEstimateFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.TimeOriginalEstimateFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.TimeSpentFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.ToStringCustomFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.UnknownFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.UpdatedFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.VotesFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.WatchesFieldColumnHandler;
import com.ixderix.rf.collect.export.results.columns.WorkRatioFieldColumnHandler;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered through the plugin Spring scanner as a Jira component under the "jira" profile, so
 * callers obtain it by injection rather than constructing it with its five services themselves.
 */
@JiraComponent
@Profile("jira")
public final class ExportColumnsHelper extends ReflectionToString {
    /**
     * Used only to report columns that fall back to a generic or unknown handler, so missing
     * mappings show up in the logs instead of failing the export.
     */
    private static final Logger log = Utils.getLogger(ExportColumnsHelper.class);

    /**
     * Given only to the security-level column handler.
     */
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    /**
     * Given only to the issue-links column handler, together with the requesting user.
     */
    private final IssueLinkManager issueLinkManager;
    /**
     * Asked for a formatter each time a time-tracking column handler is built, so every such
     * column gets its own formatter reference.
     */
    private final DurationFormatterProvider durationFormats;
    /**
     * Shared by the three aggregate time-tracking handlers, which need sub-task totals rather than
     * the issue's own values.
     */
    private final AggregateTimeTrackingCalculatorFactory aggTimeCalculator;
    /**
     * Given only to the last-viewed handler, which needs the requesting user's issue history.
     */
    private final UserIssueHistoryManager userHistoryManager;

    /**
     * Every dependency is a Jira service imported into the plugin context; they are stored as
     * given, without null checks, and only read afterwards.
     */
    @Autowired
    public ExportColumnsHelper(@JiraImport final IssueSecurityLevelManager issueSecurityLevelManager,
                               @JiraImport final IssueLinkManager issueLinkManager,
                               @JiraImport final DurationFormatterProvider durationFormats,
                               @JiraImport final AggregateTimeTrackingCalculatorFactory aggTimeCalculator,
                               @JiraImport final UserIssueHistoryManager userHistoryManager) {
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueLinkManager = issueLinkManager;
        this.durationFormats = durationFormats;
        this.aggTimeCalculator = aggTimeCalculator;
        this.userHistoryManager = userHistoryManager;
    }

    /**
     * The choice depends on which tag types the filter carries. With both colors and labels,
     * options {"show": "colors-only"} gives a ColorsSmartColumnHandler, "labels-only" gives a
     * LabelsSmartColumnHandler, and anything else gives the combined handler. With colors alone
     * the colors handler is used; every other case, including a filter with neither, goes to the
     * labels handler. Each branch builds a new handler.
     */
    public static @Nullable ExportColumnHandler forSmartColumn(final RichViewColumn.RichViewSmartColumn smartColumn) {
        final SmartFilter smartFilter = smartColumn.getSmartFilter();
        final Map<String,Object> options = smartColumn.getOptions();
        final SmartFilterDef.TagTypes tt = smartFilter.getTagTypes();
        if (tt.hasColors() && tt.hasLabels()) {
            // Columns saved without options skip the "show" lookup and end up with the combined
            // handler.
            if (null != options) {
                final Object showProp = options.get("show");
                // The instanceof test also rejects a missing key (null) and non-string values, so
                // these behave like an unrecognised option.
                if (showProp instanceof String) {
                    final String showOption = (String) showProp;
                    switch (showOption) {
                        case "colors-only" : return forColorsSmartFilter(smartColumn);
                        case "labels-only" : return forLabelsSmartFilter(smartColumn);
                    }
                }
            }
            // Reached when options are absent, "show" is not a string, or its value matches
            // neither case.
            return forColoredLabelsSmartFilter(smartColumn);
        } else if (tt.hasColors()) {
            return forColorsSmartFilter(smartColumn);
        } else {
            // Also taken when the filter has neither colors nor labels, so the labels rules decide
            // which clauses survive.
            return forLabelsSmartFilter(smartColumn);
        }
    }

    /**
     * Keeps only the valid clauses whose label is non-blank, because a blank label has nothing to
     * show; the clause's color is not checked here. For example, three valid clauses labelled
     * "Urgent", "  " and "Low" leave two. If none remain, the column is exported by a handler
     * built for a filter without clauses.
     */
    private static SmartColumnHandler forColoredLabelsSmartFilter(final RichViewColumn.RichViewSmartColumn smartColumn) {
        final List<SmartFilterClause> validClauses = smartColumn.getSmartFilter().getValidFilterClauses().stream()
                .filter(input -> StringUtils.isNotBlank(input.getLabel()))
                .collect(Collectors.toList());
        if (validClauses.isEmpty()) {
            return new NoClausesSmartColumnHandler(smartColumn);
        }
        return new ColoredLabelsSmartColumnHandler(smartColumn, validClauses);
    }

    /**
     * Filters exactly as the combined variant and differs only in the handler class, so a clause
     * with a color but a blank label is dropped here too.
     */
    private static SmartColumnHandler forLabelsSmartFilter(final RichViewColumn.RichViewSmartColumn smartColumn) {
        final List<SmartFilterClause> validClauses = smartColumn.getSmartFilter().getValidFilterClauses().stream()
                .filter(input -> StringUtils.isNotBlank(input.getLabel()))
                .collect(Collectors.toList());
        if (validClauses.isEmpty()) {
            return new NoClausesSmartColumnHandler(smartColumn);
        }
        return new LabelsSmartColumnHandler(smartColumn, validClauses);
    }

    /**
     * Filters on the CSS color instead of the label. A clause with a color and a blank label
     * survives here but would be dropped by the two label-based variants; a labelled clause
     * without a color is dropped here.
     */
    private static SmartColumnHandler forColorsSmartFilter(final RichViewColumn.RichViewSmartColumn smartColumn) {
        final List<SmartFilterClause> validClauses = smartColumn.getSmartFilter().getValidFilterClauses().stream()
                .filter(input -> StringUtils.isNotBlank(input.getCssColor()))
                .collect(Collectors.toList());
        if (validClauses.isEmpty()) {
            return new NoClausesSmartColumnHandler(smartColumn);
        }
        return new ColorsSmartColumnHandler(smartColumn, validClauses);
    }


    /**
     * Custom fields are handled first and by type key alone, without the request context. Every
     * other field must have an id before system dispatch. The result can be null only when
     * forSystemField declines the field, so callers must skip the column in that case.
     */
    public @Nullable NavigableFieldColumnHandler forFieldColumn(final RichViewColumn.RichViewFieldColumn fieldColumn, final RequestCtx ctx) {
        final NavigableField field = fieldColumn.getField();
        // Checked before the id because custom fields are identified by their type key, not by
        // their id.
        if (field instanceof CustomField) {
            final CustomField customField = (CustomField) field;
            return forCustomField(fieldColumn,customField);
        }
        final String fieldId = field.getId();
        // The later switch on the id would throw a NullPointerException on null, so an id-less
        // field is given the generic handler here instead.
        if (null == fieldId) {
            log.warn("Trying to obtain ExcelColumnHandler for field without ID: {}", field);
            return new UnknownFieldColumnHandler(fieldColumn);
        }

        return forSystemField(fieldColumn, field, ctx);
    }

    /**
     * The id must be non-null; forFieldColumn checks this before calling. Matching is exact and
     * case-sensitive, so an id differing only in case goes to the default branch. The request
     * context supplies the user only for handlers whose output depends on who is viewing.
     */
    private @Nullable NavigableFieldColumnHandler forSystemField(final RichViewColumn.RichViewFieldColumn fieldColumn,
                                                                 final NavigableField field,
                                                                 final RequestCtx ctx) {
        // Only checked when assertions are enabled; it records that the field must be the one the
        // column holds.
        assert (fieldColumn.getField() == field);
        final String fieldId = field.getId();
        switch (fieldId) {
            case "issuekey": return new IssueKeyColumnHandler(fieldColumn);
            case "summary": return new SummaryFieldColumnHandler(fieldColumn);
            case "project": return new ProjectFieldColumnHandler(fieldColumn);

            case "assignee": return new AssigneeFieldColumnHandler(fieldColumn);
            case "reporter": return new ReporterFieldColumnHandler(fieldColumn);
            case "creator": return new CreatorFieldColumnHandler(fieldColumn);

            case "issuetype": return new IssueTypeFieldColumnHandler(fieldColumn);
            case "priority": return new PriorityFieldColumnHandler(fieldColumn);
            case "status": return new StatusFieldColumnHandler(fieldColumn);
            case "resolution": return new ResolutionFieldColumnHandler(fieldColumn);
            case "security": return new SecurityFieldColumnHandler(fieldColumn, issueSecurityLevelManager);
            case "versions": return new AffectedVersionsFieldColumnHandler(fieldColumn);
            case "fixVersions": return new FixVersionsFieldColumnHandler(fieldColumn);
            case "components": return new ComponentsFieldColumnHandler(fieldColumn);
            // Links are resolved for the requesting user, so the exported links can differ between
            // users.
            case "issuelinks": return new IssueLinksFieldColumnHandler(fieldColumn, issueLinkManager,ctx.user);
            case "subtasks": return new SubtasksFieldColumnHandler(fieldColumn);
            case "labels": return new LabelsFieldColumnHandler(fieldColumn);
            case "description": return new DescriptionFieldColumnHandler(fieldColumn);
            case "environment": return new EnvironmentFieldColumnHandler(fieldColumn);
            case "created": return new CreatedFieldColumnHandler(fieldColumn);
            case "updated": return new UpdatedFieldColumnHandler(fieldColumn);
            case "resolutiondate": return new ResolvedFieldColumnHandler(fieldColumn);
            case "duedate": return new DueDateFieldColumnHandler(fieldColumn);
            // Last-viewed information is per user, so the history manager and the user from the
            // context are both needed.
            case "lastViewed":  return new LastViewedFieldColumnHandler(fieldColumn, userHistoryManager, ctx.user);

            // Each of the six time-tracking handlers gets a formatter fetched from the provider
            // when the handler is built; the three aggregate ones further below also receive the
            // aggregate calculator.
            case "timespent": return new TimeSpentFieldColumnHandler(fieldColumn,Utils.nn(durationFormats.getFormatter()));
            case "timeestimate": return new TimeEstimateFieldColumnHandler(fieldColumn,Utils.nn(durationFormats.getFormatter()));
            case "timeoriginalestimate": return new TimeOriginalEstimateFieldColumnHandler(fieldColumn,Utils.nn(durationFormats.getFormatter()));
            case "aggregatetimespent": return new TimeAggSpentFieldColumnHandler(fieldColumn,Utils.nn(durationFormats.getFormatter()),aggTimeCalculator);
            case "aggregatetimeestimate": return new TimeAggEstimateFieldColumnHandler(fieldColumn,Utils.nn(durationFormats.getFormatter()),aggTimeCalculator);
            case "aggregatetimeoriginalestimate": return new TimeAggOriginalEstimateFieldColumnHandler(fieldColumn,Utils.nn(durationFormats.getFormatter()),aggTimeCalculator);

            // Aggregate progress and plain progress share one handler class; the column passed in
            // is what tells them apart.
            case "aggregateprogress": return new ProgressFieldColumnHandler(fieldColumn);
            case "progress": return new ProgressFieldColumnHandler(fieldColumn);
            case "workratio": return new WorkRatioFieldColumnHandler(fieldColumn);

            case "votes": return new VotesFieldColumnHandler(fieldColumn);
            case "watches": return new WatchesFieldColumnHandler(fieldColumn);
            // The only null from this method, and the reason forFieldColumn is declared nullable.
            case "thumbnail": return null; // not exported
            default:
                // An unmapped system field is still exported with the generic handler rather than
                // dropped, and the warning gives its id and name so a dedicated case can be added.
                log.warn("Missing column handler for system field {} / {}, using generic.",fieldId,field.getName());
                return new UnknownFieldColumnHandler(fieldColumn);
        }
    }


    /**
     * Dispatches on the complete module key of the field's type descriptor, which has the form
     * "plugin key:module key", as seen in the case labels. Several keys share one handler where
     * their values have the same shape, for example single and multiple group pickers. No injected
     * services are needed, so the method is static.
     */
    private static NavigableFieldColumnHandler forCustomField(final RichViewColumn.RichViewFieldColumn fieldColumn, final CustomField field) {
        assert (fieldColumn.getField() == field);

        final CustomFieldType<?,?> type = field.getCustomFieldType();
        // Only checked when assertions are enabled; the getDescriptor call below depends on a
        // non-null type.
        assert(null != type) : field;

        final String key = type.getDescriptor().getCompleteKey();
        // Needed for the same reason as the id check in forFieldColumn: switching on a null String
        // throws.
        if (null==key) {
            log.warn("Trying to obtain ExcelColumnHandler for custom field without custom field type module key: {}",field);
            return new UnknownFieldColumnHandler(fieldColumn);
        }
        switch (key) {
            case "com.atlassian.jira.plugin.system.customfieldtypes:textfield":
            case "com.atlassian.jira.plugin.system.customfieldtypes:url":
            case "com.atlassian.jira.plugin.system.customfieldtypes:readonlyfield":
                return new CustomStringFieldColumnHandler(fieldColumn);

            case "com.atlassian.jira.plugin.system.customfieldtypes:textarea":
                return new CustomTextFieldColumnHandler(fieldColumn);

            case "com.atlassian.jira.plugin.system.customfieldtypes:datepicker":
                return new CustomDateFieldColumnHandler(fieldColumn);
            case "com.atlassian.jira.plugin.system.customfieldtypes:datetime":
                return new CustomDateTimeFieldColumnHandler(fieldColumn);

            case "com.atlassian.jira.plugin.system.customfieldtypes:float":
            case "com.atlassian.jira.plugin.system.customfieldtypes:importid":
                return new CustomNumberFieldColumnHandler(fieldColumn);

            case "com.atlassian.jira.plugin.system.customfieldtypes:select":
            case "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons":
                return new CustomOptionFieldColumnHandler(fieldColumn);
            case "com.atlassian.jira.plugin.system.customfieldtypes:project":
                return new CustomProjectFieldColumnHandler(fieldColumn);
            case "com.atlassian.jira.plugin.system.customfieldtypes:userpicker":
                return new CustomUserFieldColumnHandler(fieldColumn);

            case "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker":
            case "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker":
                return new CustomGroupFieldColumnHandler(fieldColumn);

            case "com.atlassian.jira.plugin.system.customfieldtypes:version":
            case "com.atlassian.jira.plugin.system.customfieldtypes:multiversion":
                return new CustomVersionFieldColumnHandler(fieldColumn);

            case "com.atlassian.jira.plugin.system.customfieldtypes:labels":
                return new CustomLabelsFieldColumnHandler(fieldColumn);

            case "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker":
                return new CustomUsersFieldColumnHandler(fieldColumn);
            case "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes":
            case "com.atlassian.jira.plugin.system.customfieldtypes:multiselect":
                return new CustomOptionsFieldColumnHandler(fieldColumn);
            case "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect":
                return new CustomCascadingOptionFieldColumnHandler(fieldColumn);
            case "plugin.jep:jep-statustime":
            case "plugin.jep:jep-timebetweentwostatus":
                // exported through the value's string form
                return new ToStringCustomFieldColumnHandler(fieldColumn);

            case "com.onresolve.jira.groovy.groovyrunner:scripted-field":
                return new ScriptedFieldColumnHandler(fieldColumn);

            // The three object field variants, single, multiple and reference, all go through one
            // handler.
            case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi" :
            case "com.riadalabs.jira.plugins.insight:rlabs-customfield-default-object" :
            case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi":
                return new InsightFieldColumnHandler(fieldColumn);

            case "com.atlassian.servicedesk:sd-request-feedback":
                return new SatisfactionFieldColumnHandler(fieldColumn);

            // Unmatched types are split for logging by the descriptor's plugin key. Types from the
            // built-in custom field type plugin are logged at warn, since they are expected to be
            // handled above. Others are logged at debug. The export result is the same generic
            // handler either way.
            default:
                if (log.isWarnEnabled() && "com.atlassian.jira.plugin.system.customfieldtypes".equals(type.getDescriptor().getPluginKey())){
                    // built-in Jira custom field types are expected to be handled above
                    log.warn("Using generic method for unexpected native custom field type {}: {}",type,key);
                } else if (log.isDebugEnabled()){
                    log.debug("Using generic method for unknown custom field type with key {}",key);
                }

                // Unknown or third-party field types are still exported, through the generic
                // handler.
                return new UnknownFieldColumnHandler(fieldColumn);
        }
    }

    /**
     * Custom columns need no dispatch: each one gets its own CustomValueColumnHandler.
     */
    public static CustomValueColumnHandler forCustomColumn(final RichViewColumn.RichViewCustomColumn customColumn) {
        return new CustomValueColumnHandler(customColumn);
    }

    /**
     * Switches over the special column constant. The last-comment and satisfaction-date handlers
     * receive the request context, while the satisfaction-comment handler does not.
     */
    public static SpecialColumnHandler forSpecialColumn(final RichViewColumn.RichViewSpecialColumn specialColumn, final RequestCtx ctx) {
        switch (specialColumn.getSpecialColumn()){
            case LAST_COMMENT: return new LastCommentColumnHandler(specialColumn,ctx);
            case SATISFACTION_COMMENT: return new SatisfactionCommentColumnHandler(specialColumn);
            case SATISFACTION_DATE: return new SatisfactionDateColumnHandler(specialColumn,ctx);
            // Any special column constant without a case here fails the export with an
            // AssertionError naming the constant, so a new constant needs a matching case.
            default: throw new AssertionError(specialColumn.getSpecialColumn());
        }
    }
}
