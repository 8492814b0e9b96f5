/*
 * Adds Jira custom-field details to the output beans built by RichFilterHelper. Each override
 * first lets the superclass build its bean. It then takes a field key from the definition or from
 * that bean, resolves it through CustomFieldManager, and returns a bean that carries both the base
 * bean and the resolved field. Each override depends on the superclass result, because the lookup
 * keys are read from the base bean's inputs.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.sharing.type.ShareTypeFactory;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.util.data.TimedValidation;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.rf.CustomValueOutputBean;
import com.ixderix.rf.web.rest.beans.rf.DynamicFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.RichViewColumnOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SupportCustomValuesOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SupportTimeSeriesOutputBean;
import com.ixderix.rf.web.rest.beans.rf.TimeSeriesOutputBean;
import com.ixderix.rf.web.rest.config.ConfigHelper;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Registered as a Jira component only when the jira profile is active, so these overrides apply
 * only in that profile.
 */
@Profile("jira")
@JiraComponent
public class DebugRichFilterHelper extends RichFilterHelper {
    /**
     * This is the same manager instance passed to the superclass constructor; it is kept here for
     * the custom-field lookups in each override.
     */
    private final CustomFieldManager customFieldManager;

    public DebugRichFilterHelper (
            @JiraImport AvatarService avatarService,
            QrfSearchRequestManager searchRequestManager,
            ConfigHelper configHelper,
            JqlHelper jqlHelper,
            FieldsHelper fieldsHelper,
            BaseValsHelper baseValsHelper,
            PermissionsHelper permissionsHelper,
            ShareTypeFactory shareTypeFactory,
            UserManager userManager,
            ProjectManager projectManager,
            GroupManager groupManager,
            @JiraImport ProjectRoleManager roleManager,
            CustomFieldManager customFieldManager
    ) {
        super(avatarService, searchRequestManager, configHelper, jqlHelper, fieldsHelper, baseValsHelper
                , permissionsHelper, shareTypeFactory, userManager, projectManager, groupManager, roleManager, customFieldManager
        );
        this.customFieldManager = customFieldManager;
    }

    /**
     * The filter's key string is used directly as the custom field id, and the looked-up field is
     * combined with the base bean.
     */
    @Override public DynamicFilterOutputBean makeDynamicFilterBean(DynamicFilterDef filter, RequestCtx ctx) {
        DynamicFilterOutputBean baseVal = super.makeDynamicFilterBean(filter, ctx);
        return DynamicFilterOutputBean.of(baseVal, customFieldManager.getCustomFieldObject(filter.getFilterKeyStr()), ctx);
    }

    /**
     * Only FIELD columns get a custom-field lookup; every other column type returns the superclass
     * bean unchanged.
     */
    @Override public RichViewColumnOutputBean makeRichViewColumnBean(RichViewColumnDef column, RichFilterDef richFilter, RequestCtx ctx) {
        RichViewColumnOutputBean baseVal = super.makeRichViewColumnBean(column, richFilter, ctx);
        RichViewColumnDef.Type type = column.getColumnType();
        if (type != RichViewColumnDef.Type.FIELD) {
            return baseVal;
        }
        // The cast relies on a FIELD type always being a FieldColumnDef; any other subclass
        // reporting FIELD would fail here with a ClassCastException.
        RichViewColumnDef.FieldColumnDef fieldColumn = (RichViewColumnDef.FieldColumnDef) column;
        String fieldId = fieldColumn.getFieldId();
        return RichViewColumnOutputBean.of(baseVal, customFieldManager.getCustomFieldObject(fieldId), ctx);
    }

    /**
     * Resolves two fields, one for the series axis and one for the values, from the inputs of the
     * superclass bean rather than from the definition.
     */
    @Override
    public TimeSeriesOutputBean makeTimeSeriesBean(TimeSeriesDef timeSeries, RichFilterDef richFilter
            , @Nullable TimedValidation<SeriesFilterClause> clauseValidation, RequestCtx ctx) {
        TimeSeriesOutputBean baseVal = super.makeTimeSeriesBean(timeSeries, richFilter, clauseValidation, ctx);
        @Nullable String seriesFieldName  = baseVal.seriesBean.input;
        // A values input that FormulaKey recognises is reduced to its field name, and any other
        // input is used as given. For example, a plain field key passes through unchanged, while a
        // null input stays null and is not mapped.
        @Nullable String valuesFieldName = Optional.ofNullable(baseVal.valueBean.input)
                .map(key -> FormulaKey.getFieldName(key).orElse(key))
                .orElse(null);
        // Either name may be null, and both lookup results are nullable as annotated, so
        // SupportTimeSeriesOutputBean must accept a missing series or value field.
        @Nullable CustomField seriesField = customFieldManager.getCustomFieldObject(seriesFieldName);
        @Nullable CustomField valueField = customFieldManager.getCustomFieldObject(valuesFieldName);

        return new SupportTimeSeriesOutputBean(baseVal, seriesField, valueField, ctx);
    }

    @Override public CustomValueOutputBean makeCustomValueBean(CustomValueDef customValue
            , @Nullable TimedValidation<ValueFilterClause> clauseValidation, RequestCtx ctx) {
        CustomValueOutputBean baseVal = super.makeCustomValueBean(customValue, clauseValidation, ctx);
        // Only keys that parse as Jira field values are reduced to their key string. Unparseable
        // input, non-field keys and field values without a Jira field key all fall back to the raw
        // input.
        @Nullable String baseValueFieldName = BaseValKey.parse(baseVal.baseValueBean.input)
                .filter(BaseValKey::isJiraFieldVal)
                .map(key -> key.getJiraFieldKey().orElse(null))
                .map(key -> key.keyString)
                .orElse(baseVal.baseValueBean.input);
        // The name resolved above is either a Jira field key string or the raw input, so the
        // lookup can miss and leave customField null.
        @Nullable CustomField customField = customFieldManager.getCustomFieldObject(baseValueFieldName);
        // The wrapping bean receives the possibly null field together with the superclass bean and
        // the request context.
        return new SupportCustomValuesOutputBean(baseVal, customField, ctx);
    }

}
