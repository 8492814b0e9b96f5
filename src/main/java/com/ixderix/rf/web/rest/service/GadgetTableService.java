/*
 * Serves a dashboard gadget that shows filtered issues as a paged table and exports them.
 * computeTable validates the table mode and resolves one or more queues: in VIEWS mode a single
 * synthetic queue wraps the requested views, and in QUEUES mode the validator returns the valid
 * queues. It then picks the active queue and walks the columns of its views to collect the Jira
 * fields, smart filters, custom values, special columns and totals that are needed. Next it asks
 * TableResultsService for one page, and buildResponse turns that page into JSON beans row by row.
 * exportIssues resolves one queue and one view, builds column handlers, gives clause-based
 * handlers their matching issue ids and hands off to IssuesExportService; exportPdfIssues wraps
 * that result for the gadget. The nested DTOs carry request and response JSON and are annotated
 * for both the codehaus and the fasterxml Jackson mappers.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.VelocityParamFactory;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.export.ExportLimitsService;
import com.ixderix.rf.collect.export.IssuesExportService;
import com.ixderix.rf.collect.export.results.ClausesColumnHandler;
import com.ixderix.rf.collect.export.results.ExportColumnHandler;
import com.ixderix.rf.collect.export.results.ExportColumnsHelper;
import com.ixderix.rf.collect.export.results.IssuesExportResult;
import com.ixderix.rf.collect.export.results.IssuesGadgetExportResults;
import com.ixderix.rf.collect.table.TableResultsService;
import com.ixderix.rf.collect.table.TableResultsService.SpecialColumnsResult;
import com.ixderix.rf.collect.table.TableResultsService.TableResults;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.SyntheticRichQueue;
import com.ixderix.rf.config.filters.impl.SyntheticRichViewColumn;
import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.view.RichView;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.vals.SpecialColumn;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.gadget.CustomValueBean;
import com.ixderix.rf.web.rest.beans.gadget.ExportableGadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetUrlsBean;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;
import com.ixderix.rf.web.rest.beans.gadget.IssueCommentBean;
import com.ixderix.rf.web.rest.beans.gadget.OrderByBean;
import com.ixderix.rf.web.rest.beans.gadget.RichQueueBean;
import com.ixderix.rf.web.rest.beans.gadget.RichViewBean;
import com.ixderix.rf.web.rest.beans.gadget.SatisfactionCommentBean;
import com.ixderix.rf.web.rest.beans.gadget.SatisfactionDateBean;
import com.ixderix.rf.web.rest.beans.gadget.SmartFilterBean;
import com.ixderix.rf.web.rest.beans.gadget.SpecialColumnBean;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;
import com.ixderix.rf.web.rest.beans.gadget.StatValBean;
import com.ixderix.rf.web.rest.beans.gadget.TableMode;
import com.ixderix.rf.web.rest.beans.info.NavigableFieldBean;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import static com.ixderix.rf.collect.export.results.ExportColumnsHelper.forSpecialColumn;
import static com.ixderix.rf.stats.base.ValueType.REQUEST_FEEDBACK;
import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.Utils.nnc;
import static com.ixderix.rf.util.Utils.nnl;
import static com.ixderix.rf.util.Utils.toHashSet;
import static com.ixderix.rf.util.Utils.tryParseInt;
import static java.lang.Boolean.TRUE;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * Registered as a Jira component only under the "jira" profile. The base class
 * AbstractGadgetService receives requestHelper and jql, and both are used throughout as inherited
 * fields.
 */
@SuppressWarnings(
        {"serial", "checkstyle:anoninnerlength", "checkstyle:designforextension", "unchecked", "rawtypes"})

@JiraComponent
@Profile("jira")
public final class GadgetTableService extends AbstractGadgetService {

    private static final Logger log = Utils.getLogger(GadgetTableService.class);

    // Passed to ExportableGadgetResultBean so that exported results carry this gadget type
    // identifier.
    private static final String GADGET_TYPE = "issue-results-table";

    // Default title handed to makeGadgetTitle when the PDF export result is built.
    protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.table.gadget.title");

    // Page size used when the request omits maximumRows (set in the RequestBean constructor) or
    // sends zero or a negative number (handled in computeTable).
    protected static final Integer DEFAULT_ROWS = 10;

    // Upper bound on the page size: a request for 200 rows is served 50.
    protected static final int MAX_ROWS = 50;


    // Jira services come from the host through @JiraImport; the other collaborators are components
    // of this plugin. All of them are assigned once in the constructor.
    private final VelocityParamFactory velocityParamFactory;
    private final FieldLayoutManager fieldLayoutManager;
    private final SearchHandlerManager searchHandlerManager;
    private final ApplicationProperties appProps;
    private final RendererManager rendererManager;
    private final AvatarService avatarService;
    private final FieldsHelper fieldsHelper;
    private final PermissionsHelper permissionsHelper;
    private final ExportColumnsHelper exportColumnHelper;
    // Runs the searches behind table pages and computes matching issue ids per clause for exports.
    private final TableResultsService resultsService;
    // Produces every export result; exportPdfIssues goes through this service as well, by way of
    // exportIssues.
    private final IssuesExportService excelService;


    // Spring autowires this constructor. requestHelper and jql are not stored here; they are
    // passed to the base class.
    @Autowired
    public GadgetTableService(
            final RequestContextHelper requestHelper,
            @JiraImport final VelocityParamFactory velocityParamFactory,
            @JiraImport final FieldLayoutManager fieldLayoutManager,
            @JiraImport final SearchHandlerManager searchHandlerManager,
            @JiraImport final ApplicationProperties applicationProperties,
            @JiraImport final RendererManager rendererManager,
            @JiraImport final AvatarService avatarService,
            final JqlHelper jql,
            final FieldsHelper fieldsHelper,
            final PermissionsHelper permissionsHelper,
            final ExportColumnsHelper exportColumnHandlers,
            final TableResultsService resultsService,
            final IssuesExportService excelService) {
        super(requestHelper, jql);
        this.velocityParamFactory = velocityParamFactory;
        this.fieldLayoutManager = fieldLayoutManager;
        this.searchHandlerManager = searchHandlerManager;
        this.appProps = applicationProperties;
        this.rendererManager = rendererManager;
        this.avatarService = avatarService;
        this.fieldsHelper = fieldsHelper;
        this.permissionsHelper = permissionsHelper;
        this.exportColumnHelper = exportColumnHandlers;
        this.resultsService = resultsService;
        this.excelService = excelService;
    }


