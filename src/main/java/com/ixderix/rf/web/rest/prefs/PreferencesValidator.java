/*
 * Validates gadget preference strings from REST requests and turns them into typed objects:
 * queries, table views and queues, gauges, date and time-series axes, statistic values and numeric
 * limits. Each public validator takes a preference name and raw input, and on bad input it reports
 * through the inherited error(...) under that name and returns that call's result. Callers can
 * therefore gather several problems in one pass, and later checks consult errors.hasFieldError to
 * skip a preference that has already failed. Time axes share validateTimeInterval, which uses
 * validateDuration, validateDirection and validateDateBounds and reads the request time in the
 * user's zone.
 */
package com.ixderix.rf.web.rest.prefs;

import com.atlassian.jira.entity.property.EntityPropertyType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.component.TableLayoutUtils;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.SyntheticRichQueue;
import com.ixderix.rf.config.filters.impl.SyntheticRichView;
import com.ixderix.rf.config.filters.impl.SyntheticRichViewColumn;
import com.ixderix.rf.config.filters.impl.SyntheticTimeSeries;
import com.ixderix.rf.config.filters.impl.ValidRichQueue;
import com.ixderix.rf.config.filters.impl.ValidRichView;
import com.ixderix.rf.config.filters.impl.ValidRichViewColumn;
import com.ixderix.rf.config.filters.impl.ValidTimeSeries;
import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.config.filters.queue.RichQueueViewDef;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.view.RichView;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.config.filters.view.RichViewDef;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFiltersManager;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.exceptions.detail.SmartFilterException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.BaseQueryValidationException;
import com.ixderix.rf.exceptions.validation.CreatedVsResolvedModeValidationException;
import com.ixderix.rf.exceptions.validation.DateMapperValidationException;
import com.ixderix.rf.exceptions.validation.GaugeTypeValidationException;
import com.ixderix.rf.exceptions.validation.JqlClauseValidationException;
import com.ixderix.rf.exceptions.validation.JqlQueryValidationException;
import com.ixderix.rf.exceptions.validation.JqlSyntaxValidationException;
import com.ixderix.rf.exceptions.validation.SeriesFilterClauseValidationException;
import com.ixderix.rf.exceptions.validation.SeriesValueValidationException;
import com.ixderix.rf.exceptions.validation.SplitTypeValidationException;
import com.ixderix.rf.exceptions.validation.TableModeValidationException;
import com.ixderix.rf.exceptions.validation.TimeSeriesValidationException;
import com.ixderix.rf.exceptions.validation.WorkingQueryValidationException;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.filters.EffectiveFilters;
import com.ixderix.rf.filters.QuickFiltersHelper;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.filters.number.NumberSearchHelper;
import com.ixderix.rf.filters.text.TextSearchHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.LicensingHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.helpers.SpecialColsHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.query.BaseQuery;
import com.ixderix.rf.query.BoundingClause;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.query.ValidJqlHelper;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.stats.axis.BoundedAxis;
import com.ixderix.rf.stats.axis.IssueTermsDateStatAxis;
import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.axis.SmartFilterStatAxis;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.WorklogDateStatAxis;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.date.BoundedTimeIntervals;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.ComputedDateMapper;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.date.DateMappersHelper;
import com.ixderix.rf.stats.date.FixedTimeIntervals;
import com.ixderix.rf.stats.date.IssueTermsDateMapper;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.stats.date.SlaTermsDateMapper;
import com.ixderix.rf.stats.date.TimeDirection;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.date.TimeSlice;
import com.ixderix.rf.stats.date.WorklogTermsDateMapper;
import com.ixderix.rf.stats.gauge.Gauge;
import com.ixderix.rf.stats.gauge.GaugeType;
import com.ixderix.rf.stats.gauge.GaugeTypeHelper;
import com.ixderix.rf.stats.gauge.GlobalGaugeType;
import com.ixderix.rf.stats.gauge.RatioGaugeType;
import com.ixderix.rf.stats.gauge.SlaSuccessGaugeType;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.series.SeriesValsHelper;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.SlaFieldSeriesValue;
import com.ixderix.rf.stats.series.StatValSeriesValue;
import com.ixderix.rf.stats.series.TimeSeriesAxis;
import com.ixderix.rf.stats.split.SplitType;
import com.ixderix.rf.stats.split.SplitTypeHelper;
import com.ixderix.rf.stats.split.SplitTypeNone;
import com.ixderix.rf.stats.type.DateStatType;
import com.ixderix.rf.stats.type.IssueTermsDateStatType;
import com.ixderix.rf.stats.type.SmartStatType;
import com.ixderix.rf.stats.type.StatType;
import com.ixderix.rf.stats.type.StatTypeHelper;
import com.ixderix.rf.stats.type.WorklogTermsDateStatType;
import com.ixderix.rf.stats.vals.CustomRatioStatVal;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.CustomValsHelper;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.TotalRowValue;
import com.ixderix.rf.stats.vals.issue.IssueCountStatVal;
import com.ixderix.rf.stats.vals.sla.SlaSuccessPercentStatVal;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.BaseValidator;
import com.ixderix.rf.web.rest.base.RichRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.DateBound;
import com.ixderix.rf.web.rest.beans.gadget.ControllerSectionBean;
import com.ixderix.rf.web.rest.beans.gadget.CreatedVsResolvedMode;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.OrderByBean;
import com.ixderix.rf.web.rest.beans.gadget.TableMode;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * Holds per-request state: the request context passed to the base class and the time-zone
 * supplier. The many helper references are the validation back ends. Validators delegate parsing
 * to these helpers and turn the helpers' exceptions into error(...) reports keyed by preference
 * name.
 */
