/*
 * Turns stored rich filter definitions and Jira saved filters into REST output beans, validating
 * each property so the client receives the value together with any error. makeRichFilterBean is
 * the entry point: it walks the definition's static, dynamic and smart filters, views, queues,
 * custom values, ratios and time series, and calls one builder for each part; the view and queue
 * builders then descend to columns and queue views. Each builder creates its own ConfigValidator
 * from the request context, runs a validate call, and, when that call returns null, reads the
 * error the same validator recorded under the matching field name. Several builders accept an
 * already-timed validation that replaces the check of the stored JQL. When the request carries the
 * support flag, some results are wrapped with the matching custom field object.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.type.ShareType;
import com.atlassian.jira.sharing.type.ShareTypeFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.Supplier;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.config.filters.queue.RichQueueViewDef;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.config.filters.view.RichViewDef;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFilterSearchResult;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.query.ValueFilterClause;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.StatValSeriesValue;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.TimedValidation;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.CustomValueLabelBean;
import com.ixderix.rf.web.rest.beans.ErrorBean;
import com.ixderix.rf.web.rest.beans.RichViewNameBean;
import com.ixderix.rf.web.rest.beans.SmartFilterNameBean;
import com.ixderix.rf.web.rest.beans.SpecialColumnNameBean;
import com.ixderix.rf.web.rest.beans.TimeTypeBean;
import com.ixderix.rf.web.rest.beans.info.BaseValueInfoBean;
import com.ixderix.rf.web.rest.beans.info.DisplayFormatBean;
import com.ixderix.rf.web.rest.beans.info.NavigableFieldBean;
import com.ixderix.rf.web.rest.beans.info.RatioBaseInfoBean;
import com.ixderix.rf.web.rest.beans.info.TotalTypeInfoBean;
import com.ixderix.rf.web.rest.beans.rf.CustomRatioOutputBean;
import com.ixderix.rf.web.rest.beans.rf.CustomValueOutputBean;
import com.ixderix.rf.web.rest.beans.rf.DynamicFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.JiraFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.RichFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.RichQueueOutputBean;
import com.ixderix.rf.web.rest.beans.rf.RichQueueViewOutputBean;
import com.ixderix.rf.web.rest.beans.rf.RichViewColumnOutputBean;
import com.ixderix.rf.web.rest.beans.rf.RichViewOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SharePermissionOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SmartFilterClauseOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SmartFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.StaticFilterOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SupportCustomValuesOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SupportTimeSeriesOutputBean;
import com.ixderix.rf.web.rest.beans.rf.TimeSeriesOutputBean;
import com.ixderix.rf.web.rest.beans.rf.TimeSeriesValueBean;
import com.ixderix.rf.web.rest.beans.rf.UserOutputBean;
import com.ixderix.rf.web.rest.beans.rf.ValidatedPropertyBean;
import com.ixderix.rf.web.rest.config.ConfigHelper;
import com.ixderix.rf.web.rest.config.ConfigValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

import static com.ixderix.rf.util.Utils.defaultIfEmpty;
import static com.ixderix.rf.util.Utils.defaultIfNull;
import static com.ixderix.rf.util.Utils.ifEmptyGet;
import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.i18n.Msg.text;

@JiraComponent
@Profile("jira")
public class RichFilterHelper {
    /**
     * Written to only by getSharePermissions, for share types it does not recognise.
     */
    private static final Logger log = Utils.getLogger(RichFilterHelper.class);

    /**
     * Collaborators set once by the constructor; the class keeps no other mutable state, so each
     * build depends only on its arguments and these services.
     */
    private final AvatarService avatarService;
    private final QrfSearchRequestManager searchRequestManager;
    private final ConfigHelper configHelper;
    private final JqlHelper jqlHelper;
    private final FieldsHelper fieldsHelper;
    private final BaseValsHelper baseValsHelper;
    private final PermissionsHelper permissionsHelper;
    private final ShareTypeFactory shareTypeFactory;
    private final UserManager userManager;
    private final ProjectManager projectManager;
    private final GroupManager groupManager;
    private final ProjectRoleManager roleManager;
    private final CustomFieldManager customFieldManager;

    public RichFilterHelper(@JiraImport AvatarService avatarService, QrfSearchRequestManager searchRequestManager, ConfigHelper configHelper, JqlHelper jqlHelper, FieldsHelper fieldsHelper, BaseValsHelper baseValsHelper, PermissionsHelper permissionsHelper, @JiraImport ShareTypeFactory shareTypeFactory, @JiraImport UserManager userManager, @JiraImport ProjectManager projectManager, @JiraImport GroupManager groupManager, @JiraImport ProjectRoleManager roleManager, @JiraImport CustomFieldManager customFieldManager) {
        this.avatarService = avatarService;
        this.searchRequestManager = searchRequestManager;
        this.configHelper = configHelper;
        this.jqlHelper = jqlHelper;
        this.fieldsHelper = fieldsHelper;
        this.baseValsHelper = baseValsHelper;
        this.permissionsHelper = permissionsHelper;
        this.shareTypeFactory = shareTypeFactory;
        this.userManager = userManager;
        this.projectManager = projectManager;
        this.groupManager = groupManager;
        this.roleManager = roleManager;
        this.customFieldManager = customFieldManager;
    }

    /**
     * Exposes the private Jira filter builder as a function, so search code can map each
     * SearchRequest in a result list to its output bean without calling makeRichFilterBean.
     */
    public final BiFunction<SearchRequest, RequestCtx, RichFilterSearchResult.JiraFilterSearchResultOutputBean>
        toJiraFilterSearchResultFunction =
        (f, ctx) -> new RichFilterSearchResult.JiraFilterSearchResultOutputBean(makeJiraFilterBean(f, ctx));

    /**
     * Builds the full bean for one rich filter. A Jira filter passed in is rendered as a full bean
     * and the bare id is left null; without one, only the stored id is sent, and only if that
     * filter still exists. Every sub-list keeps the definition's order.
     */
    public RichFilterOutputBean makeRichFilterBean(RichFilterDef richFilter, @Nullable SearchRequest jiraFilter, RequestCtx ctx) {
        JiraFilterOutputBean jiraFilterBean;
        Long jiraFilterId;
        // The two fields never both carry data: either the full Jira filter bean or, at most, its
        // id.
        if (null != jiraFilter) {
            jiraFilterBean = makeJiraFilterBean(jiraFilter, ctx);
            jiraFilterId = null;
        } else {
            jiraFilterBean = null;
            // The id is sent only when the search request manager still finds the filter, so a
            // removed filter yields neither a bean nor an id.
            if (null != searchRequestManager.getSearchRequestById(richFilter.getJiraFilterId())) {
                jiraFilterId = richFilter.getJiraFilterId();
            } else {
                jiraFilterId = null;
            }
        }
        // The edit right is checked against the rich filter's own admins, not against the Jira
        // filter's permissions.
        boolean canEditRichFilter = permissionsHelper.isAdmin(ctx.user, richFilter);

        // Admin keys that no longer resolve to a user are dropped, so this array can be shorter
        // than the stored admin list.
        UserOutputBean[] administrators = richFilter.getAdmins().stream()
            .map(admin -> userManager.getUserByKey(admin.getUserKey()))
            .filter(Objects::nonNull)
            .map(admin -> UserOutputBean.withAvatar(admin, avatarService, ctx.user))
            .toArray(UserOutputBean[]::new);

        // Static filters go through the overload without a timed validation, so their JQL is
        // validated from the stored text.
        StaticFilterOutputBean[] staticFilters = richFilter.getStaticFilters().stream()
            .map(filter -> makeStaticFilterBean(filter, ctx))
            .toArray(StaticFilterOutputBean[]::new);
        DynamicFilterOutputBean[] dynamicFilters = richFilter.getDynamicFilters().stream()
                .map(filter -> makeDynamicFilterBean(filter, ctx))
                .toArray(DynamicFilterOutputBean[]::new);
        SmartFilterOutputBean[] smartFilters = richFilter.getSmartFilters().stream()
            .map(filter -> makeSmartFilterBean(filter, ctx))
            .toArray(SmartFilterOutputBean[]::new);
        // Views, queues and time series get the whole definition, because columns, queue views and
        // series values resolve ids against its smart filters, custom values and views.
        RichViewOutputBean[] richViews = richFilter.getRichViews().stream()
            .map(view -> makeRichViewBean(view, richFilter, ctx))
            .toArray(RichViewOutputBean[]::new);
        RichQueueOutputBean[] richQueues = richFilter.getRichQueues().stream()
                .map(queue -> makeRichQueueBean(queue, richFilter, ctx))
                .toArray(RichQueueOutputBean[]::new);
        CustomValueOutputBean[] customValues = richFilter.getCustomValues().stream()
            .map(value -> makeCustomValueBean(value, ctx))
            .toArray(CustomValueOutputBean[]::new);
        CustomRatioOutputBean[] customRatios = richFilter.getCustomRatios().stream()
            .map(value -> makeCustomRatioBean(value, ctx))
            .toArray(CustomRatioOutputBean[]::new);
        // This uses the overload without a timed validation, so the series JQL is checked from the
        // stored text.
        TimeSeriesOutputBean[] timeSeries = richFilter.getTimeSeries().stream()
                .map(ts -> makeTimeSeriesBean(ts, richFilter, ctx))
                .toArray(TimeSeriesOutputBean[]::new);

        // The bean is assembled from the arrays built above; jiraFilterBean and jiraFilterId
        // follow the either-or rule set at the start.
        return new RichFilterOutputBean(richFilter, jiraFilterBean, jiraFilterId, canEditRichFilter, administrators, staticFilters, dynamicFilters, smartFilters, richViews, richQueues, customValues, customRatios, timeSeries);
    }

    /**
     * Passes no timed validation, so the stored JQL is syntax-checked and sanitized for the
     * request user.
     */
    public StaticFilterOutputBean makeStaticFilterBean(StaticFilterDef filter, RequestCtx ctx) {
        return makeStaticFilterBean(filter, null, ctx);
    }

    /**
     * Validates the stored handler key and attaches whatever error the validator recorded under
     * "handler"; that error is null when the key is valid.
     */
    public DynamicFilterOutputBean makeDynamicFilterBean(DynamicFilterDef filter, RequestCtx ctx) {
        ConfigValidator validator = configHelper.makeValidator(ctx);
        ErrorBean errors = validator.errors;

        // The validate call must come before the getFieldError read below, because the error only
        // exists once the validator has run.
        DynamicFilterHandler validatedHandler = validator.validateDynamicFilterHandler("handler", filter.getFilterKeyStr());

        final DynamicFilterOutputBean bean = DynamicFilterOutputBean.of(filter,
                validatedHandler,
                errors.getFieldError("handler"),
                ctx);

        // Ordinary requests stop here; only support requests pay for the custom field lookup.
        if(!ctx.hasFlag(RequestCtx.RequestFlag.SUPPORT_REQUEST))
            return bean;

        // For support requests, the bean is rebuilt with the custom field found under the same key
        // as the handler.
        return DynamicFilterOutputBean.of(bean, customFieldManager.getCustomFieldObject(filter.getFilterKeyStr()), ctx);
    }

    /**
     * Label and color go through the same helper with opposite flags: a label that fails
     * validation comes back as optional with its raw input, while a failing color comes back as
     * invalid with the validator's error.
     */
    public StaticFilterOutputBean makeStaticFilterBean(StaticFilterDef filter, @Nullable TimedValidation<QuickFilterClause> clauseValidation, RequestCtx ctx) {
        ConfigValidator validator = configHelper.makeValidator(ctx);

        // Validation: label color jql
        @NonNull ValidatedPropertyBean<String> labelBean = validateLabel(validator, filter.getLabel(), true);
        @NonNull ValidatedPropertyBean<String> colorBean = validateColor(validator, filter.getColor(), false);
        // The JQL getter is passed as a supplier, so the stored text is read only when no timed
        // validation was given.
        @NonNull ValidatedPropertyBean<String> jqlBean = validateClause(validator, clauseValidation, filter::getJql, ctx);

        return StaticFilterOutputBean.of(filter, labelBean, colorBean, jqlBean);
    }

    /**
     * Validates the smart filter's name, then each clause against this filter's tag types; clauses
     * get no timed validation here.
     */
    public SmartFilterOutputBean makeSmartFilterBean(SmartFilterDef filter, RequestCtx ctx) {
        ConfigValidator validator = configHelper.makeValidator(ctx);

        // Validation: name
        ValidatedPropertyBean<String> nameBean = validateName(validator, filter.getName());
        SmartFilterClauseOutputBean[] clauseBeans = filter.getSmartFilterClauses().stream()
            .map(clause -> makeSmartFilterClauseBean(filter, clause, null, ctx))
            .toArray(SmartFilterClauseOutputBean[]::new);
        return SmartFilterOutputBean.of(filter, nameBean, clauseBeans);
    }

    /**
     * Validates the view name, then builds each column against the rich filter that owns the view.
     */
    public RichViewOutputBean makeRichViewBean(RichViewDef view, RichFilterDef richFilter, RequestCtx ctx) {
        ConfigValidator validator = configHelper.makeValidator(ctx);

        // Validation: name
        ValidatedPropertyBean<String> nameBean = validateName(validator, view.getName());
        // Each column bean makes its own validator, so column errors never mix with the name error
        // recorded here.
        RichViewColumnOutputBean[] columnBeans = view.getRichViewColumns().stream()
            .map(column -> makeRichViewColumnBean(column, richFilter, ctx))
            .toArray(RichViewColumnOutputBean[]::new);
        return RichViewOutputBean.of(view, nameBean, columnBeans);
    }

    /**
     * Passes no timed validation, so the stored queue JQL is parsed as a query.
     */
    public RichQueueOutputBean makeRichQueueBean(RichQueueDef queue, RichFilterDef richFilter, RequestCtx ctx) {
        return makeRichQueueBean(queue, richFilter, null, ctx);
    }

    /**
     * Builds a queue bean with its name, color, JQL and the views it refers to; the JQL comes from
     * the timed validation when one is given, otherwise from the stored text.
     */
    public RichQueueOutputBean makeRichQueueBean(RichQueueDef queue, RichFilterDef richFilter, @Nullable TimedValidation<WorkingQuery> clauseValidation, RequestCtx ctx) {
        ConfigValidator validator = configHelper.makeValidator(ctx);
        ErrorBean errors = validator.errors;

        // Validation: name and JQL
        ValidatedPropertyBean<String> nameBean = validateName(validator, queue.getName());

        // A blank or missing color falls back to the global default instead of being validated, so
        // a queue always has a color; a non-blank value goes through ValidColor.of.
        ValidColor validColor = StringUtils.isNotBlank(queue.getColor()) ? ValidColor.of(queue.getColor()) : ValidColor.DEFAULT_GLOBAL_COLOR;

        // A timed validation short-circuits the syntax check; its input becomes the bean's text,
        // with null shown as an empty string.
        @NonNull ValidatedPropertyBean<String> jqlBean = ifEmptyGet(
                Optional.ofNullable(clauseValidation)
                        .map(tv -> ValidatedPropertyBean.timed(tv, v -> defaultIfNull(tv.input, ""))),
                () -> {
                    final String input = queue.getJql();
                    // Queue JQL is validated as a whole query, not as a clause, so it goes through
                    // the separate queue helper.
                    return getValidatedQueueJqlPropertyBean(input, validator, errors);
                });

        // Each queue view is resolved against the rich filter's views by id.
        List<RichQueueViewOutputBean> richQueueViewOutputBeans = queue.getRichQueueViews().stream()
                .map(q -> makeRichQueueViewBean(q, richFilter, ctx))
                .collect(Collectors.toList());

        return new RichQueueOutputBean(queue, nameBean, validColor, jqlBean, richQueueViewOutputBeans);
    }

    public RichQueueViewOutputBean makeRichQueueViewBean (RichQueueViewDef view, RichFilterDef richFilter, RequestCtx ctx) {
        // A queue view stores only a view id; the name is looked up in the owning rich filter.
        final Integer viewId = view.getRichViewId();

        // The ids are boxed Integers, hence equals rather than ==. An id with no matching view
        // gives an invalid bean whose message is the localized "no such rich view" text for that
        // id.
        ValidatedPropertyBean<RichViewNameBean> viewBean = richFilter
                .getRichViews()
                .stream()
                .filter(v -> v.getId().equals(viewId))
                .findAny()
                .map(RichViewNameBean::new)
                .map(bean -> ValidatedPropertyBean.valid(viewId.toString(), bean))
                .orElseGet(() -> ValidatedPropertyBean.invalid(
                        viewId.toString(),
                        text("com.ixderix.qrf.exception.nse.rich-view.for-id", viewId).get(ctx)));

        return new RichQueueViewOutputBean(view, viewBean);
    }

    public RichViewColumnOutputBean makeRichViewColumnBean(RichViewColumnDef column, RichFilterDef richFilter, RequestCtx ctx) {
        // One validator serves the whole column, so errors read below come from the check made in
        // the same branch.
        final ConfigValidator validator = configHelper.makeValidator(ctx);
        final ErrorBean errors = validator.errors;
        // Each branch assigns typeBean and exactly one of the detail beans, and sets the rest to
        // null, so the output bean tells the column kind by which detail is present.
        ValidatedPropertyBean<RichViewColumnDef.Type> typeBean;
        @Nullable ValidatedPropertyBean<NavigableFieldBean> fieldBean;
        @Nullable String columnHeading;
        @Nullable ValidatedPropertyBean<SmartFilterNameBean> smartFilterBean;
        @Nullable ValidatedPropertyBean<CustomValueLabelBean> customValueBean;
        @Nullable ValidatedPropertyBean<SpecialColumnNameBean> specialColumnBean;
        // The casts in each branch rely on the column type matching the definition's subclass.
        RichViewColumnDef.Type type = column.getColumnType();
        if (type == RichViewColumnDef.Type.FIELD) {
            final RichViewColumnDef.FieldColumnDef fieldColumn = (RichViewColumnDef.FieldColumnDef) column;
            final String fieldId = fieldColumn.getFieldId();
            typeBean = ValidatedPropertyBean.valid(type.getKey(), type);
            // validateNavigableField returns null for an unknown or non-navigable field id and
            // records the reason under "fieldId", which the invalid branch below reads.
            final Optional<NavigableField> navigableField = Optional.ofNullable(validator.validateNavigableField("fieldId", fieldId));
            // A known field is wrapped with its base value, or null when baseValsHelper has none
            // for that field.
            fieldBean = ifEmptyGet(
                navigableField
                    .map(field -> NavigableFieldBean.of(field, baseValsHelper.optBaseValue(field).orElse(null), fieldsHelper, ctx))
                    .map(field -> ValidatedPropertyBean.valid(fieldId, field)),
                () -> ValidatedPropertyBean.invalid(fieldId, nn(errors.getFieldError("fieldId"))));
            // A localized heading is kept only when it differs from the field bean's JSON "name".
            // For an invalid field the Optional is already empty, so the nn on fieldBean.value is
            // never reached.
            columnHeading = navigableField.flatMap(Msg::columnHeading)
                .map(msg -> msg.get(ctx))
                .filter(heading -> !heading.equals(nn(fieldBean.value).toJson().get("name")))
                .orElse(null);
            smartFilterBean = null;
            customValueBean = null;
            specialColumnBean = null;
        } else if (type == RichViewColumnDef.Type.SMART_FILTER) {
            // A smart filter column refers to its filter by id within the same rich filter.
            final RichViewColumnDef.SmartColumnDef smartColumn = (RichViewColumnDef.SmartColumnDef) column;
            final Integer smartFilterId = smartColumn.getSmartFilterId();
            typeBean = ValidatedPropertyBean.valid(type.getKey(), type);
            // The same lookup pattern as for queue views: a match gives a valid name bean, and a
            // miss gives an invalid bean with the localized "no such smart filter" message.
            smartFilterBean = richFilter.getSmartFilters().stream()
                .filter(filter -> filter.getId().equals(smartFilterId))
                .findAny()
                .map(SmartFilterNameBean::new)
                .map(bean -> ValidatedPropertyBean.valid(smartFilterId.toString(), bean))
                .orElseGet(() -> ValidatedPropertyBean.invalid(
                    smartFilterId.toString(),
                    text("com.ixderix.qrf.exception.nse.smart.for-id", smartFilterId).get(ctx)));
            fieldBean = null;
            columnHeading = null;
            customValueBean = null;
            specialColumnBean = null;
        } else if (type == RichViewColumnDef.Type.CUSTOM_VALUE) {
            // A custom value column refers to its value by id within the same rich filter.
            final RichViewColumnDef.CustomColumnDef customColumn = (RichViewColumnDef.CustomColumnDef) column;
            final Integer customValueId = customColumn.getCustomValueId();
            typeBean = ValidatedPropertyBean.valid(type.getKey(), type);
            // A missing id gives an invalid bean with the localized "no such custom value" text
            // for that id.
            customValueBean = richFilter.getCustomValues().stream()
                .filter(value -> value.getId().equals(customValueId))
                .findAny()
                .map(CustomValueLabelBean::new)
                .map(bean -> ValidatedPropertyBean.valid(customValueId.toString(), bean))
                .orElseGet(() -> ValidatedPropertyBean.invalid(
                    customValueId.toString(),
                    text("com.ixderix.qrf.exception.nse.custom-value.for-id", customValueId).get(ctx)));
            fieldBean = null;
            columnHeading = null;
            smartFilterBean = null;
            specialColumnBean = null;
        } else if (type == RichViewColumnDef.Type.SPECIAL_COLUMN) {
            // The column type itself is valid here even when the special column id fails
            // validation below.
            typeBean = ValidatedPropertyBean.valid(type.getKey(), type);

            final RichViewColumnDef.SpecialColumnDef specialColumn = (RichViewColumnDef.SpecialColumnDef) column;
            String specColId = specialColumn.getSpecialColumnTypeId();
            fieldBean = null;
            columnHeading = null;
            smartFilterBean = null;
            customValueBean = null;

            // validateSpecialColumn takes no field name, yet its error is read under
            // "specialColumnTypeId", so that is the key it records under.
            @Nullable SpecialColumnType specialColumnType = validator.validateSpecialColumn(specColId);
            specialColumnBean = ifEmptyGet(
                    Optional.ofNullable(specialColumnType)
                        .map(colType -> new SpecialColumnNameBean(colType, ctx))
                        .map(bean -> ValidatedPropertyBean.valid(specColId, bean)),
                    () -> ValidatedPropertyBean.invalid(
                            specColId,
                            nn(errors.getFieldError("specialColumnTypeId"))));
        } else {
            // Any other type is reported as an unsupported column type, and all detail beans stay
            // null.
            typeBean = ValidatedPropertyBean.invalid(
                type.getKey(),
                text("com.ixderix.qrf.error.unsupported.column-type", type.getKey()).get(ctx));
            fieldBean = null;
            columnHeading = null;
            smartFilterBean = null;
            customValueBean = null;
            specialColumnBean = null;
        }

        // The stored column options are passed through without validation.
        final RichViewColumnOutputBean bean = RichViewColumnOutputBean.of(
            column,
            typeBean,
            fieldBean,
            smartFilterBean,
            customValueBean,
            specialColumnBean,
            columnHeading,
            column.getOptions());

        // Only support requests get the custom field enrichment.
        if(!ctx.hasFlag(RequestCtx.RequestFlag.SUPPORT_REQUEST))
            return bean;

        // Only field columns carry a field id to look up; the other kinds return the plain bean.
        if(type != RichViewColumnDef.Type.FIELD)
            return bean;

        // The cast is again backed by the type check just above.
        final RichViewColumnDef.FieldColumnDef fieldColumn = (RichViewColumnDef.FieldColumnDef) column;
        String fieldId = fieldColumn.getFieldId();

        // The bean is rebuilt with the custom field object for the column's field id.
        return RichViewColumnOutputBean.of(bean, customFieldManager.getCustomFieldObject(fieldId), ctx);
    }

    /**
     * The optional flags depend on the filter's tag types. For a filter that shows colors but no
     * labels, hasLabels is false, so the label flag is true, and hasColors is true, so the color
     * flag is false. A bad color is then an error while a bad label is only marked optional.
     */
    public SmartFilterClauseOutputBean makeSmartFilterClauseBean(SmartFilterDef filter, SmartFilterClauseDef clause, @Nullable TimedValidation<QuickFilterClause> clauseValidation, RequestCtx ctx) {
        ConfigValidator validator = configHelper.makeValidator(ctx);

        // Validation: label, color, and JQL
        ValidatedPropertyBean<String> labelBean = validateLabel(validator, clause.getLabel(), !filter.getTagTypes().hasLabels());
        ValidatedPropertyBean<String> colorBean = validateColor(validator, clause.getCssColor(), !filter.getTagTypes().hasColors());
        // Uses a supplier for the clause's stored JQL, so it is read only when no timed validation
        // is given.
        ValidatedPropertyBean<String> jqlBean = validateClause(validator, clauseValidation, clause::getJql, ctx);
        return SmartFilterClauseOutputBean.of(clause, colorBean, labelBean, jqlBean);
    }

    /**
     * A valid result carries the validator's own string as both input and value; otherwise the raw
     * input is kept and the "name" error attached. nn expects the validator to have recorded that
     * error whenever it returns null.
     */
    protected static ValidatedPropertyBean<String> validateName(ConfigValidator validator, String input) {
        return ifEmptyGet(
            Optional.ofNullable(validator.validateName("name", input)).map(v -> ValidatedPropertyBean.valid(v.string, v.string)),
            () -> ValidatedPropertyBean.invalid(input, nn(validator.errors.getFieldError("name"))));
    }

    private static ValidatedPropertyBean<String> validateLabel(ConfigValidator validator, @Nullable String input, boolean optional) {
        // With optional true, a failing label is returned as optional with its raw input as the
        // value, and no error message is attached.
        return ifEmptyGet(
            Optional.ofNullable(validator.validateLabel("label", input)).map(v -> ValidatedPropertyBean.valid(v.string, v.string)),
            () -> optional ? ValidatedPropertyBean.optional(input, input) : ValidatedPropertyBean.invalid(input, nn(validator.errors.getFieldError("label"))));
    }

    private ValidatedPropertyBean<String> validateClause(ConfigValidator validator, @Nullable TimedValidation<QuickFilterClause> clauseValidation, Supplier<String> getInput, RequestCtx ctx) {
        // A timed validation wins outright: its result is wrapped as it is, and the stored JQL is
        // not read or checked again.
        return ifEmptyGet(
            Optional.ofNullable(clauseValidation).map(tv -> ValidatedPropertyBean.timed(tv, v -> defaultIfNull(tv.input, ""))),
            () -> {
                // The input is read from the supplier only here, after the timed path is ruled
                // out.
                String input = getInput.get();
                return ifEmptyGet(
                    Optional.ofNullable(validator.validateFilterClauseSyntax("jql", input))
                        .map(vc -> {
                            // When the validated clause has a parsed form, the bean shows the JQL
                            // that jqlHelper sanitizes for the request user; otherwise the raw
                            // input is shown.
                            String sanitized = defaultIfEmpty(Optional.ofNullable(vc.getInput()).map(clause -> jqlHelper.getSanitizedClauseJql(clause, ctx.user)), input);
                            return ValidatedPropertyBean.valid(sanitized, sanitized);
                        }),
                    () -> ValidatedPropertyBean.invalid(input, nn(validator.errors.getFieldError("jql"))));
            });
    }

    private static ValidatedPropertyBean<String> validateColor(ConfigValidator validator, @Nullable String input, boolean optional) {
        // A valid color uses the validator's colorString, so the bean holds the form it produced
        // rather than the stored text; the optional flag works as in validateLabel.
        return ifEmptyGet(
            Optional.ofNullable(validator.validateColor("color", input)).map(c -> ValidatedPropertyBean.valid(c.colorString, c.colorString)),
            () -> optional ? ValidatedPropertyBean.optional(input, input) : ValidatedPropertyBean.invalid(input, nn(validator.errors.getFieldError("color"))));
    }

    /**
     * Passes no timed validation, so the stored filter JQL is syntax-checked here.
     */
    public CustomValueOutputBean makeCustomValueBean(CustomValueDef customValue, RequestCtx ctx) {
        return makeCustomValueBean(customValue, null, ctx);
    }

    /**
     * Builds the custom value bean from the custom color, the base value (with date bounds for a
     * custom issue duration), the total type and the filter JQL, each validated on its own.
     */
    public CustomValueOutputBean makeCustomValueBean(CustomValueDef customValue, @Nullable TimedValidation<ValueFilterClause> clauseValidation, RequestCtx ctx) {
        ConfigValidator validator = configHelper.makeValidator(ctx);
        ErrorBean errors = validator.errors;

        // Validation: custom color, base value, total type, and filter JQL
        @NonNull CustomValueColor customColor = CustomValueColor.parse(customValue.getCustomColorDef());

        // This raw key is what invalid beans report back, so the client sees exactly what was
        // stored.
        String savedValue = customValue.getBaseValueKey();
        BaseValue baseValue = validator.validateCustomValueBase("baseValue", savedValue);
        @NonNull ValidatedPropertyBean<BaseValueInfoBean> baseBean;
        @Nullable ValidatedPropertyBean<String> startDateField, endDateField;
        @Nullable Boolean nowIfStartMissing, nowIfEndMissing;
        // The duration branch needs both a validated base value and a stored key. Its bean shows
        // the generic custom issue age info under the fixed duration key, and the two date bounds
        // are reported separately.
        if(baseValue != null && savedValue != null && baseValue.getKey().isCustomIssueDuration()) {
            baseBean = ValidatedPropertyBean.valid(BaseValKey.CUSTOM_ISSUE_DURATION.keyString, BaseValueInfoBean.of(BaseValue.customIssueAgeInfo(), ctx));
            // The dot is escaped because String.split takes a regex, in which an unescaped dot
            // matches every character.
            final Function<String, String[]> split = field -> field.split("\\.");

            BaseValKey baseValKey = baseValue.getKey();
            // Either bound may be absent from the key; each side is handled on its own.
            Optional<String> optStartDateField = baseValKey.getStartDateBound();
            Optional<String> optEndDateField = baseValKey.getEndDateBound();

            // Only the part before the first dot names the field. A bound "fieldA.x" gives field
            // "fieldA"; an absent bound gives an invalid bean whose input and message are both the
            // key string.
            startDateField = optStartDateField.map(f -> split.apply(f)[0])
                    .map(f -> ValidatedPropertyBean.valid(f, f))
                    .orElseGet(() -> ValidatedPropertyBean.invalid(baseValKey.keyString, baseValKey.keyString));
            // The flag is true only when the bound has more than one segment: "fieldA.x" splits
            // into two parts and gives true, while "fieldA" gives false, and an absent bound also
            // gives false.
            nowIfStartMissing = optStartDateField.map(split).map(s -> s.length > 1).orElse(false);

            endDateField = optEndDateField.map(f -> split.apply(f)[0])
                    .map(f -> ValidatedPropertyBean.valid(f, f))
                    .orElseGet(() -> ValidatedPropertyBean.invalid(baseValKey.keyString, baseValKey.keyString));
                        // Same rule for the end bound as for the start bound.
                        nowIfEndMissing = optEndDateField.map(split).map(s -> s.length > 1).orElse(false);
        } else {
                // Any other found base value is marked optional rather than valid; when validation
                // fails, the stored key is shown with the "baseValue" error.
                baseBean = ifEmptyGet(
                        Optional.ofNullable(baseValue)
                                .map(value -> BaseValueInfoBean.of(value, ctx))
                                .map(validated -> ValidatedPropertyBean.optional(savedValue, validated)),
                        () -> ValidatedPropertyBean.invalid(savedValue, nn(errors.getFieldError("baseValue"))));
            // Outside the duration branch the date fields and flags are null, so the bean carries
            // no bound information.
            startDateField = null;
                        endDateField = null;
            nowIfStartMissing = null;
            nowIfEndMissing = null;
        }



        String totalTypeKey = customValue.getTotalTypeKey();
        // The total type is checked against the validated base value, which is null when the base
        // value failed.
        @NonNull ValidatedPropertyBean<TotalTypeInfoBean> totalBean = ifEmptyGet(
            Optional.ofNullable(validator.validateCustomValueTotal("totalType", totalTypeKey, baseValue))
                .map(total -> TotalTypeInfoBean.of(total, ctx))
                .map(validated -> ValidatedPropertyBean.optional(totalTypeKey, validated)),
            () -> ValidatedPropertyBean.invalid(totalTypeKey, nn(errors.getFieldError("totalType"))));

        // As elsewhere, a timed validation replaces the check of the stored JQL, with a null input
        // shown as an empty string.
        @NonNull ValidatedPropertyBean<String> jqlBean = ifEmptyGet(
            Optional.ofNullable(clauseValidation)
                .map(tv -> ValidatedPropertyBean.timed(tv, v -> defaultIfNull(tv.input, ""))),
            () -> {
                final String input = customValue.getFilterJql();
                return getValidatedJqlPropertyBean(input, validator, errors, ctx);
            });

        // The display key is passed through as stored.
        CustomValueOutputBean bean = new CustomValueOutputBean(customValue, customColor, baseBean, startDateField, nowIfStartMissing, endDateField, nowIfEndMissing, totalBean, customValue.getValueDisplayKey(), jqlBean);

        // Ordinary requests return here; the field lookup below is only for support requests.
        if(!ctx.hasFlag(RequestCtx.RequestFlag.SUPPORT_REQUEST))
            return bean;

        // Works from the bean's input, not the stored key. If the key parses as a Jira field
        // value, its Jira field key string is used; otherwise the input is used as it is.
        @Nullable String baseValueFieldName = BaseValKey.parse(bean.baseValueBean.input)
            .filter(BaseValKey::isJiraFieldVal)
            .flatMap(BaseValKey::getJiraFieldKey)
            .map(key -> key.keyString)
            .orElse(bean.baseValueBean.input);

        // The resulting name is looked up as a custom field for the support view.
        @Nullable CustomField customField = customFieldManager.getCustomFieldObject(baseValueFieldName);

        return new SupportCustomValuesOutputBean(bean, customField, ctx);
    }

    /**
     * Passes no timed validation for either side, so both stored JQL texts are syntax-checked.
     */
    public CustomRatioOutputBean makeCustomRatioBean(CustomRatioDef customRatio, RequestCtx ctx) {
        return makeCustomRatioBean(customRatio, null, null, ctx);
    }

    /**
     * Numerator and denominator are each validated from base value and JQL; either JQL check is
     * replaced when its timed validation is given.
     */
    public CustomRatioOutputBean makeCustomRatioBean(
        CustomRatioDef customRatio,
        @Nullable TimedValidation<ValueFilterClause> numeratorValidation,
        @Nullable TimedValidation<ValueFilterClause> denomValidation,
        RequestCtx ctx
    ) {
        // One validator collects the errors for every property of the ratio.
        ConfigValidator validator = configHelper.makeValidator(ctx);
        ErrorBean errors = validator.errors;

        // Validation: custom color, numerator and denominator base values, display format, and JQL
        @NonNull CustomValueColor customColor = CustomValueColor.parse(customRatio.getCustomColorDef());

        String savedValue = customRatio.getNumeratorBaseValueKey();
        // The numerator is validated first because the denominator check below takes its result.
        RatioBaseValue numeratorBaseValue = validator.validateCustomRatioNumBase("baseValue", savedValue);
        @NonNull ValidatedPropertyBean<RatioBaseInfoBean> numeratorBaseBean = ifEmptyGet(
            Optional.ofNullable(numeratorBaseValue)
                .map(value -> RatioBaseInfoBean.of(value, ctx))
                .map(validated -> ValidatedPropertyBean.optional(savedValue, validated)),
            () -> ValidatedPropertyBean.invalid(savedValue, nn(errors.getFieldError("baseValue"))));

        String denomKey = customRatio.getDenominatorBaseValueKey();
        // The denominator is checked against the numerator, which may be null; its errors are read
        // under "denomBaseValue".
        RatioBaseValue denomBaseValue = validator.validateCustomRatioDenomBase("denomBaseValue", "denomBaseValue", denomKey, numeratorBaseValue);
        // A valid denominator reports the validated key string as its input, not the raw stored
        // key; the raw key is used only in the invalid case.
        @NonNull ValidatedPropertyBean<RatioBaseInfoBean> denomBaseBean = ifEmptyGet(
            Optional.ofNullable(denomBaseValue)
                .map(value -> RatioBaseInfoBean.of(value, ctx))
                .map(validated -> ValidatedPropertyBean.optional(validated.getKey().keyString, validated)),
            () -> ValidatedPropertyBean.invalid(denomKey, nn(errors.getFieldError("denomBaseValue"))));

        String formatKey = customRatio.getDisplayFormatKey();
        // The display format key is validated and, when found, marked optional like the base
        // values.
        @NonNull ValidatedPropertyBean<DisplayFormatBean> formatBean = ifEmptyGet(
            Optional.ofNullable(validator.validateCustomRatioFormat("displayFormat", formatKey))
                .map(format -> DisplayFormatBean.of(format, ctx))
                .map(validated -> ValidatedPropertyBean.optional(formatKey, validated)),
            () -> ValidatedPropertyBean.invalid(formatKey, nn(errors.getFieldError("displayFormat"))));

        // The numerator JQL uses its own timed validation when one is given, otherwise the stored
        // text.
        @NonNull ValidatedPropertyBean<String> numeratorJqlBean = ifEmptyGet(
            Optional.ofNullable(numeratorValidation)
                .map(tv -> ValidatedPropertyBean.timed(tv, v -> defaultIfNull(tv.input, ""))),
            () -> {
                final String input = customRatio.getNumeratorJql();
                return getValidatedJqlPropertyBean(input, validator, errors, ctx);
            });

        // The denominator JQL follows the same pattern with its own timed validation.
        @NonNull ValidatedPropertyBean<String> denomJqlBean = ifEmptyGet(
            Optional.ofNullable(denomValidation)
                .map(tv -> ValidatedPropertyBean.timed(tv, v -> defaultIfNull(tv.input, ""))),
            () -> {
                final String input = customRatio.getDenominatorJql();
                return getValidatedJqlPropertyBean(input, validator, errors, ctx);
            });

        // The decimal format key is passed through as stored, without validation.
        return new CustomRatioOutputBean(
            customRatio,
            customColor,
            numeratorBaseBean,
            numeratorJqlBean,
            denomBaseBean,
            denomJqlBean,
            formatBean,
            customRatio.getDecimalFormatKey());
    }

    /**
     * Validates the series type, then the series value against the rich filter and that type, then
     * the JQL, and for support requests looks up the custom fields behind the series and the
     * value.
     */
    public TimeSeriesOutputBean makeTimeSeriesBean(TimeSeriesDef timeSeries, RichFilterDef richFilter, @Nullable TimedValidation<SeriesFilterClause> clauseValidation, RequestCtx ctx) {
        ConfigValidator validator = configHelper.makeValidator(ctx);
        ErrorBean errors = validator.errors;

        String seriesKey = timeSeries.getSeriesKey();
        // A failed series check returns null and records the reason under "series"; that null is
        // still passed on to the value check.
        DateMapper validatedSeries = validator.validateSeriesType("series", seriesKey);
        ValidatedPropertyBean<TimeTypeBean> seriesBean = ifEmptyGet(
            Optional.ofNullable(validatedSeries)
                .map(tt -> ValidatedPropertyBean.valid(seriesKey, TimeTypeBean.of(tt, ctx))),
            () -> ValidatedPropertyBean.invalid(seriesKey, nn(errors.getFieldError("series"))));

        String valueKey = timeSeries.getValueKey();
        // The value is validated against the rich filter, so it can refer to the filter's own
        // custom values.
        SeriesValue validatedValue = validator.validateSeriesValue("value", valueKey, richFilter, validatedSeries);
        ValidatedPropertyBean<TimeSeriesValueBean> valueBean = ifEmptyGet(
            Optional.ofNullable(validatedValue)
                .map(sv -> ValidatedPropertyBean.valid(valueKey, TimeSeriesValueBean.of(sv, ctx))),
            () -> ValidatedPropertyBean.invalid(valueKey, nn(errors.getFieldError("value"))));

        // Holds an id only when the value is a stat-value series whose stat is a custom value, and
        // then gives that custom value's id; every other case leaves it empty.
        Optional<Integer> customValueId = Optional.ofNullable(validatedValue)
                .filter(StatValSeriesValue.class::isInstance)
                .map(StatValSeriesValue.class::cast)
                .map(StatValSeriesValue::getStatVal)
                .filter(CustomStatVal.class::isInstance)
                .map(CustomStatVal.class::cast)
                .map(CustomStatVal::getCustomValue)
                .map(CustomValueDef::getId);

        // Same rule as the other JQL beans: a timed validation replaces the syntax check.
        ValidatedPropertyBean<String> jqlBean = ifEmptyGet(
                Optional.ofNullable(clauseValidation)
                        .map(tv -> ValidatedPropertyBean.timed(tv, v -> defaultIfNull(tv.input, ""))),
                () -> {
                    String input = timeSeries.getFilterJql();
                    return ifEmptyGet(
                            Optional.ofNullable(validator.validateSeriesClauseSyntax("jql", input))
                                    .map(SeriesFilterClause::getInput)
                                    .map(vc -> {
                                        // A parsed clause is sanitized for the request user;
                                        // without one, the clause's own jqlString is shown.
                                        String sanitized = defaultIfEmpty(Optional.ofNullable(vc.parsedClause).map(clause -> jqlHelper.getSanitizedClauseJql(clause, ctx.user)), vc.jqlString);
                                        // A valid series JQL is marked optional, as in
                                        // getValidatedJqlPropertyBean.
                                        return ValidatedPropertyBean.optional(sanitized, sanitized);
                                    }),
                            () -> ValidatedPropertyBean.invalid(input, nn(errors.getFieldError("jql"))));
                });

        final TimeSeriesOutputBean bean = new TimeSeriesOutputBean(timeSeries, seriesBean, valueBean, jqlBean, customValueId);
        // Non-support requests return the plain bean.
        if(!ctx.hasFlag(RequestCtx.RequestFlag.SUPPORT_REQUEST)) {
            return bean;
        }

        // The series key is used directly as a field name for the lookup.
        @Nullable String seriesFieldName = bean.seriesBean.input;
        // A value key that FormulaKey can read yields its field name; any other key is used as it
        // is, and a null input stays null.
        @Nullable String valuesFieldName = Optional.ofNullable(bean.valueBean.input)
            .map(key -> FormulaKey.getFieldName(key).orElse(key))
            .orElse(null);

        // Both lookups run for support requests even when the validated beans above are invalid.
        @Nullable CustomField seriesField = customFieldManager.getCustomFieldObject(seriesFieldName);
        @Nullable CustomField valueField = customFieldManager.getCustomFieldObject(valuesFieldName);

        return new SupportTimeSeriesOutputBean(bean, seriesField, valueField, ctx);
    }

    /**
     * Passes no timed validation, so the stored series JQL is checked.
     */
    public TimeSeriesOutputBean makeTimeSeriesBean(TimeSeriesDef timeSeries, RichFilterDef richFilter, RequestCtx ctx) { return makeTimeSeriesBean(timeSeries, richFilter, null, ctx); }

    /**
     * Builds the bean for one Jira saved filter with its sanitized JQL, the user's edit right and
     * the shares visible to the user.
     */
    private JiraFilterOutputBean makeJiraFilterBean(SearchRequest jiraFilter, RequestCtx ctx) {
        ConfigValidator validator = configHelper.makeValidator(ctx);
        ErrorBean errors = validator.errors;
        // Validation: JQL
        @NonNull String filterJql = jqlHelper.getSanitizedQueryString(JqlQuery.of(jiraFilter), ctx.user);
        // The sanitized query string is shown whether or not validation passes; only the error
        // "jql" differs.
        ValidatedPropertyBean<String> jql = ifEmptyGet(
            Optional.ofNullable(validator.validateJiraFilterQuery("jql", jiraFilter))
                .map(vc -> ValidatedPropertyBean.valid(filterJql, filterJql)),
            () -> ValidatedPropertyBean.invalid(filterJql, nn(errors.getFieldError("jql"))));

        // The edit right here is checked on the Jira filter itself, unlike the rich filter check
        // in makeRichFilterBean.
        boolean mayEditJiraFilter = permissionsHelper.mayEdit(ctx.user, jiraFilter);

        // Non-null permissions are copied into a new list, which is then sorted with Jira's share
        // comparator.
        List<SharePermission> sortedPermissions = new ArrayList<>();
        for (SharePermission permission : jiraFilter.getPermissions()) {
            if (null != permission)
                sortedPermissions.add(permission);
        }
        // Sorting happens before the mapping, so the output keeps the comparator's order except
        // for the UNKNOWN marker appended at the end.
        sortedPermissions.sort(nn(shareTypeFactory.getPermissionComparator()));
        List<SharePermissionOutputBean> shares = getSharePermissions(sortedPermissions, ctx);

        return JiraFilterOutputBean.of(jiraFilter, ctx.user, avatarService, jql, mayEditJiraFilter, shares);
    }

    /**
     * Maps each share to an output bean; every share that cannot be resolved or shown adds to a
     * single UNKNOWN entry at the end, however many there are.
     */
    public List<SharePermissionOutputBean> getSharePermissions(Iterable<SharePermission> sortedPermissions, RequestCtx ctx) {
        List<SharePermissionOutputBean> shares = new ArrayList<>();
        // Set by any skipped share, so at most one UNKNOWN is appended.
        boolean hasUnknownShares = false;
        for (SharePermission permission : sortedPermissions) {
            // The share type object is used only in the project branch, where its permissions
            // checker decides visibility.
            ShareType type = nn(shareTypeFactory.getShareType(permission.getType()));
            ShareType.Name permissionType = permission.getType();
            // A project share is shown only if the share type's checker grants the request user
            // access. param1 is read as the project id and param2, when set, as a role id.
            if (permissionType.equals(ShareType.Name.PROJECT)) {
                if (type.getPermissionsChecker().hasPermission(ctx.user, permission)) {
                    @Nullable Project project = projectManager.getProjectObj(Long.valueOf(permission.getParam1()));
                    // A project id that no longer resolves counts as unknown instead of adding a
                    // bean.
                    if (project == null) {
                        hasUnknownShares = true;
                        continue;
                    }
                    shares.add(new SharePermissionOutputBean.ProjectSharePermissionOutputBean(
                        project,
                        permission.getParam2() != null ? roleManager.getProjectRole(Long.valueOf(permission.getParam2())) : null,
                        avatarService));
                } else {
                    hasUnknownShares = true;
                }
            } else if (permissionType.equals(ShareType.Name.GROUP)) {
                // For group shares param1 is the group name; a group that is not found counts as
                // unknown.
                @Nullable Group group = groupManager.getGroup(permission.getParam1());
                if (group == null) {
                    hasUnknownShares = true;
                    continue;
                }
                shares.add(new SharePermissionOutputBean.GroupSharePermissionOutputBean(group));
            } else if (permissionType.equals(ShareType.Name.USER)) {
                // For user shares param1 is a user key; a key that does not resolve counts as
                // unknown.
                @Nullable ApplicationUser user = userManager.getUserByKey(permission.getParam1());
                if (user == null) {
                    hasUnknownShares = true;
                    continue;
                }
                shares.add(new SharePermissionOutputBean.UserSharePermissionOutputBean(ctx.user, user, avatarService));
            } else if (permissionType.equals(ShareType.Name.GLOBAL)) {
                // A global share maps to the shared PUBLIC bean, and an authenticated share to
                // ORGANIZATION.
                shares.add(SharePermissionOutputBean.PUBLIC);
            } else if (permissionType.equals(ShareType.Name.AUTHENTICATED)) {
                shares.add(SharePermissionOutputBean.ORGANIZATION);
            } else {
                // The three *_UNKNOWN share types are counted without a log entry; any other
                // unmatched type is logged as unrecognized and also counted.
                if (!permissionType.equals(ShareType.Name.PROJECT_UNKNOWN)
                    && !permissionType.equals(ShareType.Name.USER_UNKNOWN)
                    && !permissionType.equals(ShareType.Name.GROUP_UNKNOWN))
                    log.warn("Unrecognized permission type {}", permissionType);
                hasUnknownShares = true;
            }
        }
        // The marker is added once, after all known shares.
        if (hasUnknownShares)
            shares.add(SharePermissionOutputBean.UNKNOWN);
        return shares;
    }

    /**
     * Shared by custom values and ratios: it validates custom value clause syntax, sanitizes the
     * parsed clause for the user or falls back to its jqlString, and marks a passing result
     * optional; a failure shows the raw input with the "jql" error.
     */
    private @NonNull ValidatedPropertyBean<String> getValidatedJqlPropertyBean(@Nullable String input, ConfigValidator validator, ErrorBean errors, RequestCtx ctx) {
        return ifEmptyGet(
            Optional.ofNullable(validator.validateCustomValueClauseSyntax("jql", input))
                .map(ValueFilterClause::getInput)
                .map(vc -> {
                    String sanitized = defaultIfEmpty(Optional.ofNullable(vc.parsedClause).map(clause -> jqlHelper.getSanitizedClauseJql(clause, ctx.user)), vc.jqlString);
                    return ValidatedPropertyBean.optional(sanitized, sanitized);
                }),
            () -> ValidatedPropertyBean.invalid(input, nn(errors.getFieldError("jql"))));
    }

    private @NonNull ValidatedPropertyBean<String> getValidatedQueueJqlPropertyBean(@Nullable String input, ConfigValidator validator, ErrorBean errors) {
        // The query string of the validated query is used as it is, with null mapped to an empty
        // string; unlike the clause helpers, no jqlHelper sanitizing step is applied here.
        return ifEmptyGet(
                Optional.ofNullable(validator.validateQueueQuerySyntax("jql", input))
                        .map(jql -> defaultIfNull(jql.getInputQuery().getQueryString(), ""))
                        .map(qs -> ValidatedPropertyBean.optional(qs, qs)),
                () -> ValidatedPropertyBean.invalid(input, nn(errors.getFieldError("jql"))));
    }
}