    // Builds one page of the table. SearchException, FieldException and BadRequestException
    // propagate from the search, field resolution and validation steps called below.
    public ResultBean computeTable(final GadgetRequestCtx<RequestBean> ctx)
            throws SearchException, BadRequestException, FieldException {


        final PreferencesValidator validator = ctx.validator;

        final RequestBean request = ctx.request;


        // A missing or invalid mode is recorded on the validator. The next call turns any recorded
        // error into a BadRequestException, so nn(tableMode) below relies on that check having
        // passed.
        final TableMode tableMode = validator.validateTableMode(ctx.request.tableMode);

        validator.throwBadRequestOnErrors();


        // Sets the base URL before any field HTML is rendered in makeIssueData with Velocity
        // parameters.
        requestHelper.setVelocityRequestContextBaseUrl(ctx);

        // In VIEWS mode this list holds exactly one synthetic queue; in QUEUES mode it holds the
        // queues the validator accepts for the requested ids.
        final List<RichQueue> richQueues = getRichQueues(ctx, nn(tableMode));

        // Picks the queue whose definition id equals activeQueueId, and falls back to the first
        // queue when none matches, when no id was sent, or when the queue has no definition.
        // orElse evaluates richQueues.get(0) eagerly, so the list must be non-empty even when a
        // match exists.
        final RichQueue activeRichQueue = richQueues.stream()
                .filter(rq -> rq.optDefinition()
                        .isPresent()
                        && rq.optDefinition()
                        .get()
                        .getId()
                        .equals(request.activeQueueId))
                .findFirst()
                .orElse(richQueues.get(0));


        // True when no queue was requested or the requested one was found. If the client asked for
        // queue 7 but only other queues are valid, the fallback queue is shown with the default
        // order and start index 0, so the sort and paging sent for queue 7 are not applied to a
        // different queue.
        final boolean requestedQueueFound = request.activeQueueId == null
                || activeRichQueue.optDefinition()
                .map(q -> q.getId()
                        .equals(request.activeQueueId))
                .orElse(false);

        // Views of the active queue; the assertion below expects at least one.
        final List<RichView> richViews = activeRichQueue.getValidRichViews();

        // A null order is passed whenever the requested queue was not found.
        final OrderBy requestOrderBy = requestedQueueFound ? validator.validOrderBy(request.orderBy) : null;

        // The query combines the request context with the active queue's JQL, or null when that
        // queue has none.
        final GadgetQuery gadgetQuery = validator.getTableGadgetQuery(
                ctx,
                requestOrderBy,
                activeRichQueue.optJql()
                        .orElse(null));

        // Checked only when assertions are enabled, as are the other assert statements in this
        // class.
        assert richViews.size() >= 1 : richViews;


        // LinkedHashMap keeps fields in the order they are first met across views and columns.
        // That order becomes the order of the jiraFields beans and of each row's maps. A null
        // value means the field is shown as rendered HTML; a non-null value means it has a numeric
        // base value.
        final Map<NavigableField, @Nullable BaseValue> jiraFields = new LinkedHashMap<>();
        // Sets remove duplicates across views, so a smart filter, custom value, special column or
        // total used in two views is computed once.
        final Set<SmartFilter> smartFilters = new HashSet<>();
        final Set<CustomValue> customValues = new HashSet<>();
        final Set<StatisticValue> totalVals = new HashSet<>();
        final Set<SpecialColumn> specialColumns = new HashSet<>();

        // - SmartFilters, custom values, special columns
        // - JIRA fields and total/average values
        for (final RichView view : richViews) {
            // Totals are collected only for views that show a totals row.
            final boolean computeTotals = view.hasTotalsRow();
            for (final RichViewColumn column : view.getValidColumns()) {
                // visit calls exactly one of the four lambdas, chosen by the column's kind.
                column.visit(
                        fieldColumn -> jiraFields.putIfAbsent(fieldColumn.getField(), fieldColumn.optBaseValue()
                                .orElse(
                                        null)),
                        smartColumn -> smartFilters.add(smartColumn.getSmartFilter()),
                        customColumn -> {
                            customValues.add(customColumn.getCustomValue());
                            final BaseValue baseValue = customColumn.getCustomValue()
                                    .getBaseValue();
                            // When the custom value's base value is tied to a field, that field is
                            // also registered with the base value unless it is already present. It
                            // therefore appears among the jiraFields beans and gets per-row
                            // values.
                            baseValue.optField()
                                    .ifPresent(field -> {
                                        final @Nullable BaseValue value = jiraFields.putIfAbsent(field, baseValue);
                                    });
                        },
                        specialColumn -> specialColumns.add(new SpecialColumn(specialColumn.getSpecialColumn())));
                if (computeTotals) {
                    column.optTotalValue()
                            .ifPresent(totalVals::add);
                }
            }
        }

        // At least one kind of column must have been collected from the views.
        assert !jiraFields.isEmpty() || !smartFilters.isEmpty() || !customValues.isEmpty() || !specialColumns
                .isEmpty() : richViews
                + " @ "
                + request;


        // Negative start indexes clamp to 0, for example -5 becomes 0. The index also resets to 0
        // when the requested queue was not found.
        final int startIndex = requestedQueueFound ? Math.max(request.startIndex, 0) : 0;

        // Worked cases: 0 or -3 gives 10, 25 gives 25, and 80 gives 50.
        final int maxRows = request.maximumRows <= 0 ? DEFAULT_ROWS : Math.min(MAX_ROWS, request.maximumRows);

        // The index warning covers the query and every view of the active queue.
        final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery)
                .add(richViews.toArray(new RichView[0]))
                .getWarning();

        // All queues are passed along with the active one; buildResponse later reads a hit count
        // for each queue from results.getQueueHitCounts().
        final TableResults results = resultsService.getTableResults(
                gadgetQuery,
                startIndex,
                maxRows,
                smartFilters,
                customValues,
                specialColumns,
                totalVals,
                richQueues,
                activeRichQueue,
                ctx.user);