public final class PreferencesValidator
    extends BaseValidator<PreferencesValidator>
    implements Cloneable
{
    private static final Logger log = Utils.getLogger(PreferencesValidator.class);
    /**
     * Upper bound for two things: the duration typed into validateDuration, and the number of
     * intervals that validateTimeInterval produces for a date range. For example, a duration of
     * "150" is clamped to 100 with an error, and a range that yields 365 daily slices is rejected.
     */
    private static final int MAXIMUM_DURATION = 100;
    /**
     * Returned by validateDuration when the duration preference is blank. It is not compared
     * against the caller's minDuration.
     */
    private static final int DEFAULT_DURATION = 30;

    /**
     * Literal "-" splitter for the time-series id list in validateTimeSeries. For example, "4-9"
     * yields the ids 4 and 9, in that order.
     */
    private static final Pattern TIME_SERIES_SEPARATOR = Pattern.compile("-", Pattern.LITERAL);
    /**
     * Jira column ids asked from tableLayoutUtils when the saved filter has no column layout of
     * its own or its layout cannot be read. See getDefaultColumnLayoutItems.
     */
    private static final List<String> FALLBACK_COLUMN_DEFAULTS = Immutable.immutableList("issuetype", "issuekey", "priority", "summary", "status");
    /**
     * Layout keys that validateFlexiChartIntervalLayout accepts when the chart axis is a time
     * interval. Any other non-null layout is reported as an error.
     */
    private static final Set<String> TIME_INTERVAL_ALLOWED_CHARTS = ImmutableSet.of("bar", "line", "multi-line", "clustered-bar", "stacked-bar");
    /**
     * Public set of two-dimensional layouts checked by validate2DChart. Every member of this set
     * is also in TIME_INTERVAL_ALLOWED_CHARTS.
     */
    public static final Set<String> CHARTS_2D = ImmutableSet.of("multi-line", "clustered-bar", "stacked-bar");

    private final SearchHandlerManager searchHandlerManager;
    private final GaugeTypeHelper gaugeTypeHelper;
    private final StatTypeHelper statTypeHelper;
    private final DateMappersHelper dateSearchHelper;
    private final SplitTypeHelper splitTypeHelper;
    private final BaseValsHelper baseValsHelper;
    private final StatValsHelper statValsHelper;
    private final SeriesValsHelper seriesValueHelper;

    private final QuickFiltersHelper filtersHelper;
    private final CustomValsHelper customValsHelper;
    private final SpecialColsHelper specialColsHelper;
    private final RichPluginsService pluginsService;
    private final ProjectManager projectManager;
    private final JqlDateSupport jqlDateSupport;
    private final TableLayoutUtils tableLayoutUtils;
    private final ColumnLayoutManager columnLayoutManager;

    /**
     * Supplies the user's ZoneId. getRequestDateTime and toDateTime read it through get(), so
     * every date this validator builds is expressed in the zone returned by initDateTimeZone.
     */
    private final Supplier<ZoneId> userTimeZone;

    /**
     * validateTitleLength rejects titles longer than this value. A title of exactly 100 characters
     * is accepted.
     */
    public static final int MAX_TITLE_LEN = 100;
    /**
     * validateWorkingQuery rejects working queries longer than this value. The check runs before
     * any JQL parsing, and only the capped overloads apply it.
     */
    public static final int MAX_WORKING_QUERY_LEN = 500;

    /**
     * Passes the dependencies shared by all validators to BaseValidator, which keeps ctx,
     * jqlHelper, queryHelper, fieldsHelper and the other shared helpers. The remaining chart-,
     * filter- and layout-specific helpers are stored here.
     */
    public PreferencesValidator(final RequestCtx ctx,
                                final LicensingHelper licensingHelper,
                                final RichFiltersManager richFiltersManager,
                                final QrfSearchRequestManager searchRequestManager,
                                final SearchHandlerManager searchHandlerManager,
                                final PermissionsHelper permissionsHelper,
                                final GaugeTypeHelper gaugeTypeHelper,
                                final StatTypeHelper statTypeHelper,
                                final DateMappersHelper dateSearchHelper,
                                final SplitTypeHelper splitTypeHelper,
                                final BaseValsHelper baseValsHelper,
                                final StatValsHelper statValsHelper,
                                final SeriesValsHelper seriesValueHelper,
                                final FieldsHelper fieldsHelper,
                                final RichPluginsService pluginsService,
                                final ValidJqlHelper jqlHelper,
                                final TextSearchHelper textSearchHelper,
                                final NumberSearchHelper numberSearchHelper,
                                final DynamicFiltersHelper dynamicFiltersHelper,
                                final QuickFiltersHelper filtersHelper,
                                final CustomValsHelper customValsHelper,
                                final QueryHelper queryHelper,
                                final SpecialColsHelper specialColsHelper,
                                final ProjectManager projectManager,
                                final JqlDateSupport jqlDateSupport,
                                final TableLayoutUtils tableLayoutUtils,
                                final ColumnLayoutManager columnLayoutManager)
    {
        super(log, ctx, licensingHelper, richFiltersManager, searchRequestManager,
              permissionsHelper, jqlHelper, fieldsHelper, textSearchHelper, numberSearchHelper,
              dynamicFiltersHelper, queryHelper);
        this.searchHandlerManager = searchHandlerManager;
        this.gaugeTypeHelper = gaugeTypeHelper;
        this.statTypeHelper = statTypeHelper;
        this.dateSearchHelper = dateSearchHelper;
        this.splitTypeHelper = splitTypeHelper;
        this.baseValsHelper = baseValsHelper;
        this.statValsHelper = statValsHelper;
        this.seriesValueHelper = seriesValueHelper;
        this.pluginsService = pluginsService;
        this.filtersHelper = filtersHelper;
        this.customValsHelper = customValsHelper;
        this.specialColsHelper = specialColsHelper;
        this.projectManager = projectManager;
        this.jqlDateSupport = jqlDateSupport;
        this.tableLayoutUtils = tableLayoutUtils;
        this.columnLayoutManager = columnLayoutManager;

        // Wires the zone lookup to initDateTimeZone through Func.memoize. The date code reads the
        // zone only via userTimeZone.get().
        this.userTimeZone = Func.memoize(this::initDateTimeZone);
    }

    /**
     * @return a shallow copy of this instance.
     */
    @Override
    public PreferencesValidator clone() {
        try {
            return (PreferencesValidator) super.clone();
        } catch (CloneNotSupportedException e) { // unreachable
            throw new AssertionError(e);
        }
    }

    /**
     * Checks only the length of a title, and a null title passes. Nothing is returned, so callers
     * learn of a failure only through the recorded errors.
     */
    public void validateTitleLength(String prefName, @Nullable PrefString gadgetTitle) {
        if (null != gadgetTitle && gadgetTitle.stringValue.length() > MAX_TITLE_LEN) {
            error(prefName, Msg.text("com.ixderix.qrf.error.invalid.title.max-len", MAX_TITLE_LEN));
        }
    }

    /**
     * Parses an optional dashboard id without reporting errors. A blank value gives null, "12"
     * gives 12L, and a malformed value such as "abc" is only logged at warn level and also gives
     * null.
     */
    public @Nullable Long validateDashboardId(@Nullable final String dashboardId) {
        if (StringUtils.isBlank(dashboardId)) { return null; }
        try {
            return Long.valueOf(dashboardId);
        } catch (NumberFormatException e) {
            log.warn("Malformed dashboard id {}", dashboardId);
        }
        return null;
    }

    /**
     * Resolves the Jira filter behind a rich filter and builds the base query for the current
     * user. A null rich filter, or a null result from validateJiraFilter, returns null without any
     * error being added here. BaseQueryValidationException is reported under rfPrefName.
     */
    public @Nullable BaseQuery validateBaseQuery(String rfPrefName, @Nullable RichFilterDef richFilter) {
        if (null == richFilter) { return null; }
        SearchRequest jiraFilter = validateJiraFilter(rfPrefName, richFilter);
        if (null == jiraFilter) { return null; }
        try {
            return queryHelper.getBaseQuery(jiraFilter, ctx.user);
        } catch (BaseQueryValidationException e) {
            return error(rfPrefName, e);
        }
    }

    /**
     * Plain-string input: the JQL is checked for syntax only, and the MAX_WORKING_QUERY_LEN cap
     * applies.
     */
    public @Nullable WorkingQuery validateWorkingQuery(String prefName, @Nullable String input) {
        return validateWorkingQuery(prefName, input, true, true);
    }

    /**
     * Same syntax-only check as the capped overload, but without the length cap, for callers that
     * accept longer working queries.
     */
    public @Nullable WorkingQuery validateWorkingQueryUncapped(String prefName, @Nullable String input) {
        return validateWorkingQuery(prefName, input, true, false);
    }

    /**
     * PrefString input goes through full validation (syntax plus checks against ctx.user, via
     * validateQueryFully) and keeps the length cap. A null PrefString is treated as a null query
     * string.
     */
    public @Nullable WorkingQuery validateWorkingQuery(String prefName, @Nullable PrefString input) {
        return validateWorkingQuery(prefName, null == input ? null : input.stringValue, false, true);
    }

    /**
     * Shared path for all three working-query overloads. The length check runs first;
     * StringUtils.length(null) is 0, so a null input passes it and reaches the JQL helper. A
     * 501-character query is rejected before parsing. Any of the three validation exceptions is
     * reported under prefName.
     */
    private @Nullable WorkingQuery validateWorkingQuery(String prefName, @Nullable String input,
                                                        boolean syntaxOnly, boolean validateLength)
    {
        if (validateLength && StringUtils.length(input) > MAX_WORKING_QUERY_LEN) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.wq.max-len", MAX_WORKING_QUERY_LEN));
        }
        try {
            JqlQuery validatedQuery;
            if (syntaxOnly) {
                validatedQuery = jqlHelper.validateQuerySyntax(input);
            } else {
                validatedQuery = jqlHelper.validateQueryFully(input, ctx.user, true);
            }
            return queryHelper.getWorkingQuery(validatedQuery);
        } catch (JqlSyntaxValidationException | JqlQueryValidationException | WorkingQueryValidationException e) {
            return error(prefName, e);
        }
    }

    /**
     * Builds a single-clause OrderBy from a column-header sort request. A missing bean, a missing
     * field id or an unknown field returns null with no error, which leaves the caller on its
     * other order sources. The field lookup ignores permissions.
     */
    public @Nullable OrderBy validOrderBy(@Nullable final OrderByBean input) {
        if (input == null) { return null; }
        String fieldId = input.fieldId;
        if (null == fieldId) {
            return null;
        }
        NavigableField field = fieldsHelper.tryNavigableFieldIgnorePermissions(fieldId);
        if (null == field) {
            return null;
        }
        String clauseName;
        // The "subtasks" field id is sorted by that literal clause name. Every other field uses
        // the unique clause name that fieldsHelper resolves for the user.
        if (Objects.equals("subtasks", fieldId)) {
            clauseName = "subtasks";
        } else {
            clauseName = fieldsHelper.getUniqueClauseName(field, ctx.user);
        }
        // Without an explicit sort order, the field's default is used. Only the exact string
        // "DESC" gives descending; null or any other value gives ascending.
        SortOrder sortOrder = Optional.ofNullable(input.sortOrder)
                                      .orElseGet(() -> {
                                          String defaultOrder = field.getDefaultSortOrder();
                                          if ("DESC".equals(defaultOrder)) {
                                              return SortOrder.DESC;
                                          } else {
                                              return SortOrder.ASC;
                                          }
                                      });
        return JqlQueryBuilder.newOrderByBuilder()
                              .add(clauseName, sortOrder)
                              .buildOrderBy();
    }

    public @Nullable TableMode validateTableMode(@Nullable String key) {
        return validateTableMode("tableMode", key);
    }

    /**
     * An empty key defaults to TableMode.VIEWS. Otherwise the key must equal a mode's key exactly,
     * including case, or a TableModeValidationException detail is reported.
     */
    public @Nullable TableMode validateTableMode(String prefName, @Nullable String key) {
        if (StringUtils.isEmpty(key)) {
            return TableMode.VIEWS;
        }
        for (TableMode mode : TableMode.values()) {
            if (mode.key.equals(key)) {
                return mode;
            }
        }
        return error(prefName, TableModeValidationException.detail(key));
    }

    /**
     * Same matching rule as validateTableMode: an empty key gives CreatedVsResolvedMode.DEFAULT,
     * and an unknown key is reported under prefName.
     */
    public @Nullable CreatedVsResolvedMode validateCvsRMode(String prefName, @Nullable String key) {
        if (StringUtils.isEmpty(key)) {
            return CreatedVsResolvedMode.DEFAULT;
        }
        for (CreatedVsResolvedMode mode : CreatedVsResolvedMode.values()) {
            if (mode.key.equals(key)) {
                return mode;
            }
        }
        return error(prefName, CreatedVsResolvedModeValidationException.detail(key));
    }

    /**
     * Builds the query for a chart gadget. Bounding clauses come only from axes that implement
     * BoundedAxis and return a non-null clause: with one bounded axis and one plain axis, one
     * clause is passed on. The request must be a GadgetRequestBean, because the cast reads its
     * activeFilters.
     */
    public GadgetQuery getGadgetQuery(RichRequestCtx<?> richCtx, StatAxis<?>... statAxes) {
        List<BoundingClause> boundingClauses = Arrays.stream(statAxes)
                                                     .filter(BoundedAxis.class::isInstance)
                                                     .map(BoundedAxis.class::cast)
                                                     .map(BoundedAxis::getBoundingClause)
                                                     .filter(Objects::nonNull)
                                                     .collect(Collectors.toList());
        return getGadgetQuery(richCtx, ((GadgetRequestBean) richCtx.request).activeFilters,
                              boundingClauses, null, null);
    }

    /**
     * Controller gadgets query with no active filters, no bounding clauses, no queue query and no
     * order override, so the result depends only on the request context.
     */
    public GadgetQuery getControllerGadgetQuery(RichRequestCtx<?> richCtx) {
        return getGadgetQuery(richCtx, null, Collections.emptyList(), null, null);
    }

    /**
     * Table gadgets merge their order sources through getTableGadgetOrderBy. The assertion checks
     * that the merged order is known to be stable, and it runs only when assertions are enabled.
     */
    public GadgetQuery getTableGadgetQuery(RichRequestCtx<?> richCtx,
                                           @Nullable OrderBy overrideOrderBy,
                                           @Nullable WorkingQuery queueQuery)
    {
        OrderBy tableOrderBy = getTableGadgetOrderBy(overrideOrderBy, richCtx.getBaseQuery(),
                                                     richCtx.getWorkingQuery(), queueQuery);
        assert jqlHelper.isKnownStableOrder(tableOrderBy, ctx.user)
               : Arrays.asList(overrideOrderBy, richCtx.baseQuery, richCtx.workingQuery) + " -?-> " + tableOrderBy;

        return getGadgetQuery(richCtx, ((GadgetRequestBean) richCtx.request).activeFilters,
                              Collections.emptyList(), tableOrderBy, queueQuery);
    }

    /**
     * Merges order sources by precedence: the override, then the queue query, the working query,
     * the base query, and finally STABLE_ORDER_BY. Null sources and sources with no sorts are
     * dropped before merging. If one source remains, or the first is already known-stable, it is
     * returned unchanged. Otherwise sorts from the later sources are appended, skipping
     * duplicates, until a source adds a stable sort.
     */
    private OrderBy getTableGadgetOrderBy(@Nullable OrderBy overrideOrderBy,
                                          BaseQuery baseQuery,
                                          @Nullable WorkingQuery workingQuery,
                                          @Nullable WorkingQuery queueQuery)
    {
        @NonNull OrderBy[] orderBySegments = Stream.of(overrideOrderBy,
                                                       Optional.ofNullable(queueQuery)
                                                               .map(WorkingQuery::getOrderByClause).orElse(null),
                                                       Optional.ofNullable(workingQuery)
                                                               .map(WorkingQuery::getOrderByClause).orElse(null),
                                                       baseQuery.getOrderByClause(),
                                                       JqlHelper.STABLE_ORDER_BY)
                                                   .filter(Objects::nonNull)
                                                   .map(Utils::nn)
                                                   .filter(orderBy -> !orderBy.getSearchSorts().isEmpty())
                                                   .toArray(OrderBy[]::new);
        final OrderBy firstOrderBy = orderBySegments[0];
        if (orderBySegments.length == 1 || jqlHelper.isKnownStableOrder(firstOrderBy, ctx.user)) {
            return firstOrderBy;
        }

        // For example, an override of "priority DESC" followed by a working query of "created ASC,
        // priority ASC" merges to priority DESC, created ASC. The second priority is skipped as a
        // duplicate. STABLE_ORDER_BY is appended only if created is not a known-stable sort.
        List<SearchSort> searchSorts = new ArrayList<>();
        // Compares case-insensitively, so "Priority" and "priority" count as the same clause.
        Set<String> encounteredClauseNames = new TreeSet<>(String::compareToIgnoreCase);
        // Maps each field id to the clause that first claimed it. Two different clause names that
        // resolve to the same field id are then treated as duplicates, and only the first one is
        // kept.
        Map<String, String> fieldIdToClauseName = new HashMap<>();
        {
            // Every sort of the highest-precedence source is kept, including repeats within it,
            // and its clause names and field ids are registered for the duplicate checks below.
            for (SearchSort searchSort : firstOrderBy.getSearchSorts()) {
                assert searchSort != null;
                searchSorts.add(searchSort);
                String clauseName = Utils.nn(searchSort.getField());
                encounteredClauseNames.add(clauseName);
                Utils.nnc(searchHandlerManager.getFieldIds(ctx.user, clauseName)).forEach(fieldId -> {
                    String s = fieldIdToClauseName.put(fieldId, clauseName);
                });
            }
        }
        for (int i = 1; i < orderBySegments.length; i++) {
            List<SearchSort> nextSegment = Utils.nnl(orderBySegments[i].getSearchSorts());
            boolean hadStableOrder = false;
            for (SearchSort searchSort : nextSegment) {
                String clauseName = Utils.nn(searchSort.getField());
                // Entity-property clauses are appended without any duplicate check and are never
                // registered as encountered.
                if (EntityPropertyType.isJqlClause(clauseName)) {
                    searchSorts.add(searchSort);
                } else {
                    // A clause name already seen in an earlier source is skipped, whatever
                    // direction that source asked for.
                    if (encounteredClauseNames.contains(clauseName)) {
                        continue;
                    }
                    Collection<String> fieldIds = Utils.nnc(searchHandlerManager.getFieldIds(ctx.user, clauseName));
                    // A clause that maps to no field ids cannot be checked by field, so it is kept
                    // and recorded by name only.
                    if (fieldIds.isEmpty()) {
                        searchSorts.add(searchSort);
                        encounteredClauseNames.add(clauseName);
                    } else if (!fieldIds.stream().anyMatch(fieldIdToClauseName::containsKey)) {
                        searchSorts.add(searchSort);
                        encounteredClauseNames.add(clauseName);
                        fieldIds.forEach(fieldId -> {
                            String s = fieldIdToClauseName.put(fieldId, clauseName);
                        });
                        if (jqlHelper.isKnownStableOrder(searchSort, ctx.user)) {
                            hadStableOrder = true;
                        }
                    }
                }
            }
            // Once a source has contributed a known-stable sort, the order is total, so later
            // sources, including STABLE_ORDER_BY, are not consulted.
            if (hadStableOrder) {
                break;
            }
        }
        return new OrderByImpl(searchSorts);
    }

    /**
     * Resolves the effective quick filters from the active filters and the request context, then
     * lets queryHelper combine them with the bounding clauses, queue query and order override.
     */
    private GadgetQuery getGadgetQuery(RichRequestCtx<?> richCtx,
                                       @Nullable ActiveFiltersBean activeFilters,
                                       List<BoundingClause> boundingClauses,
                                       @Nullable OrderBy overrideOrderBy,
                                       @Nullable WorkingQuery queueQuery)
    {
        EffectiveFilters effectiveFilters = filtersHelper.getEffectiveFilters(activeFilters, richCtx);
        return queryHelper.getGadgetQuery(richCtx, effectiveFilters, boundingClauses,
                                          queueQuery, overrideOrderBy);
    }

    /**
     * Resolves a rich filter's view definitions into views with usable columns. An empty id set
     * selects every view. Columns whose field, smart filter, custom value or special column cannot
     * be resolved are dropped without an error, and a view left with no columns is dropped. When
     * ids are given, the result follows the id set's iteration order rather than the filter's view
     * order.
     */
    public List<RichView> getValidRichViews(final RichFilterDef richFilter,
                                            final Set<Integer> richViewIds)
    {
        // Per-call caches keyed by field id, field, smart filter id and custom value id. A column
        // reused across views is resolved once per call, and a failed lookup is cached as
        // Optional.empty, so it is not retried either.
        Map<String, Optional<NavigableField>> jiraFieldsIndex = Maps.newLinkedHashMap();
        Map<NavigableField, Optional<BaseValue>> baseValuesIndex = Maps.newLinkedHashMap();
        Map<Integer, Optional<SmartFilter>> smartFiltersIndex = Maps.newLinkedHashMap();
        Map<Integer, Optional<CustomValue>> customValuesIndex = Maps.newLinkedHashMap();

        Map<Integer, ValidRichView> richViews = new LinkedHashMap<>();

        for (RichViewDef richView : richFilter.getRichViews()) {
            boolean pickedView = richViewIds.isEmpty() || richViewIds.contains(richView.getId());
            if (!pickedView) {
                continue;
            }
            List<ValidRichViewColumn> columns = new ArrayList<>();
            // The totals-row setting is per view, so a column's total is computed only for views
            // that show that row.
            boolean hasTotalsRow = richView.hasTotalsRow();
            for (RichViewColumnDef column : richView.getRichViewColumns()) {
                switch (column.getColumnType()) {
                    case FIELD: {
                        final RichViewColumnDef.FieldColumnDef fieldColumnDef = (RichViewColumnDef.FieldColumnDef) column;
                        // The field is looked up with the user's permissions, so a field the user
                        // cannot see gives an empty Optional and the column is dropped. The total
                        // comes from the field's base value and the column's configured total
                        // type.
                        jiraFieldsIndex.computeIfAbsent(fieldColumnDef.getFieldId(), id -> fieldsHelper.optNavigableField(id, ctx.user))
                                       .map(field -> {
                                           Optional<BaseValue> baseValue = baseValuesIndex.computeIfAbsent(field, baseValsHelper::optBaseValue);
                                           Optional<TotalRowValue> totalValue = optTotalValue(hasTotalsRow, fieldColumnDef, field, baseValue);
                                           return new ValidRichViewColumn.ValidFieldColumn(fieldColumnDef, field, baseValue, totalValue);
                                       })
                                       .ifPresent(columns::add);
                        break;
                    }
                    case SMART_FILTER: {
                        final RichViewColumnDef.SmartColumnDef smartColumnDef = (RichViewColumnDef.SmartColumnDef) column;
                        Integer smartFilterId = smartColumnDef.getSmartFilterId();
                        // Smart-filter columns keep only filters that filtersHelper accepts as
                        // column filters for this rich filter.
                        smartFiltersIndex.computeIfAbsent(smartFilterId, id -> filtersHelper.optColumnSmartFilter(id, richFilter))
                                         .map(sf -> new ValidRichViewColumn.ValidSmartColumn(smartColumnDef, sf))
                                         .ifPresent(columns::add);
                        break;
                    }
                    case CUSTOM_VALUE: {
                        final RichViewColumnDef.CustomColumnDef customColumnDef = (RichViewColumnDef.CustomColumnDef) column;
                        Integer customValueId = customColumnDef.getCustomValueId();
                        // The custom value is cached, but its totals value is computed again for
                        // each column, because it depends on the view's hasTotalsRow.
                        customValuesIndex
                            .computeIfAbsent(customValueId, id -> customValsHelper.optValidCustomValue(id, richFilter, ctx.user))
                            .map(cv -> new ValidRichViewColumn.ValidCustomColumn(customColumnDef,
                                                                                 cv,
                                                                                 optTotalValue(hasTotalsRow, cv)))
                            .ifPresent(columns::add);

                        break;
                    }
                    case SPECIAL_COLUMN: {
                        final RichViewColumnDef.SpecialColumnDef specialColumnDef = (RichViewColumnDef.SpecialColumnDef) column;
                        // The stored type id is mapped through SpecialColumnType.fromString. The
                        // column is kept only if specialColsHelper reports that type as available.
                        Optional.of(specialColumnDef.getSpecialColumnTypeId())
                                .map(SpecialColumnType::fromString)
                                .filter(specialColsHelper::isSpecialColumnAvailable)
                                .map(sc -> new ValidRichViewColumn.ValidSpecialColumn(specialColumnDef, sc))
                                .ifPresent(columns::add);
                        break;
                    }
                    default: {
                        // Reached only for a column type not handled above. With assertions
                        // disabled, such a column is silently omitted.
                        assert false : column;
                    }
                }
            }
            if (columns.isEmpty()) {
                continue;
            }
            richViews.put(richView.getId(), new ValidRichView(richView, columns));
        }

        // When specific ids were asked for, the result lists them in the caller's order and skips
        // ids whose views were missing or left empty.
        if (CollectionUtils.isNotEmpty(richViewIds)) {
            List<RichView> requestedViews = richViewIds.stream()
                                                       .map(richViews::get)
                                                       .filter(Objects::nonNull)
                                                       .map(Utils::nn)
                                                       .collect(Utils.toImmutableList());
            if (CollectionUtils.isNotEmpty(requestedViews)) {
                return requestedViews;
            }
        }
        return Immutable.immutableListCopy(richViews.values());
    }

    /**
     * Uses a three-step fallback so that a table always has at least one view. First, the
     * requested views that survive validation. Next, every valid view of the filter. Last, a
     * synthetic default view built from the Jira filter's column layout. For example, a request
     * for view 5 whose fields were all deleted falls through to the filter's other views.
     */
    public List<RichView> getRichViews(final SearchRequest searchRequest,
                                       final RichFilterDef richFilter,
                                       final Set<Integer> requestedViewIds)
        throws FieldException
    {
        if (CollectionUtils.isNotEmpty(requestedViewIds)) {
            List<RichView> requestedViews = getValidRichViews(richFilter, requestedViewIds);
            if (!requestedViews.isEmpty()) {
                return requestedViews;
            }
        }
        if (CollectionUtils.isNotEmpty(richFilter.getRichViews())) {
            List<RichView> allFilterViews = getValidRichViews(richFilter, Collections.emptySet());
            if (!allFilterViews.isEmpty()) {
                return allFilterViews;
            }
        }
        List<ColumnLayoutItem> columnLayoutItems = getDefaultColumnLayoutItems(searchRequest);
        SyntheticRichView defaultView = getDefaultView(richFilter, columnLayoutItems);
        return Collections.singletonList(defaultView);
    }

    /**
     * Uses the filter's own column layout when it exists and is non-empty. A
     * ColumnLayoutStorageException is logged and treated like a missing layout, so the fallback
     * column ids are used instead.
     */
    public List<ColumnLayoutItem> getDefaultColumnLayoutItems(final SearchRequest jiraFilter)
        throws FieldException
    {
        try {
            if (columnLayoutManager.hasColumnLayout(jiraFilter)) {
                List<ColumnLayoutItem> filterItems = columnLayoutManager.getColumnLayout(ctx.user, jiraFilter)
                                                                        .getColumnLayoutItems();
                if (CollectionUtils.isNotEmpty(filterItems)) {
                    return Utils.nn(filterItems);
                }
            }
        } catch (ColumnLayoutStorageException e) {
            log.warn("Exception trying to get filter columns", e);
        }
        return Utils.nnl(tableLayoutUtils.getColumns(ctx.user, FALLBACK_COLUMN_DEFAULTS));
    }

    /**
     * Lays out the default view's columns in this order: smart filters tagged as color, then the
     * layout's field columns, then smart filters tagged as label. Layout items with no navigable
     * field are skipped. Each field column carries its base value when baseValsHelper has one.
     */
    public SyntheticRichView getDefaultView(final RichFilterDef richFilter,
                                            final List<ColumnLayoutItem> defaultColumnLayoutItems)
    {
        Stream<SyntheticRichViewColumn.SyntheticSmartColumn> colorFilterColumns =
            richFilter.getSmartFilters().stream()
                      .map(def -> filtersHelper.tryColumnSmartFilter(def, SmartFilterDef.TagType.COLOR))
                      .filter(Objects::nonNull)
                      .map(f -> new SyntheticRichViewColumn.SyntheticSmartColumn(Utils.nn(f)));
        Stream<SyntheticRichViewColumn.SyntheticSmartColumn> labelFilterColumns =
            richFilter.getSmartFilters().stream()
                      .map(def -> filtersHelper.tryColumnSmartFilter(def, SmartFilterDef.TagType.LABEL))
                      .filter(Objects::nonNull)
                      .map(f -> new SyntheticRichViewColumn.SyntheticSmartColumn(Utils.nn(f)));
        Stream<SyntheticRichViewColumn.SyntheticFieldColumn> defaultFieldColumns =
            defaultColumnLayoutItems.stream()
                                    .map(ColumnLayoutItem::getNavigableField)
                                    .filter(Objects::nonNull)
                                    .map(Utils::nn)
                                    .map(field -> new SyntheticRichViewColumn.SyntheticFieldColumn(field, baseValsHelper.optBaseValue(field)));

        List<SyntheticRichViewColumn> columns = Stream.of(colorFilterColumns, defaultFieldColumns, labelFilterColumns)
                                                      .flatMap(s -> s)
                                                      .collect(Collectors.toList());
        return new SyntheticRichView(columns);
    }

    /**
     * Applies the same three-step fallback as getRichViews to queues. If nothing survives, one
     * synthetic queue wraps the filter's views, which may themselves be the synthetic default
     * view.
     */
    public List<RichQueue> getValidRichQueues(final SearchRequest searchRequest,
                                              final RichFilterDef richFilterDef,
                                              final Set<Integer> richQueueIds)
        throws FieldException
    {
        List<RichQueue> requestedQueues = getRichQueues(searchRequest, richFilterDef, richQueueIds);
        if (CollectionUtils.isNotEmpty(requestedQueues)) {
            return requestedQueues;
        }
        if (CollectionUtils.isNotEmpty(richFilterDef.getRichQueues())) {
            List<RichQueue> allQueues = getRichQueues(searchRequest, richFilterDef, Collections.emptySet());
            if (CollectionUtils.isNotEmpty(allQueues)) {
                return allQueues;
            }
        }
        return Collections.singletonList(new SyntheticRichQueue(getRichViews(searchRequest, richFilterDef, Collections.emptySet())));
    }

    /**
     * Indexes queues by id. When ids repeat, the later definition wins but keeps the position of
     * the first. An empty id set returns all valid queues in filter order. Otherwise the queues
     * follow the requested order, and unknown ids or invalid queues are dropped silently.
     */
    public List<RichQueue> getRichQueues(final SearchRequest searchRequest,
                                         final RichFilterDef richFilterDef,
                                         final Set<Integer> richQueueIds)
    {
        Map<Integer, RichQueueDef> allQueues =
            richFilterDef.getRichQueues()
                         .stream()
                         .collect(Collectors.toMap(RichQueueDef::getId,
                                                   entry -> entry,
                                                   (x, y) -> y,
                                                   LinkedHashMap::new));

        if (richQueueIds.isEmpty()) {
            return allQueues.values()
                            .stream().map(q -> validateQueue(searchRequest, richFilterDef, q).orElse(null))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
        }
        return richQueueIds.stream()
                           .map(id -> validateQueue(searchRequest, richFilterDef, allQueues.get(id)).orElse(null))
                           .filter(Objects::nonNull)
                           .collect(Collectors.toList());
    }

    /**
     * Turns one queue definition into a ValidRichQueue. A null queue, or a queue whose JQL fails
     * the syntax check or whose views cannot be built, gives an empty result with no error
     * reported. The queue's view ids keep their order and are deduplicated. Because getRichViews
     * falls back, a queue with no usable views still receives the filter's views or the default
     * view.
     */
    public Optional<RichQueue> validateQueue(final SearchRequest searchRequest,
                                      final RichFilterDef richFilterDef,
                                      final @Nullable RichQueueDef queue)
    {
        if (queue == null) {
            return Optional.empty();
        }
        try {
            final
            @Nullable
            WorkingQuery jqlQuery = queryHelper.getWorkingQuery(jqlHelper.validateQuerySyntax(queue.getJql()));

            List<RichView> richViews = getRichViews(searchRequest, richFilterDef,
                                                    queue.getRichQueueViews()
                                                         .stream()
                                                         .map(RichQueueViewDef::getRichViewId)
                                                         .collect(Collectors.toCollection(LinkedHashSet::new)));
            return Optional.of(new ValidRichQueue(queue, richViews, jqlQuery));
        } catch (JqlSyntaxValidationException | FieldException | WorkingQueryValidationException e) {
            return Optional.empty();
        }
    }

    /**
     * Computes a field column's total only when the view shows a totals row and the field has a
     * base value. The column's configured total type key wins over the base value's default type.
     * An unparseable key gives no total. Any exception from statValsHelper is logged and leaves
     * the column without a total, instead of failing the whole view.
     */
    private Optional<TotalRowValue> optTotalValue(final boolean showTotalsRow,
                                                  final RichViewColumnDef.FieldColumnDef column,
                                                  final NavigableField field,
                                                  final Optional<BaseValue> baseValue)
    {
        if (!showTotalsRow) {
            return Optional.empty();
        }
        return baseValue.flatMap(base -> {
            String configuredType = column.optTotalTypeOption().orElse(null);
            Optional<TotalType> totalType;
            if (null == configuredType) {
                totalType = base.optDefaultTotalType();
            } else {
                totalType = TotalType.optParseKey(configuredType);
            }
            return totalType.flatMap(total -> {
                try {
                    return statValsHelper.optTotalVal(field, base, total, ctx.user);
                } catch (Exception e) {
                    log.warn("Unexpected exception", e);
                    return Optional.empty();
                }
            });
        });
    }

    /**
     * A custom-value column's total is its custom statistic value. A RichPluginException leaves
     * the column without a total.
     */
    private Optional<CustomStatVal> optTotalValue(final boolean showTotalsRow, CustomValue customValue) {
        if (!showTotalsRow) {
            return Optional.empty();
        }
        try {
            return Optional.of(statValsHelper.customStatVal(customValue, ctx.user));
        } catch (RichPluginException e) {
            return Optional.empty();
        }
    }

    /**
     * Joins a gauge type and its value into the "type-value" form that validateGauges parses.
     * Ratio gauges pass the type string unchanged. SLA-success gauges take slaField as the value,
     * and every other type takes statVal. For example, type "g" with no value becomes "g-", which
     * splits to the single part "g" and is reported as a missing gauge value.
     */
    public @Nullable List<Gauge> validateSmartGauge(String filterPrefName, String valuePrefName,
                                                    @Nullable String gauge, @Nullable String statVal,
                                                    @Nullable String slaField, RichFilterDef richFilter)
    {
        final GaugeType gaugeFilter = validateGaugeType(filterPrefName, gauge, richFilter);
        if (gaugeFilter instanceof RatioGaugeType) {
            return validateGauges(filterPrefName, valuePrefName, gauge, richFilter);
        } else {
            @Nullable String gaugeValue = (gaugeFilter instanceof SlaSuccessGaugeType) ? slaField : statVal;
            return validateGauges(filterPrefName, valuePrefName, String.format("%s-%s", gauge, Optional.ofNullable(gaugeValue).orElse("")),
                    richFilter);
        }
    }

    /**
     * Parses a list of gauges separated by "--", each written as "type" or "type-value". For
     * example, "a-b--c-d" becomes a/b and c/d. A part with three pieces, such as "a-b-c", is
     * rejected for the whole string. The first failure returns at once and discards the gauges
     * parsed so far, so the result is either complete, in input order, or absent.
     */
    public @Nullable List<Gauge> validateGauges(String filterPrefName, String valuePrefName, final @Nullable String gauges, RichFilterDef richFilter) {
        if (null == gauges || StringUtils.isBlank(gauges)) {
            return error(filterPrefName, Msg.of("com.ixderix.qrf.error.required.gauge-type"));
        }

        final List<Gauge> res = new LinkedList<>();

        for (String gauge : gauges.split(Pattern.quote("--"))) {
            String[] split = gauge.split(Pattern.quote("-"));
            if (split.length != 1 && split.length != 2) {
                return error(filterPrefName, Msg.text("com.ixderix.qrf.error.invalid.gauges", gauges));
            }

            GaugeType gaugeFilter = validateGaugeType(filterPrefName, split[0], richFilter);
            if (gaugeFilter instanceof RatioGaugeType) {
                // For a ratio gauge the type key itself is parsed as the statistic-value list. The
                // first entry is then cast to CustomRatioStatVal, which supplies the ratio.
                final List<? extends StatisticValue> gaugeValue = validateGaugeStatVals(filterPrefName, split[0], richFilter);
                if (gaugeValue == null) {
                    return null;
                }
                final CustomRatioStatVal ratioStatVal = (CustomRatioStatVal)gaugeValue.get(0);
                res.add(new Gauge(new RatioGaugeType(ratioStatVal.getCustomRatio()), ratioStatVal));
            } else {
                // Every non-ratio gauge needs a value part. "x" alone is reported under
                // valuePrefName rather than under the filter preference.
                if (split.length == 1) {
                    return error(valuePrefName, Msg.of("com.ixderix.qrf.error.required.gauge-value"));
                }
                String gaugeValueStr = split[1];
                // A null type means validateGaugeType has already reported the problem, so nothing
                // more is added.
                if (gaugeFilter == null) {
                    return null;
                }
                final List<? extends StatisticValue> gaugeValue;
                if (gaugeFilter instanceof GlobalGaugeType) {
                    gaugeValue = validateGaugeStatVals(filterPrefName, gaugeValueStr, richFilter);
                } else if (gaugeFilter instanceof SlaSuccessGaugeType) {
                    gaugeValue = validateSlaGauges(filterPrefName, gaugeValueStr, (SlaSuccessGaugeType) gaugeFilter);
                } else {
                    return error(filterPrefName, Msg.text("com.ixderix.qrf.error.unsupported.gauge-filter", Utils.nn(gaugeFilter).getLabel()));
                }
                if (gaugeValue == null) {
                    return null;
                }
                // Only the first parsed statistic value becomes the gauge's value, even if the
                // value part parsed to several.
                res.add(new Gauge(gaugeFilter, gaugeValue.get(0)));
            }
        }

        return res;
    }

    /**
     * A blank key is reported as missing. A key that gaugeTypeHelper rejects, including plugin
     * failures, is reported with the exception's message.
     */
    public @Nullable GaugeType validateGaugeType(String prefName, @Nullable String key, RichFilterDef richFilter) {
        if (null == key || StringUtils.isBlank(key)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.gauge-type"));
        }
        try {
            return gaugeTypeHelper.parseGaugeType(key, richFilter, ctx.user);
        } catch (GaugeTypeValidationException | RichPluginException e) {
            return error(prefName, e);
        }
    }

    /**
     * Parses "-"-separated field ids, each of which must resolve to a custom field with an
     * SLA-success percent value. Empty parts are skipped, so "a--b" yields a and b, while "-"
     * yields nothing and is reported as required. An id that is unknown or not a custom field is
     * reported by its id. A field that getPercentStatVal rejects is reported by its display name.
     */
    public @Nullable List<SlaSuccessPercentStatVal> validateSlaGauges(String prefName, @Nullable String slaFieldIds, SlaSuccessGaugeType gaugeType) {
        if (null == slaFieldIds || StringUtils.isBlank(slaFieldIds)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.sla-fields"));
        }

        final List<SlaSuccessPercentStatVal> result = new ArrayList<>();
        for (String fieldId : slaFieldIds.split(Pattern.quote("-"))) {
            if (StringUtils.isBlank(fieldId)) { continue; }
            NavigableField field = fieldsHelper.tryNavigableField(fieldId, ctx.user);
            if (null == field || !(field instanceof CustomField)) {
                return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.sla-field", fieldId));
            }
            try {
                result.add(gaugeType.getPercentStatVal((CustomField) field));
            } catch (InternalException e) {
                return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.sla-field", Msg.fieldName(field)));
            }
        }
        if (result.isEmpty()) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.sla-fields"));
        }

        return Immutable.immutableListCopy(result);
    }

    /**
     * The id must parse as an integer. The smart filter must then be valid in this rich filter and
     * must carry label tags; failures from either step are reported through the
     * SmartFilterException.
     */
    public @Nullable SmartFilter validateLabeledSmartFilter(String prefName, @Nullable String smartFilterIdStr, RichFilterDef richFilter) {
        if (null == smartFilterIdStr || StringUtils.isBlank(smartFilterIdStr)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.smart"));
        }

        Integer filterId = Utils.tryParseInt(smartFilterIdStr);
        if (null == filterId) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.smart.id", smartFilterIdStr));
        }

        try {
            final SmartFilter smartFilter = filtersHelper.getValidSmartFilter(filterId, richFilter);
            return filtersHelper.validateSmartFilterTags(smartFilter, SmartFilterDef.TagTypes.LABELS);
        } catch (SmartFilterException e) {
            return error(prefName, e);
        }
    }

    /**
     * Parses the smart filter id like validateLabeledSmartFilter, but builds a statistics axis
     * from the smart stat type. includeNone is passed to that axis. Failures are reported with the
     * exception's message object.
     */
    public @Nullable SmartFilterStatAxis validateSmartFilterAxis(String prefName,
                                                                 @Nullable String smartFilterIdStr,
                                                                 boolean includeNone,
                                                                 RichFilterDef richFilter)
    {
        if (null == smartFilterIdStr || StringUtils.isBlank(smartFilterIdStr)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.smart"));
        }

        Integer smartFilterId = Utils.tryParseInt(smartFilterIdStr);
        if (null == smartFilterId) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.smart.id", smartFilterIdStr));
        }
        try {
            final SmartStatType statType = statTypeHelper.getSmartStatType(smartFilterId, richFilter);
            return statType.getSmartStatAxis(includeNone);
        } catch (SmartFilterException e) {
            return error(prefName, e.getMsg());
        }
    }

    /**
     * Accepts any date mapper except worklog-terms mappers. A rejected mapper is reported under
     * prefName with the original input string.
     */
    public @Nullable DateMapper validateCvsRDateMapper(String prefName, @Nullable String input) {
        @Nullable DateMapper dateMapper = validateDateMapper(prefName, input);
        if (dateMapper == null) {
            return null;
        }
        if (dateMapper instanceof WorklogTermsDateMapper) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.date-field", Utils.nn(input)));
        }
        return dateMapper;
    }

    /**
     * A blank input is reported as a missing date field. Plugin and parse failures from
     * dateSearchHelper are reported with the exception.
     */
    public @Nullable DateMapper validateDateMapper(String prefName, @Nullable String input) {
        if (null == input || StringUtils.isBlank(input)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.date-field"));
        }

        try {
            return dateSearchHelper.parseDateMapper(input, ctx.user);
        } catch (RichPluginException | DateMapperValidationException e) {
            return error(prefName, e);
        }
    }

    /**
     * The key must equal a TimeSlice key exactly. A blank key is reported as missing rather than
     * defaulted.
     */
    public @Nullable TimeSlice validateFrequency(String prefName, @Nullable String key) {
        if (StringUtils.isBlank(key)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.frequency"));
        }

        for (TimeSlice slice : TimeSlice.values()) {
            if (slice.getKey().equals(key)) {
                return slice;
            }
        }

        return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.frequency", key));
    }

    /**
     * Adds the rule that the chart cannot use hourly slices. A null frequency (already reported)
     * is returned as null, because only HOUR is rejected here.
     */
    public @Nullable TimeSlice validateFrequencyCreatedVsResolved(String prefName, @Nullable String key) {
        TimeSlice frequency = validateFrequency(prefName, key);
        if (frequency != TimeSlice.HOUR) {
            return frequency;
        }
        return error(prefName, Msg.of("com.ixderix.qrf.error.invalid.frequency.dateonly.cvsr"));
    }

    /**
     * Same hourly rule as the created-versus-resolved variant, with the time-series message.
     */
    public @Nullable TimeSlice validateFrequencyTimeSeries(String prefName, @Nullable String key) {
        TimeSlice frequency = validateFrequency(prefName, key);
        if (frequency != TimeSlice.HOUR) {
            return frequency;
        }
        return error(prefName, Msg.of("com.ixderix.qrf.error.invalid.frequency.dateonly.series"));
    }

    /**
     * A blank range type defaults to INTERVALS. Any other value must match a RangeType key
     * exactly.
     */
    public @Nullable RangeType validateRangeType(String prefName, @Nullable String rangeTypeStr) {
        if (null == rangeTypeStr || StringUtils.isBlank(rangeTypeStr)) {
            return RangeType.INTERVALS;
        } else {
            for (RangeType rangeType : RangeType.values()) {
                if (rangeType.getKey().equals(rangeTypeStr)) {
                    return rangeType;
                }
            }
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.rangeType", rangeTypeStr));
        }
    }

    /**
     * Always returns a number, so that callers can keep building an axis after an error. For
     * example, with minDuration 1: "0" reports non-positive and returns 1, "150" reports too-big
     * and returns 100, "abc" reports invalid and returns -1, and a blank value returns 30 with no
     * error.
     */
    public int validateDuration(String prefName, @Nullable String durationStr, int minDuration) {
        if (StringUtils.isNotBlank(durationStr)) {
            try {
                int value = Integer.parseInt(durationStr);
                if (value < minDuration) {
                    if (minDuration == 1) {
                        error(prefName, Msg.of("com.ixderix.qrf.error.invalid.duration.non-positive"));
                    } else {
                        error(prefName, Msg.text("com.ixderix.qrf.error.invalid.duration.too-small", minDuration));
                    }
                    return minDuration;
                } else if (value > MAXIMUM_DURATION) {
                    error(prefName, Msg.text("com.ixderix.qrf.error.invalid.duration.too-big", MAXIMUM_DURATION));
                    return MAXIMUM_DURATION;
                }
                return value;
            } catch (NumberFormatException e) {
                error(prefName, Msg.text("com.ixderix.qrf.error.invalid.duration", durationStr));
                return -1;
            }
        } else {
            return DEFAULT_DURATION;
        }
    }

    /**
     * A blank bound is reported as required. DateBound.valueOf parses the string, and a bound with
     * a duration must also satisfy jqlDateSupport.isDuration. Every failure, whether from parsing
     * or from the duration check, is reported with the same invalid-date message naming the input.
     */
    public @Nullable DateBound validateDateBound(String prefName, @Nullable String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.date.required"));
        }
        try {
            DateBound bound = DateBound.valueOf(dateStr);
            if (bound.hasDuration() && !jqlDateSupport.isDuration(bound.stringValue)) {
                throw new RuntimeException(); // reported below as an invalid date
            }
            return bound;
        } catch (Exception e) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.date", dateStr));
        }
    }

    /**
     * Matches the lowercased enum constant name against the input exactly, so "past" matches PAST
     * but "PAST" does not. toLowerCase here uses the default locale.
     */
    public @Nullable TimeDirection validateDirection(String prefName, @Nullable String direction) {
        if (StringUtils.isBlank(direction)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.direction"));
        }
        for (TimeDirection kind : TimeDirection.values()) {
            if (kind.toString().toLowerCase().equals(direction)) {
                return kind;
            }
        }
        return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.direction", direction));
    }

    /**
     * A blank key falls back to ChartDisplayType.DEFAULT. Any other key must match exactly.
     */
    public @Nullable ChartDisplayType validateChartDisplayType(String prefName, @Nullable String displayTypeKey) {
        if (StringUtils.isBlank(displayTypeKey)) { return ChartDisplayType.DEFAULT; }
        for (ChartDisplayType type : ChartDisplayType.values()) {
            if (type.getKey().equals(displayTypeKey)) {
                return type;
            }
        }

        return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.chart.display-type", displayTypeKey));
    }

    /**
     * Same as the validateDateTimeAxis overload that takes a stat type, but the caller names the
     * duration, direction and date preferences, so interval errors are reported under that chart's
     * own preference keys.
     */
    public @Nullable SingleDateStatAxis validateDateTimeAxis2d(
        String freqPrefName, @Nullable DateStatType statType,
        @Nullable TimeSlice frequency, @Nullable RangeType rangeType,
        String durationPrefName, @Nullable String duration,
        String directionPrefName, @Nullable String direction,
        String fromPrefName, @Nullable String from,
        String toPrefName, @Nullable String to,
        @Nullable ChartDisplayType displayType) {
        if (rangeType == null) {
            return null;
        }
        return validateDateTimeAxis(
                freqPrefName, statType,
                frequency,
                validateTimeInterval(freqPrefName, frequency, rangeType,
                        durationPrefName, duration,
                        directionPrefName, direction,
                        fromPrefName, from, toPrefName, to),
                displayType);
    }

    /**
     * The interval errors here are reported under the fixed names "duration", "direction",
     * "startDate" and "endDate". A null range type (already reported) ends validation without
     * building intervals.
     */
    public @Nullable SingleDateStatAxis validateDateTimeAxis(String freqPrefName, @Nullable DateStatType statType,
                                                             @Nullable TimeSlice frequency, @Nullable RangeType rangeType,
                                                             @Nullable String duration,
                                                             @Nullable String direction,
                                                             @Nullable String from, @Nullable String to,
                                                             @Nullable ChartDisplayType displayType)
    {
        if (rangeType == null) {
            return null;
        }
        return validateDateTimeAxis(freqPrefName, statType, frequency,
                                    validateTimeInterval(freqPrefName, frequency, rangeType, duration, direction, from, to),
                                    displayType);
    }

    /**
     * Inputs that are already null mean an earlier validation failed, so null is returned without
     * a new message. A date-only field with hourly slices is rejected. The intervals are validated
     * before this step, so both problems can be reported in the same request.
     */
    private @Nullable SingleDateStatAxis validateDateTimeAxis(String freqPrefName, @Nullable DateStatType statType,
                                                              @Nullable TimeSlice frequency,
                                                              @Nullable TimeIntervals timeIntervals,
                                                              @Nullable ChartDisplayType displayType)
    {
        if (null == statType || null == frequency || null == timeIntervals) {
            return null;
        }
        if ((statType.getDateSearchType() == DateSearchType.DATE) && (frequency == TimeSlice.HOUR)) {
            return error(freqPrefName, Msg.of("com.ixderix.qrf.error.invalid.frequency.dateonly.field"));
        }
        if (null == displayType) {
            return null;
        }
        return statType.getDateStatAxis(timeIntervals, displayType);
    }

    /**
     * Wraps the date mapper in the matching stat type. Only issue-terms and worklog-terms mappers
     * are accepted: any other mapper class throws AssertionError instead of reporting an error, so
     * callers must pass one of these two kinds.
     */
    public @Nullable SingleDateStatAxis validateDateTimeAxis(String freqPrefName, @Nullable DateMapper dateMapper,
                                                             @Nullable TimeSlice frequency, @Nullable RangeType rangeType,
                                                             @Nullable String duration,
                                                             @Nullable String direction,
                                                             @Nullable String from, @Nullable String to,
                                                             @Nullable ChartDisplayType displayType)
    {
        if (rangeType == null || null == dateMapper) {
            return null;
        }

        final DateStatType statType;

        if (dateMapper instanceof IssueTermsDateMapper) {
            statType = new IssueTermsDateStatType((IssueTermsDateMapper) dateMapper);
        } else if (dateMapper instanceof WorklogTermsDateMapper) {
            statType = new WorklogTermsDateStatType((WorklogTermsDateMapper) dateMapper);
        } else {
            throw new AssertionError(dateMapper);
        }

        return validateDateTimeAxis(freqPrefName,
                                    statType,
                                    frequency,
                                    validateTimeInterval(freqPrefName, frequency, rangeType, duration, direction, from, to),
                                    displayType);
    }

    /**
     * Builds a time-series axis from validated series. Interval errors are reported under the
     * default duration and date preference names.
     */
    public @Nullable TimeSeriesAxis validateTimeSeriesAxis(String freqPrefName,
                                                           @Nullable List<? extends TimeSeries> timeSeries, @Nullable TimeSlice frequency,
                                                           @Nullable RangeType rangeType,
                                                           @Nullable String duration, @Nullable String direction,
                                                           @Nullable String from, @Nullable String to,
                                                           @Nullable ChartDisplayType displayType)
    {
        if (rangeType == null) {
            return null;
        }

        return validateTimeSeriesAxis(freqPrefName, timeSeries, frequency,
                                      validateTimeInterval(freqPrefName, frequency, rangeType, duration, direction, from, to),
                                      displayType);
    }

    /**
     * Hourly slices are rejected first, even when other inputs are null. Series data is aggregated
     * by date, so finer slices are not offered here.
     */
    private @Nullable TimeSeriesAxis validateTimeSeriesAxis(final String freqPrefName,
                                                            @Nullable List<? extends TimeSeries> timeSeries,
                                                            @Nullable TimeSlice frequency,
                                                            @Nullable TimeIntervals timeIntervals,
                                                            @Nullable final ChartDisplayType displayType)
    {
        if (frequency == TimeSlice.HOUR) {
            return error(freqPrefName, Msg.of("com.ixderix.qrf.error.invalid.frequency.dateonly.series"));
        }
        if (null == timeSeries || null == frequency || null == timeIntervals || null == displayType) {
            return null;
        }

        return new TimeSeriesAxis(timeIntervals, timeSeries, displayType);
    }

    private @Nullable TimeIntervals validateTimeInterval(String freqPrefName,
                                                         @Nullable TimeSlice frequency, @Nullable RangeType rangeType,
                                                         @Nullable String durationStr, @Nullable String directionStr,
                                                         @Nullable String from, @Nullable String to)
    {
        // Supplies the default preference names used by the public axis validators.
        return validateTimeInterval(freqPrefName, frequency, rangeType,
                                    "duration", durationStr,
                                    "direction", directionStr,
                                    "startDate", from,
                                    "endDate", to);
    }

    /**
     * Builds the time buckets for an axis. INTERVALS counts back or forward from the request time
     * by the validated duration, and returns without the count check because validateDuration
     * already caps the duration at 100. BETWEEN_DATES uses validated start and end bounds. The
     * named calendar ranges are derived from the request time. Any range yielding more than
     * MAXIMUM_DURATION intervals is reported, for example one year at daily frequency.
     */
    private @Nullable TimeIntervals validateTimeInterval(String freqPrefName,
                                                         @Nullable TimeSlice frequency, @Nullable RangeType rangeType,
                                                         String durationPrefName, @Nullable String durationStr,
                                                         String directionPrefName, @Nullable String directionStr,
                                                         final String fromPrefName, @Nullable String from,
                                                         final String toPrefName, @Nullable String to)
    {
        if (rangeType == null || frequency == null) {
            return null;
        }

        final TimeIntervals intervals;
        switch (rangeType) {
            case INTERVALS: {
                // The duration is never null: it is a clamped number or -1. Only the direction can
                // stop interval building here.
                int duration = validateDuration(durationPrefName, durationStr, 1);

                TimeDirection direction = validateDirection(directionPrefName, directionStr);
                if (direction == null) {
                    return null;
                }
                return new FixedTimeIntervals(duration, frequency, direction, getRequestDateTime());
            }
            case BETWEEN_DATES: {
                Pair<ZonedDateTime, ZonedDateTime> dateBound = validateDateBounds(fromPrefName, toPrefName, from, to);
                if (dateBound == null) {
                    return null;
                }
                intervals = new BoundedTimeIntervals(dateBound.getLeft(), dateBound.getRight(), frequency, getRequestDateTime());
                break;
            }
            case THIS_MONTH:
            case THIS_QUARTER:
            case THIS_YEAR:
            case LAST_MONTH:
            case LAST_QUARTER:
            case LAST_YEAR: {
                // Start and end are both derived from getRequestDateTime, which uses the fixed
                // request timestamp, so the several calls agree on the same current moment.
                ZonedDateTime startTime = rangeType.getStartDateForDateRange(getRequestDateTime());
                ZonedDateTime endTime = rangeType.getEndDateForDateRange(getRequestDateTime());
                intervals = new BoundedTimeIntervals(startTime, endTime, frequency, getRequestDateTime());
                break;
            }
            default: {
                throw new AssertionError(rangeType);
            }
        }
        if (intervals.getCount() > MAXIMUM_DURATION) {
            return error(freqPrefName, Msg.of("com.ixderix.qrf.error.invalid.frequency.duration.too-big"));
        }
        return intervals;
    }

    /**
     * Builds the created-versus-resolved axis as three synthetic series: the start-date series,
     * the end-date series and a trend series. A blank stat key means an issue count. Any other
     * stat value must be a hit count or a field sum, and work-ratio, SLA-field and
     * request-feedback values are rejected first. The direction is always past.
     */
    public @Nullable TimeSeriesAxis validateCreatedVsResolvedAxis(String freqPrefName,
                                                                  @Nullable DateMapper startDateKey,
                                                                  @Nullable DateMapper endDateKey,
                                                                  @Nullable TimeSlice frequency,
                                                                  @Nullable RangeType rangeType,
                                                                  @Nullable String durationStr,
                                                                  @Nullable String from,
                                                                  @Nullable String to,
                                                                  @Nullable ChartDisplayType displayType,
                                                                  String statValPrefName,
                                                                  @Nullable String statValKey)
    {
        SeriesValue seriesVal;
        StatisticValue statVal;
        if (StringUtils.isBlank(statValKey)) {
            statVal = IssueCountStatVal.INSTANCE;
            seriesVal = SeriesValue.ofIssueCount(IssueCountStatVal.INSTANCE);
        } else {
            statVal = validateStatVal(statValPrefName, statValKey, null);
            if (null == statVal) {
                seriesVal = null;
            } else {
                if (statVal.test(p -> p.workRatio().slaField().reqFeedback().elseFalse())) {
                    return error(statValPrefName, Msg.text("com.ixderix.qrf.error.invalid.stat-vals.created-vs-resolved", statVal.getName()));
                }
                // A hit count maps to an issue-count series and a field sum maps to a field-sum
                // series. Any other kind maps to null and is reported.
                seriesVal = statVal.map(m -> m.hitCount(SeriesValue::ofIssueCount)
                                              .fieldSum(SeriesValue::ofFieldSum)
                                              .orElse(null));
                if (null == seriesVal) {
                    return error(statValPrefName, Msg.text("com.ixderix.qrf.error.invalid.stat-vals.created-vs-resolved", statVal.getName()));
                }
            }
        }
        if (frequency == TimeSlice.HOUR) {
            return error(freqPrefName, Msg.of("com.ixderix.qrf.error.invalid.frequency.dateonly.series"));
        }
        // A null rangeType makes validateTimeInterval return null,
        // so the axis is then skipped below.
        TimeIntervals intervals = validateTimeInterval(freqPrefName, frequency, rangeType, durationStr, TimeDirection.PAST.getKey(), from, to);
        // Any missing piece means an earlier step already reported a problem or could not run, so
        // no axis is built.
        if (null == frequency || null == displayType || null == seriesVal
            || null == statVal || null == rangeType || null == intervals
            || null == startDateKey || null == endDateKey) {
            return null;
        }
        // The trend series is named for unresolved issues only when the keys are exactly "created"
        // and "resolutiondate". Any other pair of date fields gets the unfinished-trend name.
        final boolean isCreatedVsResolved = startDateKey.getDateMapperKey().keyString.equals("created")
                                            && endDateKey.getDateMapperKey().keyString.equals("resolutiondate");
        final List<TimeSeries> timeSeries = Immutable.immutableList(new SyntheticTimeSeries(startDateKey.getDisplayName(), "#DE350B", startDateKey, seriesVal, statVal, SeriesFilterClause.EMPTY_FILTER_CLAUSE),
                                                          new SyntheticTimeSeries(endDateKey.getDisplayName(), "#00875A", endDateKey, seriesVal, statVal, SeriesFilterClause.EMPTY_FILTER_CLAUSE),
                                                          new SyntheticTimeSeries(isCreatedVsResolved ? Msg.of("com.ixderix.qrf.gadget.created-vs-resolved.unresolved-trend.name") : Msg.of("com.ixderix.qrf.gadget.created-vs-resolved.unfinished-trend.name"), "#0052CC", DateMapperKey.UNRESOLVED_TREND, seriesVal, statVal, SeriesFilterClause.EMPTY_FILTER_CLAUSE));
        final Msg axisName;
        // Compares by identity, so the issue-count axis name is used when statVal is the shared
        // IssueCountStatVal instance. Any other value adds its own name to the axis title.
        if (statVal == IssueCountStatVal.INSTANCE) {
            axisName = Msg.text("com.ixderix.qrf.created-vs-resolved.axis-name.issues", startDateKey.getDisplayName(), endDateKey.getDisplayName());
        } else {
            axisName = Msg.text("com.ixderix.qrf.created-vs-resolved.axis-name", startDateKey.getDisplayName(), endDateKey.getDisplayName(), statVal.getName());
        }
        return new TimeSeriesAxis(intervals, timeSeries, displayType, axisName);

    }

    /**
     * Validates both bounds before checking either result, so both can be reported at once. A
     * date-only end bound is moved forward one day, which makes the end exclusive. Picking the
     * same calendar day for both bounds therefore gives midnight to the next midnight and passes.
     * A relative end bound is not moved. The start must be strictly earlier, and an ordering error
     * is reported under fromName.
     */
    public @Nullable Pair<ZonedDateTime, ZonedDateTime> validateDateBounds(final String fromName, final String toName,
                                                                            @Nullable String fromStr, @Nullable String toStr)
    {
        DateBound from = validateDateBound(fromName, fromStr);
        DateBound to = validateDateBound(toName, toStr);
        if (from == null || to == null) {
            return null;
        }
        ZonedDateTime startTime = toDateTime(from);
        ZonedDateTime endTime = toDateTime(to).plusDays(to.hasDate() ? 1 : 0);
        if (!startTime.isBefore(endTime)) {
            return error(fromName, Msg.of("com.ixderix.qrf.error.invalid.start-date.after-end-date"));
        }
        return new ImmutablePair<>(startTime, Utils.nn(endTime));
    }

    /**
     * Upper limit is checked before positivity. For example, with maximum 50: "80" reports
     * over-limit and returns 50, "0" or "-3" reports and returns the default, and "x" reports a
     * bounded or unbounded not-a-number message and returns the default. A blank value returns the
     * default silently.
     */
    public int validateMaxResults(String prefName, @Nullable String numberStr, int defaultValue, @Nullable Integer maximumValue) {
        if (StringUtils.isNotBlank(numberStr)) {
            try {
                int validatedNum = Integer.parseInt(numberStr);
                if (null != maximumValue && validatedNum > maximumValue) {
                    error(prefName, Msg.text("gadget.common.num.overlimit", maximumValue));
                    return maximumValue;
                } else if (validatedNum <= 0) {
                    error(prefName, Msg.of("gadget.common.num.negative"));
                    return defaultValue;
                }
                return validatedNum;
            } catch (NumberFormatException e) {
                final Msg message;
                if (null != maximumValue) {
                    message = Msg.text("com.ixderix.qrf.gadget.pref.max.nan.bounded.msg", maximumValue);
                } else {
                    message = Msg.text("com.ixderix.qrf.gadget.pref.max.nan.unbounded.msg");
                }
                error(prefName, message);
            }
        }
        return defaultValue;
    }

    /**
     * Clamps to an inclusive range. For example, with minimum 2 and maximum 20: "25" returns 20,
     * "1" returns 2 and "x" returns the default, each with an error. A blank value returns the
     * default with no error.
     */
    public int validateMaxSlices(String prefName, @Nullable String numberStr, int defaultValue, int minimumValue, int maximumValue) {
        if (StringUtils.isNotBlank(numberStr)) {
            try {
                final int validatedNum = Integer.parseInt(numberStr);
                if (validatedNum > maximumValue) {
                    error(prefName, Msg.text("gadget.common.num.overlimit", maximumValue));
                    return maximumValue;
                } else if (validatedNum < minimumValue) {
                    error(prefName, Msg.text("com.ixderix.qrf.gadget.pref.max.underlimit.msg", minimumValue));
                    return minimumValue;
                }
                return validatedNum;
            } catch (NumberFormatException e) {
                error(prefName, Msg.text("com.ixderix.qrf.gadget.pref.max.limits.inclusive.msg", minimumValue, maximumValue));
            }
        }
        return defaultValue;
    }

    /**
     * A null rich filter yields null with no error. The key, which may be null, is parsed by
     * splitTypeHelper. A worklog date axis additionally needs a worklog-compatible split. Both
     * parse and compatibility failures reach the same MsgException report.
     */
    public @Nullable SplitType validateSplitType(String prefName, @Nullable String key,
                                                 @Nullable RichFilterDef richFilter, @Nullable StatAxis<?> statAxis)
    {
        if (null == richFilter) { return null; }
        try {
            final SplitType splitType = splitTypeHelper.parseSplitType(key, richFilter, ctx.user);
            if (statAxis instanceof WorklogDateStatAxis && !splitType.isWorklogCompatible()) {
                throw SplitTypeValidationException.incompatible(statAxis);
            }
            return splitType;
        } catch (MsgException e) {
            return error(prefName, e);
        }
    }

    /**
     * Requires a real split. Both a failed parse and the none split are reported as missing. When
     * parsing has already failed, this adds the required message after the parse error.
     */
    public void validateSplitTypeStrict(String prefName, @Nullable String key, @Nullable RichFilterDef richFilter) {
        SplitType st = validateSplitType(prefName, key, richFilter, null);
        if (st == null || st == SplitTypeNone.SINGLETON) {
            error(prefName, Msg.of("com.ixderix.qrf.error.required.stat-type"));
        }
    }

    /**
     * A blank key is reported even without a rich filter. A null rich filter after that yields
     * null with no further check.
     */
    public @Nullable StatType validateStatType(String prefName, @Nullable String key, @Nullable RichFilterDef richFilter) {
        if (null == key || StringUtils.isBlank(key)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.stat-type"));
        } else if (null == richFilter) { return null; }
        try {
            return statTypeHelper.parseStatType(key, richFilter, ctx.user);
        } catch (MsgException e) {
            return error(prefName, e);
        }
    }

    /**
     * The rich filter may be null and is passed through. statValsHelper decides which keys still
     * resolve without one.
     */
    public @Nullable StatisticValue validateStatVal(String prefName, @Nullable String key, @Nullable RichFilterDef richFilter) {
        if (null == key || StringUtils.isBlank(key)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.setting"));
        }
        try {
            return statValsHelper.parseStatVal(key, richFilter, ctx.user);
        } catch (MsgException e) {
            return error(prefName, e);
        }
    }

    /**
     * Skips the extra rule when the preference already has any field error. Work-ratio, SLA-field
     * and request-feedback values are rejected for gauges.
     */
    public @Nullable StatisticValue validateGaugeStatVal(final String prefName, @Nullable final String key,
                                                         @Nullable final RichFilterDef richFilter) {
        final StatisticValue statVal = validateStatVal(prefName, key, richFilter);
        if (null == statVal || errors.hasFieldError(prefName)) { return statVal; }
        if (statVal.test(p -> p.workRatio().slaField().reqFeedback().elseFalse())) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.stat-vals.gauge", statVal.getName()));
        }
        return statVal;
    }

    /**
     * Same early return as the gauge check, with the same three rejected value kinds and a
     * pie-chart message.
     */
    public @Nullable StatisticValue validatePieChartStatVal(final String prefName,
                                                            @Nullable final String key,
                                                            @Nullable final RichFilterDef richFilter)
    {
        final StatisticValue statVal = validateStatVal(prefName, key, richFilter);
        if (null == statVal || errors.hasFieldError(prefName)) { return statVal; }
        if (statVal.test(p -> p.workRatio().slaField().reqFeedback().elseFalse())) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.stat-vals.pie-chart", statVal.getName()));
        }
        return statVal;
    }

    /**
     * Applies three checks in order. First, the same three value kinds are rejected. Second, the
     * value must suit the axis: an issue-terms axis accepts hit count, field sum, time-tracking
     * sum, worklog and custom values, and a worklog axis accepts only worklog values. Third, only
     * hit count, field sum, time-tracking sum, worklog attribute sum and worklog count pass the
     * final check. A custom value can therefore pass the axis check and still be rejected.
     */
    public @Nullable StatisticValue validateDateChartStatVal(final String prefName,
                                                             @Nullable final String key,
                                                             @Nullable final SingleDateStatAxis dateAxis,
                                                             @Nullable final RichFilterDef richFilter)
    {
        final StatisticValue statVal = validateStatVal(prefName, key, richFilter);
        if (null == statVal || errors.hasFieldError(prefName)) { return statVal; }
        if (statVal.test(p -> p.workRatio().slaField().reqFeedback().elseFalse())) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.stat-vals.date-bar-chart", statVal.getName()));
        }
        // && binds tighter than ||, so the check reads as (issue-terms axis and not accepted) or
        // (worklog axis and not accepted). Other axes, and a null axis, skip it.
        if (dateAxis instanceof IssueTermsDateStatAxis
            && !statVal.test(t -> t.hitCount().fieldSum().timeTrackingSum().worklog().customStatVal().elseFalse())
            || dateAxis instanceof WorklogDateStatAxis
               && !statVal.test(t -> t.worklog().elseFalse())) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.stat-vals.date-bar-chart.incompatible", Utils.nn(dateAxis).getAxisName()));
        }
        if (statVal.test(p -> p.hitCount().fieldSum().timeTrackingSum().worklogAttrSum().worklogCount().elseFalse())) {
            return statVal;
        }

        return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.stat-vals.date-bar-chart", statVal.getName()));
    }

    /**
     * Uses the same axis compatibility rule as date charts, then rejects only work-ratio and
     * request-feedback values. Unlike gauges, SLA-field values are allowed here.
     */
    public @Nullable StatisticValue validateFlexiChartStatVal(final String prefName,
                                                              @Nullable final String key,
                                                              @Nullable final RichFilterDef richFilter,
                                                              @Nullable final StatAxis<?> statAxis)
    {
        final StatisticValue statVal = validateStatVal(prefName, key, richFilter);
        if (null == statVal || errors.hasFieldError(prefName)) { return statVal; }
        if (statAxis instanceof IssueTermsDateStatAxis
            && !statVal.test(t -> t.hitCount().fieldSum().timeTrackingSum().worklog().customStatVal().elseFalse())
            || statAxis instanceof WorklogDateStatAxis
               && !statVal.test(t -> t.worklog().elseFalse())) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.stat-vals.date-bar-chart.incompatible", Utils.nn(statAxis).getAxisName()));
        }
        if (statVal.test(p -> p.workRatio().reqFeedback().elseFalse())) {
            return error(prefName, Msg.text("com.ixderix.qrf.error.invalid.stat-vals.flexi-chart", statVal.getName()));
        }
        return statVal;
    }

    /**
     * Checked only when the layout preference has no earlier error and a layout was given. A null
     * layout passes silently.
     */
    public void validateFlexiChartIntervalLayout(final String prefName, @Nullable final String layout) {
        if (errors.hasFieldError(prefName) || layout == null) { return; }
        if (!TIME_INTERVAL_ALLOWED_CHARTS.contains(layout)) {
            error(prefName, Msg.text("com.ixderix.qrf.error.invalid.date-mapper.flexi-chart-layout"));
        }
    }

    /**
     * Only checks that a layout is present; its value is not checked here.
     */
    public void validateChartLayout(final String prefName, @Nullable final String layout) {
        if (null == layout || StringUtils.isBlank(layout)) {
            error(prefName, Msg.of("com.ixderix.qrf.error.required.setting"));
        }
    }

    /**
     * Returns whether the layout is a 2D chart, so the caller can branch on the result as well as
     * on the recorded error.
     */
    public boolean validate2DChart(final String prefName, @Nullable final String layout) {
        if (null == layout || StringUtils.isBlank(layout)) {
            error(prefName, Msg.of("com.ixderix.qrf.error.required.setting"));
            return false;
        }
        if (!CHARTS_2D.contains(layout)) {
            error(prefName, Msg.text("com.ixderix.qrf.error.invalid.stat-type.flexi-chart-layout", layout));
            return false;
        }
        return true;
    }

    /**
     * Parses a key list into several statistic values through statValsHelper. The rich filter may
     * be null.
     */
    public @Nullable List<StatisticValue> validateMultiStatVal(final String prefName,
                                                               @Nullable final String keys,
                                                               @Nullable final RichFilterDef richFilter)
    {
        if (null == keys || StringUtils.isBlank(keys)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.setting"));
        }
        try {
            return statValsHelper.parseMultiStatVals(keys, richFilter, ctx.user);
        } catch (MsgException e) {
            return error(prefName, e);
        }
    }

    /**
     * Rejects the whole list if any entry is a work-ratio, SLA-field or request-feedback value,
     * and names that entry in the message. The cast adapts error(...)'s result to the list type.
     */
    public @Nullable List<StatisticValue> validateGaugeStatVals(final String prefName,
                                                                @Nullable final String keys,
                                                                @Nullable final RichFilterDef richFilter)
    {
        List<StatisticValue> statVals = validateMultiStatVal(prefName, keys, richFilter);
        if (null == statVals || errors.hasFieldError(prefName)) { return statVals; }

        return statVals.stream()
                       .filter(StatValVisitor.test(p -> p.workRatio().slaField().reqFeedback().elseFalse()))
                       .findAny()
                       .map(sv -> Msg.text("com.ixderix.qrf.error.invalid.stat-vals.gauge", sv.getName()))
                       .map(error -> (List<StatisticValue>) error(prefName, error))
                       .orElse(statVals);
    }

    /**
     * A blank key is reported as missing. An unknown key is reported from the orElseGet branch, so
     * the error is raised only when AxisType.forKey finds nothing.
     */
    public @Nullable AxisType validateAxisType(String prefName, @Nullable String key) {
        if (null == key || StringUtils.isBlank(key)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.value-type"));
        }
        return AxisType.forKey(key).orElseGet(
                () -> error(prefName, Msg.text("com.ixderix.qrf.error.invalid.value-type", key))
        );
    }

    /**
     * Parses "-"-separated time-series ids, for example "4-9", and validates each series of the
     * rich filter in order. For each series: a label is required, then the date mapper, value,
     * statistic value and filter clause are checked, and the value's axis type must match axisType
     * when one is given. Repeated ids give repeated entries. The first failing series stops the
     * whole list.
     */
    public @Nullable List<ValidTimeSeries> validateTimeSeries(String prefName,
                                                              @Nullable String ids,
                                                              RichFilterDef richFilter,
                                                              @Nullable AxisType axisType)
    {
        if (null == ids || StringUtils.isBlank(ids)) {
            return error(prefName, Msg.of("com.ixderix.qrf.error.required.time-series"));
        }

        try {
            final List<ValidTimeSeries> validSeries = Utils.nnl(
                Func.get(Exception.class, wrapper -> TIME_SERIES_SEPARATOR.splitAsStream(ids)
                                                                          .map(Integer::valueOf)
                                                                          .map(wrapper.func(id -> richFilter.getTimeSeries().stream()
                                                                                                            .filter(ts -> ts.getId().equals(id))
                                                                                                            .findAny()
                                                                                                            .orElseThrow(() -> TimeSeriesValidationException.invalidId(id))
                                                                          ))
                                                                          .map(wrapper.func(timeSeries -> {
                                                                              if (StringUtils.isBlank(timeSeries.getLabel())) {
                                                                                  throw TimeSeriesValidationException.unlabeled(timeSeries.getId());
                                                                              }

                                                                              DateMapper series = validateSeriesDateMapper(timeSeries);
                                                                              SeriesValue value = validateSeriesValue(timeSeries, richFilter);
                                                                              StatisticValue statVal = validateSeriesStatVal(timeSeries, series, value);
                                                                              SeriesFilterClause filterClause = validateSeriesFilter(timeSeries);
                                                                              if (null != axisType && value.getAxisType() != axisType) {
                                                                                  throw TimeSeriesValidationException.invalid(timeSeries, Msg.of(
                                                                                      "com.ixderix.qrf.gadget.pref.time-series.error.type.invalid"));
                                                                              }
                                                                              return ValidTimeSeries.of(timeSeries, series, value, statVal, filterClause);
                                                                          }))
                                                                          .collect(Utils.toImmutableList())
                )
            );

            // Reached when the id string produced no series, which is reported as the
            // required-series message.
            if (validSeries.isEmpty()) {
                throw TimeSeriesValidationException.required();
            }

            return validSeries;
        } catch (TimeSeriesValidationException | RichPluginException e) {
            return error(prefName, e);
        } catch (Exception e) {
            error(prefName, Msg.text("com.ixderix.qrf.error.invalid.time-series", ids));
            return null;
        }
    }

    /**
     * Checks only the syntax of the series filter JQL. Clause and series-filter failures both
     * become the same no-detail message tied to the series.
     */
    private SeriesFilterClause validateSeriesFilter(TimeSeriesDef timeSeries) throws TimeSeriesValidationException {
        try {
            @Nullable String filterJql = timeSeries.getFilterJql();
            ValidClause jqlClause = jqlHelper.validateClauseSyntax(filterJql);
            return queryHelper.getSeriesFilterClause(jqlClause);
        } catch (JqlClauseValidationException | SeriesFilterClauseValidationException e) {
            throw TimeSeriesValidationException.invalid(timeSeries, Msg.of("com.ixderix.qrf.error.invalid.jql.clause.no-detail"));
        }
    }

    /**
     * The series key is trimmed first, so a key of only whitespace counts as missing. Parse errors
     * are wrapped with their detail. RichPluginException is passed on to validateTimeSeries.
     */
    private DateMapper validateSeriesDateMapper(final TimeSeriesDef timeSeries) throws TimeSeriesValidationException, RichPluginException {
        final String key = StringUtils.trimToNull(timeSeries.getSeriesKey());
        if (null == key) {
            throw TimeSeriesValidationException.invalid(timeSeries, Msg.of(
                "com.ixderix.qrf.gadget.pref.time-series.error.series.none"));
        }

        try {
            return dateSearchHelper.parseDateMapper(key, ctx.user);
        } catch (DateMapperValidationException e) {
            throw TimeSeriesValidationException.invalid(timeSeries, Msg.text(
                "com.ixderix.qrf.gadget.pref.time-series.error.series.invalid", e.getMsg()));
        }
    }

    /**
     * Derives the statistic value from the series' date mapper and value. SLA mappers need SLA
     * field values and get the value tied to that mapper. SLA field values are refused with any
     * other mapper. Computed mappers accept only issue-count or numeric values that are not
     * request feedback. Outside the SLA case, only a StatValSeriesValue can supply the statistic
     * value, and any other value kind is reported by its key.
     */
    private static StatisticValue validateSeriesStatVal(final TimeSeriesDef timeSeries,
                                                        final DateMapper dateMapper,
                                                        final SeriesValue seriesVal)
        throws TimeSeriesValidationException
    {
        if (dateMapper instanceof SlaTermsDateMapper) {
            SlaTermsDateMapper slaDateMapper = (SlaTermsDateMapper) dateMapper;
            if (seriesVal instanceof SlaFieldSeriesValue) {
                SlaFieldSeriesValue slaSeriesValue = (SlaFieldSeriesValue) seriesVal;
                return slaSeriesValue.getStatVal(slaDateMapper);
            }
            throw TimeSeriesValidationException.invalid(timeSeries, Msg.of(
                "com.ixderix.qrf.error.invalid.series-val.sla-only"));
        } else if (seriesVal instanceof SlaFieldSeriesValue) {
            throw TimeSeriesValidationException.invalid(timeSeries, Msg.of(
                "com.ixderix.qrf.error.invalid.series-val.not-sla"));
        } else {
            if (dateMapper instanceof ComputedDateMapper) {
                if (!seriesVal.getAxisType().equals(AxisType.ISSUE_COUNT)
                    && !seriesVal.getAxisType().equals(AxisType.NUMERIC)) {
                    throw TimeSeriesValidationException.invalid(timeSeries, Msg.of(
                        "com.ixderix.qrf.error.invalid.series-val.not-computed"));
                } else if (seriesVal instanceof StatValSeriesValue) {
                    if (((StatValSeriesValue) seriesVal).getStatVal().getValueType() == ValueType.REQUEST_FEEDBACK) {
                        throw TimeSeriesValidationException.invalid(timeSeries, Msg.of(
                            "com.ixderix.qrf.error.invalid.series-val.not-computed"));
                    }
                }
            }
        }
        if (seriesVal instanceof StatValSeriesValue) {
            return ((StatValSeriesValue) seriesVal).getStatVal();
        }
        throw TimeSeriesValidationException.invalid(timeSeries, Msg.text(
            "com.ixderix.qrf.gadget.pref.time-series.error.value.invalid",
            seriesVal.getKey().keyString()));
    }


    /**
     * The value key is trimmed like the series key. Parse failures are wrapped into a
     * TimeSeriesValidationException carrying the helper's message.
     */
    private SeriesValue validateSeriesValue(final TimeSeriesDef timeSeries, final RichFilterDef richFilter)
        throws TimeSeriesValidationException, RichPluginException
    {
        final String key = StringUtils.trimToNull(timeSeries.getValueKey());
        if (null == key) {
            throw TimeSeriesValidationException.invalid(timeSeries, Msg.of(
                "com.ixderix.qrf.gadget.pref.time-series.error.value.none"));
        }

        try {
            return seriesValueHelper.parseSeriesVal(key, richFilter, ctx.user);
        } catch (SeriesValueValidationException e) {
            throw TimeSeriesValidationException.invalid(timeSeries, Msg.text(
                "com.ixderix.qrf.gadget.pref.time-series.error.value.invalid", e.getMsg()));
        }
    }

    /**
     * Uses the request's own timestamp, not the current clock, so every interval built for one
     * request shares the same current moment.
     */
    private ZonedDateTime getRequestDateTime() {
        return ZonedDateTime.ofInstant(ctx.timeStamp, userTimeZone.get());
    }

    /**
     * A date-only bound becomes midnight of that day in the user's zone. Any other bound, such as
     * a relative duration, is converted by jqlDateSupport into an instant and then placed in the
     * user's zone.
     */
    private ZonedDateTime toDateTime(DateBound src) {
        if (src.hasDate() && src.date != null) {
            LocalDate ld = src.date;
            return ZonedDateTime.of(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth(),
                                    0, 0, 0, 0, userTimeZone.get());
        } else {
            Date date = jqlDateSupport.convertToDate(src.stringValue);
            return ZonedDateTime.ofInstant(date.toInstant(), userTimeZone.get());
        }
    }

    /**
     * Converts the request's java.util.TimeZone into the ZoneId used for every date built here.
     */
    private ZoneId initDateTimeZone() {
        final TimeZone javaTimeZone = ctx.getTimeZone();
        try {
            return Utils.nn(javaTimeZone.toZoneId());
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Could not obtain DateTimeZone from Java TimeZone " + javaTimeZone, e);
        }
    }

    /**
     * Starts the index validator from the gadget query's JQL with bounding clauses and filters
     * removed, then adds the full gadget query to it.
     */
    public IndexValidator indexValidator(GadgetQuery gadgetQuery) {
        return new IndexValidator(gadgetQuery.unbounded().unfiltered().getJqlQuery(),
                                  pluginsService, projectManager, permissionsHelper,
                                  ctx)
            .add(gadgetQuery);
    }

    /**
     * Validates each quick-filter section through filtersHelper and maps it by name. The first
     * failing section discards the whole map and is reported under prefName. HashMap gives no
     * defined iteration order for the result.
     */
    public @Nullable Map<String, ControllerSectionBean> validateQuickFilterSections(
            String prefName, Set<String> sections)
    {
        try {
            Map<String, ControllerSectionBean> result = new HashMap<>();
            for (String section : sections) {
                result.put(section, filtersHelper.validateSection(section));
            }
            return result;
        } catch (MsgException e) {
            return error(prefName, e.getMsg());
        }
    }

}