        return buildResponse(ctx, indexWarning, results, richViews, richQueues, jiraFields);
    }


    // Exports one view of one queue. The query, queue, view, column handlers and limit are each
    // resolved from the export request.
    public IssuesExportResult exportIssues(final GadgetRequestCtx<ExportRequestBean> ctx) throws FieldException,
            SearchException, BadRequestException {

        final PreferencesValidator validator = ctx.validator;

        final ExportRequestBean request = ctx.request;

        @Nullable
        final TableMode tableMode = validator.validateTableMode(ctx.request.tableMode);

        // Throws on a recorded validation error before any queue or query work, so tableMode is
        // non-null below.
        validator.throwBadRequestOnErrors();

        assert tableMode != null;

        // Unlike computeTable, the requested order is always validated, because there is no
        // fallback-queue case here.
        final OrderBy requestOrderBy = validator.validOrderBy(request.orderBy);
        final RichQueue currentRichQueue = getRichQueueForExport(ctx, request.richQueueId, request.richViewId, tableMode);

        final GadgetQuery exportQuery;
        // VIEWS mode uses no queue JQL; QUEUES mode adds the chosen queue's JQL. The default
        // branch is reached only for a mode value not handled above.
        switch (nn(tableMode)) {
            case VIEWS:
                exportQuery = validator.getTableGadgetQuery(ctx, requestOrderBy, null);
                break;
            case QUEUES:
                exportQuery = validator.getTableGadgetQuery(
                        ctx,
                        requestOrderBy,
                        currentRichQueue.optJql()
                                .orElse(null));
                break;
            default:
                throw new AssertionError("Unrecognized table mode " + ctx.request.tableMode);
        }

        requestHelper.setVelocityRequestContextBaseUrl(ctx);
        log.debug("Exporting issues using query {}", exportQuery);

        final List<RichView> richViews = currentRichQueue.getValidRichViews();
        // Uses the view whose definition id equals richViewId and otherwise the queue's first
        // valid view. orElseGet defers the get(0) call until no view matches.
        final RichView currentView = richViews.stream()
                .filter(view -> view.optDefinition()
                        .isPresent()
                        && view.optDefinition()
                        .get()
                        .getId()
                        .equals(request.richViewId))
                .findFirst()
                .orElseGet(() -> currentRichQueue.getValidRichViews()
                        .get(0));

        // Never returns an empty list: when the view yields no handlers, issue key and summary
        // columns are used instead.
        final List<ExportColumnHandler> columnHandlers = getColumnHandlers(ctx, currentView);

        assert null != columnHandlers : request;
        assert isNotEmpty(columnHandlers) : request;

        // Clauses from all clause-based handlers are merged into one set, so a single search
        // resolves every clause at once.
        final Set<IssueClause> handlerClauses = columnHandlers.stream()
                .filter(ClausesColumnHandler.class::isInstance)
                .map(ClausesColumnHandler.class::cast)
                .map(ClausesColumnHandler::getJqlClauses)
                .flatMap(Collection::stream)
                .collect(toHashSet());

        final Map<IssueClause, Set<Long>> matchingIssueIds;
        // When no handler needs clauses, the extra search is skipped and an empty map is shared.
        if (handlerClauses.isEmpty()) {
            matchingIssueIds = Collections.emptyMap();
        } else {
            matchingIssueIds = resultsService.getMatchingIssueIds(exportQuery, handlerClauses, ctx.user);
        }

        // Every clause-based handler receives the same full map, and it must be set before the
        // export service reads the handlers.
        columnHandlers.stream()
                .filter(ClausesColumnHandler.class::isInstance)
                .map(ClausesColumnHandler.class::cast)
                .forEach(handler -> handler.setMatchingIssueIds(matchingIssueIds));

        // Unlike the table, the warning covers only the exported view.
        final Optional<IndexWarningBean> indexWarning = validator.indexValidator(exportQuery)
                .add(richViews.isEmpty() ? new RichView[0] : new RichView[]{currentView})
                .getWarning();

        final IssuesExportResult result;
        // Limit precedence: the unlimited flag first, then dashboardExportLimit, then
        // customExportLimit parsed with tryParseInt. The ExportRequestBean constructor never sets
        // dashboardExportLimit, so it is non-null only if it was assigned on the bean after
        // deserialization.
        if (request.unlimited) {
            result = excelService.getIssuesExportResult(exportQuery, currentRichQueue, request.unlimited, columnHandlers, ctx, indexWarning);
        } else if (null != request.dashboardExportLimit) {
            result = excelService.getIssuesExportResult(exportQuery, currentRichQueue, nn(request.dashboardExportLimit), columnHandlers, ctx, indexWarning);
        } else {
            result = excelService.getIssuesExportResult(exportQuery, currentRichQueue, tryParseInt(request.customExportLimit), columnHandlers, ctx, indexWarning);
        }

        return result;
    }


    // Runs the ordinary export and converts it into gadget results with the table's title. The
    // index warning comes from the export result.
    public ExportResultBean exportPdfIssues(final GadgetRequestCtx<ExportRequestBean> ctx)
            throws SearchException, FieldException, BadRequestException {

        final IssuesExportResult exported = exportIssues(ctx);

        final IssuesGadgetExportResults results = exported.toGadgetResults();
        final Msg gadgetTitle = makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE);
        return new ExportResultBean(ctx, exported.indexWarning, results, gadgetTitle, jql);
    }


    // Turns one page of TableResults into the response bean. The page data is mapped to beans
    // first, and the per-row data, totals and bulk-edit URL are computed only when the page has
    // issues.
    private ResultBean buildResponse(
            final GadgetRequestCtx<RequestBean> ctx,
            final Optional<IndexWarningBean> indexWarning,
            final TableResults results,
            final List<RichView> richViews,
            final List<RichQueue> richQueues,
            final Map<NavigableField, @Nullable BaseValue> jiraFieldsMap) {


        // Page number and counts are derived from the results themselves, not from the request.
        final PagingBean paging = PagingBean.of(results);

        // Null when the query has no sort clauses; orderedBy is then left out of the JSON.
        final @NonNull OrderByBean @Nullable [] orderByBean = makeOrderByBeans(results, jiraFieldsMap.keySet(),
                ctx.user);


        final RichViewBean[] richViewBeans = richViews.stream()
                .map(view -> RichViewBean.of(view, ctx))
                .toArray(RichViewBean[]::new);

        // Bean order follows the LinkedHashMap built in computeTable.
        final NavigableFieldBean[] jiraFieldBeans = jiraFieldsMap.entrySet()
                .stream()
                .map(entry -> NavigableFieldBean.of(entry.getKey(), entry.getValue(), fieldsHelper, ctx))
                .toArray(NavigableFieldBean[]::new);

        final Map<SmartFilter, ListMultimap<Issue, SmartFilterClause>> smartFiltersMap = results.getSmartFilters();
        final SmartFilterBean[] smartFilterBeans =
                smartFiltersMap.keySet()
                        .stream()
                        .map(sf -> SmartFilterBean.of(sf, jql, ctx))
                        .toArray(SmartFilterBean[]::new);


        final Map<CustomValue, Map<Issue, Number>> customValuesMap = results.getCustomValues();
        final CustomValueBean[] customValueBeans = customValuesMap.keySet()
                .stream()
                .map(cv -> CustomValueBean.of(cv, jql, ctx))
                .toArray(CustomValueBean[]::new);


        // Each queue bean gets that queue's hit count looked up in the results map, or null when
        // the map has no entry for the queue.
        final RichQueueBean[] richQueueBeans = richQueues.stream()
                .map(rq -> new RichQueueBean(rq.optDefinition(), results.getQueueHitCounts()
                        .get(rq), ctx))
                .toArray(RichQueueBean[]::new);

        final Map<Issue, SpecialColumnsResult> specialColumnsMap = results.getSpecialColumns();


        final List<Issue> issues = results.getIssues();

        // For an empty page, issueRows, totalsRow and bulkEditUrl are null, and their NON_NULL and
        // NON_EMPTY settings drop them from the JSON.
        if (issues.isEmpty()) {
            return new ResultBean(
                    ctx,
                    indexWarning,
                    results,
                    paging,
                    richViewBeans,
                    jiraFieldBeans,
                    smartFilterBeans,
                    customValueBeans,
                    orderByBean,
                    null,
                    null,
                    null,
                    jql,
                    richQueueBeans);
        } else {
            final IssueDataBean[] issueRows = makeIssueData(
                    issues,
                    jiraFieldsMap,
                    smartFiltersMap,
                    customValuesMap,
                    specialColumnsMap,
                    ctx);

            final TotalsRowValueBean[] totalsRow = makeTotalsData(results, ctx);
            // A null URL is also left out of the JSON by its NON_EMPTY setting.
            final String bulkEditUrl = makeBulkEditUrl(results, ctx);

            return new ResultBean(
                    ctx,
                    indexWarning,
                    results,
                    paging,
                    richViewBeans,
                    jiraFieldBeans,
                    smartFilterBeans,
                    customValueBeans,
                    orderByBean,
                    issueRows,
                    totalsRow,
                    bulkEditUrl,
                    jql,
                    richQueueBeans);
        }
    }


    // Maps each sort clause of the executed query to a field id and a direction. The direction is
    // the clause's explicit order if it has one; otherwise it is the default sort order of a
    // displayed field with that id ("DESC" gives DESC, any other value ASC); otherwise it is ASC.
    // For example, "ORDER BY priority" with Priority displayed and defaulting to "DESC" yields
    // DESC.
    private @NonNull OrderByBean @Nullable [] makeOrderByBeans(
            final TableResults results,
            final Set<NavigableField> jiraFields,
            final @Nullable ApplicationUser user) {
        final OrderBy orderBy = results.getGadgetQuery()
                .getOrderByClause();

        final List<SearchSort> sorts = nnl(orderBy.getSearchSorts());

        if (sorts.isEmpty()) {
            return null;
        } else {
            return sorts.stream()
                    .map(searchSort -> {

                        // A JQL clause name can resolve to several field ids for this user. Only a
                        // single match gives a field id; zero or several give null, and a null id
                        // never matches a displayed field, so such a sort falls back to ASC.
                        final Collection<String> fieldIds = nnc(searchHandlerManager.getFieldIds(
                                user,
                                searchSort.getField()));

                        @Nullable final String fieldId = fieldIds.size() == 1 ? fieldIds.iterator()
                                .next() : null;

                        final SortOrder sortOrder = Optional.ofNullable(searchSort.getSortOrder())
                                .orElseGet(() -> jiraFields.stream()
                                        .filter(field -> field.getId()
                                                .equals(fieldId))
                                        .findAny()
                                        .map(field -> field.getDefaultSortOrder())
                                        .map(defaultOrder -> {

                                            if ("DESC".equals(defaultOrder)) {
                                                return SortOrder.DESC;
                                            } else {
                                                return SortOrder.ASC;
                                            }
                                        })
                                        .orElse(SortOrder.ASC));

                        // The clause's string form is kept alongside the id and direction.
                        return new OrderByBean(fieldId, sortOrder, nn(searchSort.toString()));
                    })
                    .toArray(OrderByBean[]::new);
        }
    }


    // Builds one IssueDataBean per issue, in the order of the issues list. Returns null for an
    // empty list.
    private IssueDataBean @Nullable [] makeIssueData(
            final List<Issue> issues,
            final Map<NavigableField, @Nullable BaseValue> jiraFieldsMap,
            final Map<SmartFilter, ListMultimap<Issue, SmartFilterClause>> smartFilters,
            final Map<CustomValue, Map<Issue, Number>> customValuesMap,
            final Map<Issue, SpecialColumnsResult> specialColumnMap,
            final RequestCtx ctx) {

        if (issues.isEmpty()) {
            return null;
        }

        // Velocity parameters are built once per call and shared by every issue and field rendered
        // below.
        final Map<String, Object> displayParams = velocityParamFactory.getDefaultVelocityParams(
                new HashMap<>(),
                requestHelper.getAuthCtx());

        // The array has one slot per issue, and index advances once per issue, so rows keep the
        // order of the search results.
        final IssueDataBean[] issueData = new IssueDataBean[issues.size()];
        int index = 0;
        for (final Issue issue : issues) {
            assert null != issue;

            final Map<String, String> fieldsHtml = new LinkedHashMap<>();
            final Map<String, StatResultCell> fieldValues = new LinkedHashMap<>();
            // The layout is looked up per issue, since hidden fields and renderers can differ
            // between issues.
            final FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue);

            // A field with a base value becomes a formatted numeric cell, or HTML for the
            // REQUEST_FEEDBACK value type. A field without a base value becomes column HTML. A
            // field whose issue value is null is left out of that row.
            jiraFieldsMap.forEach((field, baseValue) -> {
                if (null != baseValue) {
                    final @Nullable Number issueVal = baseValue.getIssueValue(issue);
                    if (null != issueVal) {
                        // REQUEST_FEEDBACK values are shown through the field's own column HTML
                        // even though they have a numeric base value.
                        if (REQUEST_FEEDBACK.equals(baseValue.getValueType())) {
                            final String fieldId = nn(field.getId());
                            final String html = field.getColumnViewHtml(
                                    fieldLayout.getFieldLayoutItem(fieldId),
                                    displayParams,
                                    issue);
                            fieldsHtml.put(fieldId, html);
                        } else {
                            final StatValFormat format = baseValue.getFormat();
                            final StatResultCell valueCell = StatResultCell.of(issueVal, format, ctx);
                            fieldValues.put(nn(field.getId()), valueCell);
                        }
                    }
                } else {
                    // This return skips only the current field, not the remaining fields or
                    // issues.
                    if (fieldLayout == null) {
                        return;
                    }
                    final String hiddenFieldId = field.getHiddenFieldId();
                    // A field hidden in this issue's layout is omitted from its row rather than
                    // rendered empty.
                    if ((hiddenFieldId != null) && fieldLayout.isFieldHidden(hiddenFieldId)) {
                        return;
                    }
                    final String fieldId = nn(field.getId());
                    final String html = field.getColumnViewHtml(fieldLayout.getFieldLayoutItem(fieldId),
                            displayParams, issue);
                    fieldsHtml.put(fieldId, nn(html));
                }
            });

            // Keyed by smart filter id; each key holds the clauses of that filter that this issue
            // matched.
            final ListMultimap<Integer, SmartFilterClause> smartLabels = nn(ArrayListMultimap.create());

            for (final SmartFilter smartFilter : smartFilters.keySet()) {
                // Guava's ListMultimap.get returns an empty list for an issue with no matching
                // clauses, so such an issue adds nothing for that filter.
                final List<SmartFilterClause> matchedFilter = nn(smartFilters.get(smartFilter))
                        .get(issue);

                if (null != matchedFilter && isNotEmpty(matchedFilter)) {
                    smartLabels.putAll(smartFilter.getId(), matchedFilter);
                }
            }

            // Keyed by custom value id; a custom value with no value for this issue is left out.
            final Map<Integer, StatResultCell> customValues = new HashMap<>();
            customValuesMap.forEach((customValue, issueValues) -> {
                final @Nullable Number issueVal = issueValues.get(issue);
                if (null != issueVal) {
                    final StatValFormat format = customValue.getFormat();
                    final StatResultCell valueCell = StatResultCell.of(issueVal, format, ctx);
                    customValues.put(customValue.getId(), valueCell);
                }
            });

            final SpecialColumnBean.Builder specialColumnsBuilder = new SpecialColumnBean.Builder();
            // Issues without any special column data keep an empty builder.
            final SpecialColumnsResult issueSpecialColumns = specialColumnMap.get(issue);
            if (issueSpecialColumns != null) {
                final @Nullable Comment lastComment = issueSpecialColumns.lastComment;
                final @Nullable String satisfactionComment = issueSpecialColumns.satisfactionComment;
                final @Nullable Date satisfactionDate = issueSpecialColumns.satisfactionDate;

                if (lastComment != null) {
                    final String commentBody = lastComment.getBody();
                    // The last comment is rendered with the renderer configured for the comment
                    // field in this issue's layout, using an IssueRenderContext for the issue.
                    final JiraRendererPlugin renderer = rendererManager.getRendererForField(
                            fieldLayout.getFieldLayoutItem("comment"));
                    specialColumnsBuilder.lastComment = new IssueCommentBean(
                            lastComment,
                            avatarService,
                            renderer.render(commentBody, new IssueRenderContext(issue)),
                            ctx);
                }

                if (satisfactionComment != null) {
                    specialColumnsBuilder.satisfactionComment = new SatisfactionCommentBean(satisfactionComment);
                }
                if (satisfactionDate != null) {
                    specialColumnsBuilder.satisfactionDate = new SatisfactionDateBean(satisfactionDate, ctx);
                }
            }

            issueData[index++] = new IssueDataBean(
                    nn(issue.getId()),
                    nn(issue.getKey()),
                    fieldsHtml,
                    fieldValues,
                    smartLabels,
                    customValues,
                    specialColumnsBuilder.build());
        }
        return issueData;
    }


    // One bean for each entry of the results' total values map, in that map's iteration order.
    private TotalsRowValueBean[] makeTotalsData(final TableResults results, final RequestCtx ctx) {
        return results.getTotalValues()
                .entrySet()
                .stream()
                .map(entry -> TotalsRowValueBean.of(entry.getKey(), entry.getValue(), jql, ctx))
                .toArray(TotalsRowValueBean[]::new);
    }


    // Returns null when the query has no hits, when the user may not bulk-change issues, or when
    // any exception occurs while building the URL (the exception is logged).
    private @Nullable String makeBulkEditUrl(final TableResults results, final RequestCtx ctx) {
        if (results.getHitCount() <= 0) {
            return null;
        }

        if (!permissionsHelper.mayBulkChangeIssues(ctx.user)) {
            return null;
        }

        try {
            // Worked through in getBulkEditLimit: with a configured limit of 1000 and 250 hits,
            // tempMax becomes 999.
            final long bulkEditLimit = getBulkEditLimit(results.getHitCount());

            final GadgetQuery gadgetQuery = results.getGadgetQuery();
            final JqlQuery filteredQuery = gadgetQuery.getJqlQuery();

            final String sanitizedQueryString = jql.getSanitizedQueryString(filteredQuery, ctx.user);
            final String queryString;
            // An empty sanitized query is replaced by "ORDER BY key DESC". Both forms are
            // URL-encoded before being appended.
            if (StringUtils.isEmpty(sanitizedQueryString)) {
                queryString = Utils.urlEncode("ORDER BY key DESC");
            } else {
                queryString = Utils.urlEncode(sanitizedQueryString);
            }
            final Long jiraFilterId = gadgetQuery.getBaseQuery()
                    .getJiraFilterId();

            // Relative URL into Jira's bulk edit wizard, carrying the row limit, the JQL and the
            // filter id as query parameters. A null filter id is appended as the text null.
            final StringBuilder sb = new StringBuilder("/secure/views/bulkedit/BulkEdit1!default.jspa?reset=true");
            sb.append("&tempMax=")
                    .append(bulkEditLimit);
            sb.append("&qoti-jql=")
                    .append(queryString);
            sb.append("&qoti-fid=")
                    .append(jiraFilterId);
            return sb.toString();
        } catch (final Exception e) {
            log.error("Unexpected exception generating Bulk Change URL", e);
        }

        return null;
    }


    // Reads the Jira property jira.bulk.edit.limit.issue.count. A blank, unparsable, zero or
    // negative value yields resultCount itself. Otherwise the result is limit - 1 when the hits
    // are fewer than the limit, and limit when they are not. With limit 1000: 250 hits give 999,
    // and 5000 hits give 1000.
    private long getBulkEditLimit(final long resultCount) {
        final String limitStr = appProps.getDefaultBackedString("jira.bulk.edit.limit.issue.count");
        if (StringUtils.isNotBlank(limitStr)) {
            final long limit;
            try {
                limit = Long.parseLong(limitStr);
                if (limit <= 0) {
                    return resultCount;
                }
            } catch (final Exception e) {
                log.warn("Exception parsing property '{}', ignoring it.", "jira.bulk.edit.limit.issue.count");
                return resultCount;
            }

            return resultCount < limit ? limit - 1 : limit;
        }

        return resultCount;
    }


    // Uses the view's own exportable columns and falls back to key and summary only when the view
    // yields none.
    private List<ExportColumnHandler> getColumnHandlers(final GadgetRequestCtx<?> ctx, final RichView currentView) {
        final List<ExportColumnHandler> viewColumns = getExcelColumns(currentView, ctx);
        if (!viewColumns.isEmpty()) {
            return viewColumns;
        } else {
            return getFallbackColumns(ctx);
        }
    }


    // Issue key and summary columns, in that order, with no base values. An AssertionError is
    // thrown if either field is not navigable for the user.
    private List<ExportColumnHandler> getFallbackColumns(final RequestCtx ctx) {
        final NavigableField keyField = fieldsHelper.optNavigableField(
                "issuekey",
                ctx.user)
                .orElseThrow(AssertionError::new);

        final NavigableField summaryField = fieldsHelper.optNavigableField(
                "summary",
                ctx.user)
                .orElseThrow(AssertionError::new);

        final SyntheticRichViewColumn.SyntheticFieldColumn keyColumn = new SyntheticRichViewColumn.SyntheticFieldColumn(nn(keyField), Optional.empty());
        final SyntheticRichViewColumn.SyntheticFieldColumn summaryColumn = new SyntheticRichViewColumn.SyntheticFieldColumn(nn(summaryField), Optional.empty());

        final ExportColumnHandler keyHandler = nn(exportColumnHelper.forFieldColumn(keyColumn, ctx));
        final ExportColumnHandler summaryHandler = nn(exportColumnHelper.forFieldColumn(summaryColumn, ctx));

        return Immutable.immutableList(keyHandler, summaryHandler);
    }


    // Maps each valid column of the view to a handler chosen by the column's kind and keeps the
    // view's column order. Columns whose handler is null are dropped.
    private List<ExportColumnHandler> getExcelColumns(final RichView richView, final RequestCtx ctx) {
        final ImmutableList.Builder<ExportColumnHandler> resultBuilder = ImmutableList.builder();
        final List<? extends RichViewColumn> richColumns = richView.getValidColumns();
        for (final RichViewColumn richColumn : richColumns) {
            final ExportColumnHandler handler = richColumn.map(
                    fieldColumn -> exportColumnHelper.forFieldColumn(fieldColumn, ctx),
                    ExportColumnsHelper::forSmartColumn,
                    ExportColumnsHelper::forCustomColumn,
                    specialColumn -> forSpecialColumn(specialColumn, ctx));
            if (null != handler) {
                resultBuilder.add(handler);
            }
        }
        return nn(resultBuilder.build());
    }


    // VIEWS mode wraps the requested views in one synthetic queue. QUEUES mode returns the
    // validator's valid queues for the requested ids, resolved against the base query's Jira
    // filter and the rich filter.
    private List<RichQueue> getRichQueues(
            final GadgetRequestCtx<RequestBean> ctx,
            final TableMode tableMode) throws FieldException {
        final PreferencesValidator validator = ctx.validator;
        final RichFilterDef richFilter = ctx.getRichFilter();

        switch (tableMode) {
            case VIEWS:
                return Collections.singletonList(new SyntheticRichQueue(getRichViews(ctx)));
            case QUEUES:
                return validator.getValidRichQueues(
                        ctx.getBaseQuery()
                                .getJiraFilter(),
                        richFilter,
                        ctx.request.richQueueIds);
            default:
                // Reached only for a mode value that neither case handles.
                throw new AssertionError(ctx.request.tableMode);
        }
    }


    // Resolves exactly one queue for export. VIEWS mode builds a synthetic queue from only the
    // requested view id. QUEUES mode takes the first valid queue for the requested queue id, so at
    // least one valid queue must come back, or get(0) throws.
    private RichQueue getRichQueueForExport(
            final GadgetRequestCtx<?> ctx,
            final @Nullable Integer activeQueueId,
            final @Nullable Integer activeViewId,
            final TableMode tableMode) throws FieldException {

        final RichFilterDef richFilter = ctx.getRichFilter();
        final PreferencesValidator validator = ctx.validator;

        if (tableMode == TableMode.VIEWS) {
            // Collections.singleton accepts a null id, so a request without richViewId passes a
            // set holding null to the validator.
            return new SyntheticRichQueue(getRichViews(ctx, Collections.singleton(activeViewId)));
        } else {
            final SearchRequest filter = ctx.getBaseQuery()
                    .getJiraFilter();
            return validator.getValidRichQueues(
                    filter,
                    richFilter,
                    Collections.singleton(activeQueueId))
                    .get(0);
        }
    }


    // Table requests take their view ids from the request bean; exports pass a single id through
    // the overload below.
    private List<RichView> getRichViews(final GadgetRequestCtx<RequestBean> ctx) throws FieldException {
        return getRichViews(ctx, ctx.request.richViewIds);
    }


    // Views are validated against the base query's Jira filter and the rich filter of the request
    // context.
    private List<RichView> getRichViews(final GadgetRequestCtx<?> ctx, final Set<Integer> requestedViews)
            throws FieldException {
        return ctx.validator.getRichViews(
                ctx.getBaseQuery()
                        .getJiraFilter(),
                ctx.getRichFilter(),
                requestedViews);
    }


    //    ===================================================================================================
    //    === DTOs >>
    //    ===================================================================================================

    public static final class RequestBean extends GadgetRequestBean {

        /**
         * Both id sets are immutable and never null. Null entries are removed and duplicates
         * collapse, so [3, null, 3] becomes {3}.
         */
        public final Set<Integer> richViewIds;
        public final Set<Integer> richQueueIds;
        /**
         * Defaults to DEFAULT_ROWS here; computeTable then clamps the value to the range 1 to
         * MAX_ROWS.
         */
        public final int maximumRows;
        public final int startIndex;
        /**
         * Null means no queue was requested, and computeTable then treats its sort and paging as
         * applying to the first queue.
         */
        public final @Nullable Integer activeQueueId;
        public final @Nullable OrderByBean orderBy;
        public final @Nullable String tableMode;


        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean(
                @JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") @Nullable
                final String gadgetTitle,
                @JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") @Nullable
                final String dashboardId,
                @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable
                final String richFilterId,
                @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable
                final String workingQuery,
                @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable
                final ActiveFiltersBean activeFilters,
                @JsonProperty("maximumRows") @com.fasterxml.jackson.annotation.JsonProperty("maximumRows") @Nullable
                final Integer maximumRows,
                @JsonProperty("startIndex") @com.fasterxml.jackson.annotation.JsonProperty("startIndex") @Nullable
                final Integer startIndex,
                @JsonProperty("tableMode") @com.fasterxml.jackson.annotation.JsonProperty("tableMode") @Nullable
                final String tableModeStr,
                @JsonProperty("richViews") @com.fasterxml.jackson.annotation.JsonProperty("richViews") @Nullable
                final List<Integer> richViewIds,
                @JsonProperty("richQueues") @com.fasterxml.jackson.annotation.JsonProperty("richQueues") @Nullable
                final List<Integer> richQueueIds,
                @JsonProperty("orderBy") @com.fasterxml.jackson.annotation.JsonProperty("orderBy") @Nullable
                final OrderByBean userSort,
                @JsonProperty("activeQueueId") @com.fasterxml.jackson.annotation.JsonProperty("activeQueueId") @Nullable
                final Integer activeQueueId) {

            // Title, dashboard, rich filter, working query and active filters are held by the base
            // request bean.
            super(gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters);


            this.orderBy = userSort;
            this.tableMode = tableModeStr;

            if (null == richViewIds) {
                this.richViewIds = Collections.emptySet();
            } else {
                this.richViewIds = richViewIds.stream()
                        .filter(Objects::nonNull)
                        .collect(Utils.toImmutableSet());
            }

            if (null == richQueueIds) {
                this.richQueueIds = Collections.emptySet();
            } else {
                this.richQueueIds = richQueueIds.stream()
                        .filter(Objects::nonNull)
                        .collect(Utils.toImmutableSet());
            }

            // Only a missing value gets the default here; zero or negative values are handled in
            // computeTable.
            this.maximumRows = Utils.defaultIfNull(
                    maximumRows,
                    DEFAULT_ROWS);

            // A missing start index means the first page; negatives are clamped in computeTable.
            this.startIndex = Utils.defaultIfNull(
                    startIndex,
                    0);


            this.activeQueueId = activeQueueId;
        }
    }


    // Response for one table page. Fields marked NON_NULL or NON_EMPTY are left out of the JSON
    // when they have nothing to show.
    public static final class ResultBean extends GadgetResultBean {

        @JsonProperty("paging")
        @com.fasterxml.jackson.annotation.JsonProperty("paging")
        public final PagingBean paging;

        @JsonProperty("richViews")
        @com.fasterxml.jackson.annotation.JsonProperty("richViews")
        public final RichViewBean[] richViews;

        /**
         * Omitted when null or empty.
         */
        @JsonProperty("richQueues")
        @com.fasterxml.jackson.annotation.JsonProperty("richQueues")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public final @Nullable RichQueueBean[] richQueues;

        @JsonProperty("jiraFields")
        @com.fasterxml.jackson.annotation.JsonProperty("jiraFields")
        public final NavigableFieldBean[] jiraFields;

        @JsonProperty("smartFilters")
        @com.fasterxml.jackson.annotation.JsonProperty("smartFilters")
        public final SmartFilterBean[] smartFilters;

        @JsonProperty("customValues")
        @com.fasterxml.jackson.annotation.JsonProperty("customValues")
        public final CustomValueBean[] customValues;

        @JsonProperty("orderedBy")
        @com.fasterxml.jackson.annotation.JsonProperty("orderedBy")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public final @NonNull OrderByBean @Nullable [] orderedBy;

        @JsonProperty("issueRows")
        @com.fasterxml.jackson.annotation.JsonProperty("issueRows")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final IssueDataBean @Nullable [] issueRows;

        @JsonProperty("totalsRow")
        @com.fasterxml.jackson.annotation.JsonProperty("totalsRow")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final TotalsRowValueBean @Nullable [] totalsRow;

        @JsonProperty("bulkEditUrl")
        @com.fasterxml.jackson.annotation.JsonProperty("bulkEditUrl")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public final @Nullable String bulkEditUrl;

        public final @JsonProperty("urls") @com.fasterxml.jackson.annotation.JsonProperty("urls") GadgetUrlsBean urls;


        protected ResultBean(
                final GadgetRequestCtx<?> ctx,
                final Optional<IndexWarningBean> indexWarning,
                final IssuesGadgetResults results,
                final PagingBean paging,
                final RichViewBean[] richViews,
                final NavigableFieldBean[] jiraFields,
                final SmartFilterBean[] smartFilters,
                final CustomValueBean[] customValues,
                @NonNull final OrderByBean @Nullable [] orderedBy,
                final IssueDataBean @Nullable [] issueRows,
                final TotalsRowValueBean @Nullable [] totalsRow,
                final @Nullable String bulkEditUrl,
                final JqlHelper jql,
                final @Nullable RichQueueBean[] richQueues) {
            super(ctx, indexWarning, results, jql);
            this.paging = paging;
            this.richViews = richViews;
            this.jiraFields = jiraFields;
            this.smartFilters = smartFilters;
            this.customValues = customValues;
            this.orderedBy = orderedBy;
            this.issueRows = issueRows;
            this.totalsRow = totalsRow;
            this.bulkEditUrl = bulkEditUrl;
            this.richQueues = richQueues;
            // The gadget URLs are derived from the results and the user, not passed in by the
            // caller.
            this.urls = GadgetUrlsBean.of(results, jql, ctx.user);
        }


        /**
         * Adds counts to the log line, for example "3 views, 5 fields, 2 smart filters, 0 custom
         * values, 10 rows, " before the base class adds its part. The view count is written only
         * when there is more than one view.
         */
        @Override
        public StringBuilder appendLogInfo(final StringBuilder sb) {
            if (richViews.length > 1) {
                sb.append(richViews.length)
                        .append(" views, ");
            }
            sb.append(jiraFields.length)
                    .append(" fields, ");
            sb.append(smartFilters.length)
                    .append(" smart filters, ");
            sb.append(customValues.length)
                    .append(" custom values, ");
            if (null != issueRows) {
                sb.append(nn(issueRows).length)
                        .append(" rows, ");
            } else {
                sb.append(" no rows, ");
            }
            if (null != totalsRow) {
                // Counts only the non-null entries of the totals row.
                sb.append(Arrays.stream(totalsRow)
                        .filter(Objects::nonNull)
                        .count())
                        .append(" totals, ");
            }
            return super.appendLogInfo(sb);
        }
    }


    // Paging data sent with each page. page is startIndex divided by pageSize in integer
    // arithmetic, so start 25 with page size 10 gives page 2.
    private static class PagingBean extends ReflectionToString {

        @JsonProperty("displayedIssues")
        @com.fasterxml.jackson.annotation.JsonProperty("displayedIssues")
        public final int displayedIssues;

        @JsonProperty("startIndex")
        @com.fasterxml.jackson.annotation.JsonProperty("startIndex")
        public final int startIndex;

        @JsonProperty("page")
        @com.fasterxml.jackson.annotation.JsonProperty("page")
        public final int page;

        @JsonProperty("pageSize")
        @com.fasterxml.jackson.annotation.JsonProperty("pageSize")
        public final int pageSize;


        public PagingBean(final int displayedIssues, final int startIndex, final int page, final int pageSize) {
            this.displayedIssues = displayedIssues;
            this.startIndex = startIndex;
            this.page = page;
            this.pageSize = pageSize;
        }


        /**
         * The start index and page size come from the executed results, so a clamped or reset
         * start index is what the client sees.
         */
        public static PagingBean of(TableResults results) {
            final int startIndex = results.getStartIndex();
            final int displayedIssues = results.getIssues()
                    .size();
            final int pageSize = results.getMaxResults();
            final int page = (startIndex / pageSize);
            return new PagingBean(displayedIssues, startIndex, page, pageSize);
        }
    }


    // One row of the table: the issue id and key plus per-column data in separate maps. Each empty
    // map is left out of the JSON.
    private static final class IssueDataBean extends ReflectionToString {

        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        public final Long id;

        @JsonProperty
        @com.fasterxml.jackson.annotation.JsonProperty
        public final String key;

        /**
         * Field id to rendered column HTML, in the order fields were collected.
         */
        @JsonProperty("fields")
        @com.fasterxml.jackson.annotation.JsonProperty("fields")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public final @Nullable Map<String, String> fieldsHtml;

        @JsonProperty("values")
        @com.fasterxml.jackson.annotation.JsonProperty("values")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public final @Nullable Map<String, StatResultCell> fieldValues;

        /**
         * Smart filter id to the ids of that filter's clauses that this issue matched.
         */
        @JsonProperty("smart")
        @com.fasterxml.jackson.annotation.JsonProperty("smart")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public final @Nullable Map<Integer, List<Integer>> smartFilterTags;

        @JsonProperty("custom")
        @com.fasterxml.jackson.annotation.JsonProperty("custom")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public final @Nullable Map<Integer, StatResultCell> customValues;

        @JsonProperty("special")
        @com.fasterxml.jackson.annotation.JsonProperty("special")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public final @Nullable SpecialColumnBean specialColumns;


        public IssueDataBean(
                final Long id,
                final String key,
                final Map<String, String> fieldsHtml,
                final @Nullable Map<String, StatResultCell> fieldValues,
                final ListMultimap<Integer, SmartFilterClause> matchingClauses,
                final @Nullable Map<Integer, StatResultCell> customValues,
                final @Nullable SpecialColumnBean specialColumns) {
            this.id = id;
            this.key = key;
            this.fieldsHtml = fieldsHtml;
            this.fieldValues = fieldValues;
            // The clause multimap is reduced to ids here, so the clause objects are not
            // serialized.
            this.smartFilterTags = makeTags(matchingClauses);
            this.customValues = customValues;
            this.specialColumns = specialColumns;
        }


        /**
         * Turns the multimap into filter id to clause id lists and skips filters without clauses.
         * For example, filter 4 matching clauses 11 and 12 gives {4: [11, 12]}. The result is
         * always a new map, possibly empty.
         */
        private static @Nullable Map<Integer, List<Integer>> makeTags(
                final ListMultimap<Integer, SmartFilterClause> matchingClauses) {
            final Map<Integer, List<Integer>> map = new HashMap<>();
            for (Integer fid : matchingClauses.keySet()) {
                final List<Integer> labels = new ArrayList<>();
                for (final SmartFilterClause clause : matchingClauses.get(fid)) {
                    assert null != clause;
                    labels.add(clause.getId());
                }
                if (isNotEmpty(labels)) {
                    map.put(fid, labels);
                }
            }

            return map;
        }
    }


    // One cell of the totals row: the statistic's description bean and its formatted total.
    private static final class TotalsRowValueBean extends ReflectionToString {

        @JsonProperty("statVal")
        @com.fasterxml.jackson.annotation.JsonProperty("statVal")
        public final StatValBean statVal;

        @JsonProperty("totalVal")
        @com.fasterxml.jackson.annotation.JsonProperty("totalVal")
        public final StatResultCell totalVal;


        public TotalsRowValueBean(final StatValBean statVal, final StatResultCell totalVal) {
            this.statVal = statVal;
            this.totalVal = totalVal;
        }


        public static TotalsRowValueBean of(
                final StatisticValue statVal,
                final @Nullable Number value,
                final JqlHelper jql,
                final RequestCtx ctx) {

            // The value is formatted with the statistic value itself, and the bean is built with a
            // null second argument.
            return new TotalsRowValueBean(
                    StatValBean.of(statVal, null, jql, ctx),
                    StatResultCell.of(value, statVal, ctx));
        }
    }


    // Export request for one view of one queue. Its JSON has no title, and the queue id arrives
    // under the key activeQueueId.
    public static final class ExportRequestBean extends GadgetRequestBean {

        public final @Nullable Integer richViewId;
        public final @Nullable Integer richQueueId;
        public final @Nullable String tableMode;
        public final @Nullable OrderByBean orderBy;
        public final boolean unlimited;
        public final @Nullable String customExportLimit;
        /**
         * Not final and not set by the JSON constructor; exportIssues gives it precedence over
         * customExportLimit when it is non-null.
         */
        public ExportLimitsService.@Nullable ExportLimit dashboardExportLimit;


        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private ExportRequestBean(
                @JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") final @Nullable String dashboardId,
                @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") final @Nullable String richFilterId,
                @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") final @Nullable String workingQuery,
                @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") final @Nullable ActiveFiltersBean activeFilters,
                @JsonProperty("tableMode") @com.fasterxml.jackson.annotation.JsonProperty("tableMode") final @Nullable String tableModeStr,
                @JsonProperty("richViewId") @com.fasterxml.jackson.annotation.JsonProperty("richViewId") final @Nullable Integer richViewId,
                @JsonProperty("activeQueueId") @com.fasterxml.jackson.annotation.JsonProperty("activeQueueId") final @Nullable Integer richQueue,
                @JsonProperty("orderBy") @com.fasterxml.jackson.annotation.JsonProperty("orderBy") final @Nullable OrderByBean orderBy,
                @JsonProperty("unlimited") @com.fasterxml.jackson.annotation.JsonProperty("unlimited") final @Nullable Boolean unlimitedRequest,
                @JsonProperty("maxExportedIssues") @com.fasterxml.jackson.annotation.JsonProperty("maxExportedIssues") final @Nullable String customExportLimit) {
            // Export requests carry no gadget title, so the base bean gets null.
            super(null, dashboardId, richFilterId, workingQuery, activeFilters);
            this.richViewId = richViewId;
            this.richQueueId = richQueue;
            this.orderBy = orderBy;
            // Only an explicit JSON true enables an unlimited export; a missing or false value
            // leaves it off.
            this.unlimited = TRUE.equals(unlimitedRequest);
            // Kept as text and parsed with tryParseInt only when it is the chosen limit.
            this.customExportLimit = customExportLimit;
            this.tableMode = tableModeStr;
        }
    }


    // Gadget export result tagged with GADGET_TYPE. Its builder callback adds the exported issue
    // table, and it passes the queue the export used.
    public static final class ExportResultBean extends ExportableGadgetResultBean {

        protected ExportResultBean(
                final GadgetRequestCtx<?> ctx,
                final Optional<IndexWarningBean> indexWarning,
                final IssuesGadgetExportResults results,
                final Msg title,
                final JqlHelper jql) {
            super(
                    ctx,
                    indexWarning,
                    results,
                    jql,
                    GADGET_TYPE,
                    title,
                    builder -> builder.withIssues(results.issueTable),
                    results.richQueue);
        }
    }

    //    ===================================================================================================
    //    === << DTOs
    //    ===================================================================================================

}
