/*
 * Exports a whole dashboard by computing each listed gadget's exportable result and, on request, a
 * metadata block describing the filters, export limit and installed versions. computeResults
 * checks the request, then sends each gadget's raw JSON map to the handler registered for its type
 * string; computeResult turns that map into the typed request bean, runs the handler, and turns
 * any failure into an error result. One mutable export-limit reference is passed through every
 * computeResult call, so rows exported by one table gadget reduce the budget left for the next
 * table. Metadata is built only after all gadgets have been computed, because it reuses their
 * queries and hit counts.
 */
package com.ixderix.rf.web.rest.service;

import static com.ixderix.rf.util.Immutable.immutableListCopy;
import static com.ixderix.rf.util.Utils.defaultIfNull;
import static com.ixderix.rf.util.Utils.encodeHtml;
import static com.ixderix.rf.util.Utils.ifNullGet;
import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.Utils.toImmutableList;
import static com.ixderix.rf.util.i18n.Msg.htmlEncoded;
import static org.eclipse.jdt.annotation.DefaultLocation.PARAMETER;

import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.collect.export.ExportLimitsService;
import com.ixderix.rf.collect.export.ExportLimitsService.ExportLimit;
import com.ixderix.rf.collect.issues.HitCountsService;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.exceptions.PluginLicenseException;
import com.ixderix.rf.filters.EffectiveFilters;
import com.ixderix.rf.helpers.DashboardsHelper;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfpdf.PdfReportsExport;
import com.ixderix.rf.util.PluginConstants;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.json.ObjectMapperFactory;
import com.ixderix.rf.util.json.QotiObjectMapper;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.base.GadgetResultCtx;
import com.ixderix.rf.web.rest.base.RestRequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.ExportableGadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetExportResult;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.HitCountsBean;
import com.ixderix.rf.web.rest.exceptions.DashboardExportException;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring component that is registered only under the "jira" profile, with its Jira services
 * imported from the host application.
 */
@JiraComponent
@Profile("jira")
public final class DashboardExportService extends ReflectionToString {
    private static final Logger log = Utils.getLogger(DashboardExportService.class);

    private final PluginAccessor pluginAccessor;
    private final ApplicationManager applicationManager;
    private final PreferencesHelper prefsHelper;
    private final DashboardsHelper dashboardsHelper;
    private final JqlHelper jql;
    private final HitCountsService hitCountsService;
    private final ExportLimitsService exportLimitsService;
    private final RichPluginsService pluginsService;

    /**
     * Converts the raw per-gadget request maps into the typed request bean of each gadget type.
     */
    private final QotiObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();

    /**
     * Immutable lookup from the gadget type string sent by the client to its handler, built once
     * in the constructor; a type missing here is reported as unknown by computeResults.
     */
    private final Map<String, GadgetHandler<?>> resources;

    /**
     * The gadget services are needed only to build the handler map; they are not kept as fields.
     */
    @Autowired
    public DashboardExportService(
        @JiraImport PluginAccessor pluginAccessor,
        @JiraImport ApplicationManager applicationManager,
        PreferencesHelper prefsHelper,
        DashboardsHelper dashboardsHelper,
        JqlHelper jql,
        HitCountsService hitCountsService,
        ExportLimitsService exportLimitsService,
        RichPluginsService pluginsService,

        GadgetSimpleCounterService simpleCounterService,
        GadgetSmartCountersService smartCountersService,
        GadgetSimpleGaugeService simpleGaugeService,
        GadgetSmartGaugesService smartGaugesService,
        GadgetStats1dService stats1dService,
        GadgetStats2dService stats2dService,
        GadgetFlexiChartService flexiChartService,
        GadgetTimeSeriesChartService timeSeriesChartService,
        GadgetCreatedVsResolvedService createdVsResolvedService,
        GadgetTableService tableService
    ) {
        this.pluginAccessor = pluginAccessor;
        this.applicationManager = applicationManager;
        this.prefsHelper = prefsHelper;
        this.dashboardsHelper = dashboardsHelper;
        this.jql = jql;
        this.hitCountsService = hitCountsService;
        this.exportLimitsService = exportLimitsService;
        this.pluginsService = pluginsService;

        //@formatter:off
        var builder = ImmutableMap.<String, GadgetHandler<?>>builder();
        // Each entry binds a request bean class, the service method that computes the result, and
        // the title used when the gadget has none.
        builder.put("simple-counter",      new GadgetHandler<>(GadgetSimpleCounterService.RequestBean.class,     simpleCounterService::computeCounter,           GadgetSimpleCounterService.DEFAULT_GADGET_TITLE));
        builder.put("smart-counters",      new GadgetHandler<>(GadgetSmartCountersService.RequestBean.class,     smartCountersService::computeSmartCounters,     GadgetSmartCountersService.DEFAULT_GADGET_TITLE));
        builder.put("simple-gauge",        new GadgetHandler<>(GadgetSimpleGaugeService.RequestBean.class,       simpleGaugeService::computeGauge,               GadgetSimpleGaugeService.DEFAULT_GADGET_TITLE));
        builder.put("smart-gauges",        new GadgetHandler<>(GadgetSmartGaugesService.RequestBean.class,       smartGaugesService::computeSmartGauges,         GadgetSmartGaugesService.DEFAULT_GADGET_TITLE));
        builder.put("statistics-1d",       new GadgetHandler<>(GadgetStats1dService.RequestBean.class,           stats1dService::computeStatistics,              GadgetStats1dService.DEFAULT_GADGET_TITLE));
        builder.put("statistics-2d",       new GadgetHandler<>(GadgetStats2dService.RequestBean.class,           stats2dService::computeStatistics,              GadgetStats2dService.DEFAULT_GADGET_TITLE));
        builder.put("flexi-charts",        new GadgetHandler<>(GadgetFlexiChartService.RequestBean.class,        flexiChartService::computeStatistics,           GadgetFlexiChartService.DEFAULT_GADGET_TITLE));
        builder.put("time-series-chart",   new GadgetHandler<>(GadgetTimeSeriesChartService.RequestBean.class,   timeSeriesChartService::computeStatistics,       GadgetTimeSeriesChartService.DEFAULT_GADGET_TITLE));
        builder.put("created-vs-resolved", new GadgetHandler<>(GadgetCreatedVsResolvedService.RequestBean.class, createdVsResolvedService::computeStatistics, GadgetCreatedVsResolvedService.DEFAULT_GADGET_TITLE));
        // The table gadget is registered with its export request bean, which is the type that
        // computeResult detects in order to share the dashboard-wide export limit.
        builder.put("issue-results-table", new GadgetHandler<>(GadgetTableService.ExportRequestBean.class,       tableService::exportPdfIssues,                  GadgetTableService.DEFAULT_GADGET_TITLE));
        //@formatter:on
        this.resources = Utils.nn(builder.build());
    }

    /**
     * Rejects a missing or empty gadget array, a null gadget, or a gadget without a type, request
     * map or numeric richFilterId by throwing DashboardExportException. Unknown types are only
     * collected during the loop and raised together afterwards, so every known gadget is still
     * computed before the NotImplementedException.
     */
    public DashboardExportResult computeResults(RestRequestCtx<ExportRequestBean> $, PdfReportsExport pdfs)
        throws DashboardExportException, SearchException, PluginLicenseException, JSONException {
        // The license is checked once for the whole export, and each gadget then receives its own
        // clone of this validator instead of sharing one instance.
        var validator = prefsHelper.makeValidator($).validateLicense();
        var gadgetResults = new ArrayList<GadgetResultCtx<?, GadgetExportResult>>();
        var warnings = new ArrayList<Msg>();

        var request = $.request;
        GadgetBean[] gadgets = request.gadgets;
        if (null == gadgets || gadgets.length == 0)
            throw new DashboardExportException("No gadgets in request");

        // A linked set keeps each unknown type once, in first-seen order; for example, types "x",
        // "y", "x" produce the message "[x, y]".
        var unknownGadgetTypes = new LinkedHashSet<String>();
        // Without activeFilters every lookup below returns null, so gadget requests are passed on
        // without filters.
        var activeFilters = defaultIfNull(request.activeFilters, Collections.<String, @Nullable Map<String, Object>>emptyMap());
        // Starts empty; the first table gadget stores a limit here, and each later table reads and
        // reduces it.
        var exportLimitRef = new MutableObject<@Nullable ExportLimit>();
        for (GadgetBean gadget: gadgets) {
            if (null == gadget)
                throw new DashboardExportException("Null gadget in dashboard export request");

            var gadgetType = gadget.type;
            var gadgetRequest = gadget.request;
            if (null == gadgetType)
                throw new DashboardExportException("Null gadget type in dashboard export request");
            if (null == gadgetRequest)
                throw new DashboardExportException("Null gadget request data in dashboard export request");

            var handler = resources.get(gadgetType);
            if (null == handler) {
                unknownGadgetTypes.add(gadgetType);
                continue;
            }
            
            // The map comes from JSON, so a numeric id arrives as a Number subclass. A string id
            // such as "42" fails this check. longValue truncates a fraction, so 42.9 becomes 42.
            var rfIdNode = gadgetRequest.get("richFilterId"); 
            if (!(rfIdNode instanceof Number))
                throw new DashboardExportException("Invalid richFilterId in dashboard export request: " + rfIdNode);
            var rfId = ((Number) rfIdNode).longValue();
            // activeFilters is keyed by the filter id in decimal text; id 42 looks up the key
            // "42".
            var gadgetFilters = activeFilters.get(Long.toString(rfId));

            // Handler failures come back as error results rather than exceptions, so one broken
            // gadget does not abort the export.
            var gadgetResult = computeResult($, gadgetType, handler, gadgetRequest, gadgetFilters, exportLimitRef, validator.clone());
            // Stamps the client's gadget id onto both successful and error results so the caller
            // can match them to its gadgets; the id may be null.
            gadgetResult.result.getExportData().setGadgetId(gadget.id);
            gadgetResults.add(gadgetResult);
        }

        if (!unknownGadgetTypes.isEmpty())
            throw new NotImplementedException("Unknown gadget types: " + unknownGadgetTypes);

        // Uses the original request's dashboard bean, which may be null; see makeDashboardTitle
        // for the fallbacks.
        var title = makeDashboardTitle($.request.dashboard, $);
        // Metadata is built only when options.metadata is exactly the string "true"; any other
        // value, or no options, leaves details null. The wrap object is used below to wrap the
        // hit-count lookup, which can throw SearchException.
        var details = Func.get(SearchException.class, wrap -> Optional.ofNullable($.request.options)
            .map(opts -> opts.metadata)
            .filter("true"::equals)
            .map(_X -> {
                // First pass: gadgets whose query has neither a working query nor a bounding
                // clause already hold hit counts for the filter itself, so those counts are
                // collected per rich filter id. putIfAbsent keeps the counts of the first such
                // gadget for each filter.
                var filterHitCounts = new LinkedHashMap<Long, HitCountsBean>();
                gadgetResults.stream()
                    .forEach(gadget -> {
                        RichFilterDef richFilter = gadget.richFilter;
                        if (null == richFilter)
                            return;  // @@ could happen?

                        if (!(gadget.result instanceof ExportableGadgetResultBean))
                            return;  // error result

                        var gadgetResult = (ExportableGadgetResultBean) gadget.getResult();
                        var query = gadgetResult.query.gadgetQuery;

                        // Only reuse hit counts of gadgets without a working query or bounding clause
                        if (query.hasWorkingQuery() || query.hasBoundingClause())
                            return;

                        filterHitCounts.putIfAbsent(richFilter.getId(), gadgetResult.hitCounts);
                    });

                // Second pass: one details entry per rich filter, in order of first appearance.
                // computeIfAbsent means that only the first successful gadget of each filter
                // supplies the query used here.
                var filters = new LinkedHashMap<Long, RichFilterDetailsBean>(); 
                gadgetResults.stream()
                    .forEach(gadget -> {
                        RichFilterDef richFilter = gadget.richFilter;
                        if (null == richFilter)
                            return;  // @@ could happen?

                        if (!(gadget.result instanceof ExportableGadgetResultBean))
                            return;  // error result

                        var gadgetResult = (ExportableGadgetResultBean) gadget.getResult();
                        filters.computeIfAbsent(richFilter.getId(), richFilterId -> {
                            var query = gadgetResult.query.gadgetQuery;
                            var base = query.getBaseQuery();
                            var baseFilterJql = base.getJiraFilterQuery(); 
                            // The base filter JQL is sanitized for the requesting user before it
                            // appears in the export.
                            String sanitized = jql.getSanitizedQueryString(baseFilterJql, $.user);
                            // Counts collected in the first pass are reused; only filters without
                            // a reusable gadget trigger a separate hit-count search.
                            var hitCounts = ifNullGet(filterHitCounts.get(richFilterId), wrap.supplier(
                                    () -> HitCountsBean.of(hitCountsService.getHitCounts(query, $.user), $.i18n)));
                            return new RichFilterDetailsBean(richFilter, base.getJiraFilter(), sanitized, query.optQuickFilters().filter(EffectiveFilters::isNonEmpty), hitCounts);
                        });
                    });

                // A limit is reported only if a table gadget ran and the remaining budget is
                // present and at or below zero. A fresh limit is then fetched. For example, a
                // budget of 500 exhausted by tables exporting 500 rows leaves 0, so the full limit
                // is looked up again for the report. In every other case the mapping yields null,
                // so no limit is reported.
                var dashboardExportLimit = Optional.ofNullable(exportLimitRef.getValue())
                    .map(limit -> {
                        if (limit.isPresent() && limit.getAsInt() <= 0) 
                            return getExportLimit($);
                        else
                            return null;
                    })
                    .map(limit -> {
                        // skip(1).findAny is true only when at least two table export results
                        // exist; in that case the reported limit is passed through
                        // subtractExportedIssues(0) instead of being used as fetched.
                        if (gadgetResults.stream()
                            .map(GadgetResultCtx::getResult)
                            .filter(GadgetTableService.ExportResultBean.class::isInstance)
                            .skip(1)
                            .findAny().isPresent())
                            return limit.subtractExportedIssues(0);
                        else
                            return limit;
                    })
                    .orElse(null);

                // The filter details are copied in the order their filters first appeared among
                // the gadget results.
                return new ExportDetailsBean(
                    immutableListCopy(filters.values()),
                    dashboardExportLimit,
                    makeVersionsInfoHtml(pdfs, $));
            }).orElse(null));

        return new DashboardExportResult($, title, gadgetResults, warnings, details);
    }

    /**
     * Builds an HTML fragment listing versions, or returns null when the rich filters plugin is
     * not installed under that key or reports no version. Every inserted value is HTML-encoded, or
     * wrapped with htmlEncoded, before it goes into the HTML message templates.
     */
    private @Nullable String makeVersionsInfoHtml(PdfReportsExport pdfs, RequestCtx $) {
        var richFiltersPlugin = pluginAccessor.getPlugin("com.qotilabs.jira.rich-filters-plugin");
        if (null == richFiltersPlugin)
            return null;

        return Optional.ofNullable(richFiltersPlugin)
            .map(Plugin::getPluginInformation)
            .map(PluginInformation::getVersion)
            .map(richFiltersVersion -> {
                // A missing PDF plugin version is shown as "?". The platform version comes from
                // the application manager.
                var versions = Msg.text("com.ixderix.qrf.export.dashboard.metadata.details.versions-info.html",
                    htmlEncoded(PluginConstants.APP_NAME),
                    encodeHtml(richFiltersVersion),
                    htmlEncoded(pdfs.getPluginName()),
                    encodeHtml(nn(pdfs.getPluginVersion().orElse("?"))),
                    encodeHtml(nn(applicationManager.getPlatform().getVersion()))
                );

                // Each installed application becomes one item. With two applications the items are
                // joined as "A 1.0, B 2.0" and wrapped in the applications template. With none,
                // joining yields an empty string, isNotBlank drops it, and the part becomes null.
                var applications = StreamSupport.stream(applicationManager.getApplications().spliterator(), false)
                    .map(app -> Msg.text("com.ixderix.qrf.export.dashboard.metadata.details.versions-item.html", encodeHtml(app.getName()), encodeHtml(app.getVersion())))
                    .map(msg -> msg.get($))
                    .collect(Collectors.collectingAndThen(Collectors.joining(", "), Optional::ofNullable))
                    .filter(StringUtils::isNotBlank)
                    .map(list -> Msg.text("com.ixderix.qrf.export.dashboard.metadata.details.versions-apps.html", list))
                    .orElse(null);

                // Only the two dashboard plugins whose state reports a valid value are listed,
                // using the same item template and the same blank-drop rule as the applications.
                var extensions = Stream.of(pluginsService.getTimeTrackingDashboardsState(), pluginsService.getServiceDeskDashboardsState())
                    .filter(plugin -> plugin.valid().isPresent())
                    .map(plugin -> Msg.text("com.ixderix.qrf.export.dashboard.metadata.details.versions-item.html", 
                        htmlEncoded(plugin.getPluginName()), encodeHtml(plugin.getPluginVersion().orElse("?"))))
                    .map(msg -> msg.get($))
                    .collect(Collectors.collectingAndThen(Collectors.joining(", "), Optional::ofNullable))
                    .filter(StringUtils::isNotBlank)
                    .map(list -> Msg.text("com.ixderix.qrf.export.dashboard.metadata.details.versions-plugins.html", list))
                    .orElse(null);

                // Parts that are null are dropped, and the rest are resolved in the request's
                // locale and joined with single spaces.
                return Stream.of(versions, applications, extensions)
                    .filter(Objects::nonNull)
                    .map(msg -> msg.get($))
                    .collect(Collectors.joining(" "));
            })
            .orElse(null);
    }

    /**
     * Computes one gadget and never lets the handler's exceptions escape. It also keeps the shared
     * export limit current by subtracting the rows each table gadget exports.
     */
    private <Q extends GadgetRequestBean> GadgetResultCtx<Q, GadgetExportResult> computeResult(
        RestRequestCtx<ExportRequestBean> $,
        String gadgetType,
        GadgetHandler<Q> handler,
        Map<String, Object> gadgetRequest,
        @Nullable Map<String, Object> gadgetFilters,
        Mutable<@Nullable ExportLimit> exportLimitRef,
        PreferencesValidator validator
    ) {
        // Dashboard export request has "activeFilters" at the root level; merge the gadget's
        // filters into its own request object.
        Map<String, Object> $$gadgetRequest;
        // A copy is taken so that adding activeFilters does not alter the map held by the original
        // request; without filters the original map is used as is.
        if (null != gadgetFilters) {
            $$gadgetRequest = new HashMap<>(gadgetRequest);
            $$gadgetRequest.put("activeFilters", gadgetFilters);
        } else {
            $$gadgetRequest = gadgetRequest;
        }

        // The target bean type comes from the handler, so the generic Q of the result matches the
        // handler's computation.
        @NonNull Q parsedGadgetRequest = convertNonNullValue($$gadgetRequest, handler.getGadgetRequestType());
        
        GadgetTableService.@Nullable ExportRequestBean tableExport;
        if (parsedGadgetRequest instanceof GadgetTableService.ExportRequestBean) {
            tableExport = (GadgetTableService.ExportRequestBean) parsedGadgetRequest;

            // The limit is fetched lazily on the first table gadget only; later tables receive the
            // budget left by earlier ones.
            var exportLimit = exportLimitRef.getValue();
            if (null == exportLimit) {
                exportLimit = getExportLimit($);
                exportLimitRef.setValue(exportLimit);
            }
            tableExport.dashboardExportLimit = exportLimit;
        }
        else {
            tableExport = null;
        }

        var gadgetCtx = new GadgetRequestCtx<>($, parsedGadgetRequest, validator);

        GadgetExportResult result;
        try {
            var validResult = handler.compute(gadgetCtx);
            // Only table exports consume the budget. For example, a limit of 1000 with a first
            // table of 300 rows leaves 700 for the next table.
            if (null != tableExport) {
                var table = validResult.getExportData().getIssuesTable();
                if (null != table) {
                    int exportedRows = table.getIssueRows().length;

                    // Non-null here because the table branch above stored a value before
                    // computing.
                    var oldLimit = nn(exportLimitRef.getValue());
                    var newLimit = oldLimit.subtractExportedIssues(exportedRows);
                    exportLimitRef.setValue(newLimit);
                } else {
                    // A missing issues table is expected only when the filtered hit count is zero;
                    // with assertions disabled, nothing is subtracted.
                    assert 0L == validResult.hitCounts.filteredHitCount : validResult;
                }
            }
            result = validResult; 
        }
        catch (BadRequestException e) {
            result = new GadgetErrorResult(GadgetExportData.builder(gadgetType, handler.getGadgetTitle(gadgetCtx).get($), null)
                .withMessage(Msg.of("com.ixderix.qrf.export.dashboard.gadget.config-error").get($))
                .withErrors(e.getErrorBean())
                .build());
        }
        catch (Exception e) {
            // Any other failure, including search and field errors, becomes a generic error result
            // carrying the exception.
            result = new GadgetErrorResult(GadgetExportData.builder(gadgetType, handler.getGadgetTitle(gadgetCtx).get($), null)
                .withMessage(Msg.of("com.ixderix.qrf.export.dashboard.gadget.exception").get($))
                .withException(e)
                .build());
        }
        return new GadgetResultCtx<>(gadgetCtx, result);
    }

    /**
     * The client's maxExportedIssues text is parsed with tryParseInt. When it is absent or does
     * not parse, null is passed to the limits service together with the user.
     */
    private ExportLimit getExportLimit(RestRequestCtx<ExportRequestBean> $) {
        return exportLimitsService.getExportLimit(
            Optional.ofNullable($.request.options)
                .map(opt -> opt.maxExportedIssues)
                .map(Utils::tryParseInt)
                .orElse(null),
            $.user);
    }

    /**
     * Prefers a non-blank name from the request. Otherwise it parses the dashboard id as a long
     * and uses the name of the dashboard that tryDashboardById returns for that user. When neither
     * gives a non-blank name, it uses the localized unknown-title message. For example, an empty
     * name with id "10100" uses the stored name of dashboard 10100.
     */
    private Msg makeDashboardTitle(@Nullable DashboardBean dashboard, RequestCtx $) {
        var dashboardName = Optional.ofNullable(dashboard)
            .map(bean -> bean.name)
            .filter(StringUtils::isNotBlank)
            .orElseGet(() -> Optional.ofNullable(dashboard)
                .map(bean -> bean.id)
                .map(Utils::tryParseLong)
                .map(dashboardId -> dashboardsHelper.tryDashboardById(dashboardId, $.user))
                .map(PortalPage::getName)
                .filter(StringUtils::isNotBlank)
                .orElse(null));

        if (null != dashboardName)
            return Msg.exact(dashboardName);
        else
            return Msg.of("com.ixderix.qrf.export.dashboard.metadata.unknown.title");
    }

    /**
     * nn turns a null conversion result into a non-null guarantee for callers.
     */
    protected final <T> @NonNull T convertNonNullValue(Map<String, Object> json, Class<T> valueType) {
        return nn(objectMapper.convertValue(json, valueType));
    }

    /**
     * Common shape for the differently named service methods referenced in the handler map, so
     * that they can be stored uniformly.
     */
    private @FunctionalInterface interface GadgetComputation<T extends GadgetRequestBean> {
        ExportableGadgetResultBean compute(GadgetRequestCtx<T> ctx) throws SearchException, BadRequestException, FieldException;
    }

    /**
     * Keeps a gadget type's request class, its computation and its default title together, so that
     * computeResult can parse, run and label any type generically.
     */
    private static final class GadgetHandler<T extends GadgetRequestBean> extends ReflectionToString {
        private final Class<T> requestType;
        private final GadgetComputation<T> computation;
        private final Msg defaultTitle;

        public GadgetHandler(Class<T> requestType, GadgetComputation<T> computation, Msg defaultTitle) {
            this.requestType = requestType;
            this.computation = computation;
            this.defaultTitle = defaultTitle;
        }

        public Class<T> getGadgetRequestType() {
            return requestType;
        }

        public ExportableGadgetResultBean compute(GadgetRequestCtx<T> ctx) throws SearchException, BadRequestException, FieldException {
            return computation.compute(ctx);
        }

        /**
         * Delegates to the shared gadget title logic, with this type's default title as the
         * fallback.
         */
        public Msg getGadgetTitle(GadgetRequestCtx<?> ctx) {
            return AbstractGadgetService.makeGadgetTitle(ctx, defaultTitle);
        }
    }

    //
    // JSON Request bean
    //

    private static final class ExportOptionsBean {
        public final @Nullable String metadata;
        public final @Nullable String maxExportedIssues;

        /**
         * Annotated for both the codehaus and fasterxml Jackson mappers, so that either can bind
         * it. Both values stay strings: metadata is compared with "true", and maxExportedIssues is
         * parsed as an int later.
         */
        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private ExportOptionsBean(
            @JsonProperty("metadata") @com.fasterxml.jackson.annotation.JsonProperty("metadata") @Nullable String metadata,
            @JsonProperty("maxExportedIssues") @com.fasterxml.jackson.annotation.JsonProperty("maxExportedIssues") @Nullable String customExportLimit
        ) {
            this.metadata = metadata;
            this.maxExportedIssues = customExportLimit;
        }
    }

    /**
     * The id stays textual and is parsed as a long only when a title lookup needs it.
     */
    private static final class DashboardBean {
        public final @Nullable String id;
        public final @Nullable String name;

        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private DashboardBean(
            @JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") @Nullable String id,
            @JsonProperty("name") @com.fasterxml.jackson.annotation.JsonProperty("name") @Nullable String name
        ) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The request is kept as a raw map because its bean type is known only after the type string
     * selects a handler.
     */
    private static final class GadgetBean {
        public final @Nullable String id;
        public final @Nullable String type;
        public final @Nullable Map<String, Object> request;

        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private GadgetBean(
            @JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") @Nullable String id,
            @JsonProperty("type") @com.fasterxml.jackson.annotation.JsonProperty("type") @Nullable String type,
            @JsonProperty("request") @com.fasterxml.jackson.annotation.JsonProperty("request") @Nullable Map<String, Object> request
        ) {
            this.id = id;
            this.type = type;
            this.request = request;
        }
    }

    /**
     * Root of the dashboard export JSON. activeFilters maps rich filter ids, written as text, to
     * the filter state merged into each matching gadget's request.
     */
    public static final class ExportRequestBean {
        public final @Nullable ExportOptionsBean options;
        public final @Nullable DashboardBean dashboard;
        public final @Nullable GadgetBean @Nullable [] gadgets;
        public final @Nullable Map<String, @Nullable Map<String, Object>> activeFilters;

        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private ExportRequestBean(
            @JsonProperty("options") @com.fasterxml.jackson.annotation.JsonProperty("options") @Nullable ExportOptionsBean options,
            @JsonProperty("dashboard") @com.fasterxml.jackson.annotation.JsonProperty("dashboard") @Nullable DashboardBean dashboard,
            @JsonProperty("gadgets") @com.fasterxml.jackson.annotation.JsonProperty("gadgets") @Nullable GadgetBean @Nullable [] gadgets,
            @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable Map<String, @Nullable Map<String, Object>> activeFilters
        ) {
            this.options = options;
            this.dashboard = dashboard;
            this.gadgets = gadgets;
            this.activeFilters = activeFilters;
        }
    }

    //
    // Response bean (wraps a copy of the request)
    //

    public static final class DashboardExportResult extends RestRequestCtx<ExportRequestBean> {
        public final String title;
        public final ImmutableList<GadgetResultCtx<?, GadgetExportResult>> gadgets;
        public final ImmutableList<String> warnings;
        public final @Nullable ExportDetailsBean details;

        protected DashboardExportResult(
            RestRequestCtx<ExportRequestBean> request,
            Msg title,
            List<GadgetResultCtx<?, GadgetExportResult>> gadgets,
            List<Msg> warnings,
            @Nullable ExportDetailsBean details
        ) {
            // The request context is copied into this result, so the messages below can be
            // resolved against it.
            super(request);

            // Messages are resolved to strings once, at construction, in the request's locale.
            this.title = title.get(this);
            this.gadgets = immutableListCopy(gadgets);
            // The warnings are resolved to text the same way and stored as an immutable list.
            this.warnings = warnings.stream().map(w -> w.get(this)).collect(toImmutableList());
            this.details = details;
        }

        public String getTitle() {
            return title;
        }

        public List<GadgetResultCtx<?, GadgetExportResult>> getGadgets() {
            return gadgets;
        }

        public @Nullable ExportDetailsBean getDetails() {
            return details;
        }
    }

    public static final class ExportDetailsBean {
        /**
         * One entry per rich filter, in order of first appearance among the gadget results.
         */
        private final ImmutableList<RichFilterDetailsBean> richFilters;
        /**
         * Null unless the table gadgets exhausted the export budget.
         */
        private final @Nullable ExportLimit exportLimit;
        /**
         * Null when the rich filters plugin or its version could not be found.
         */
        private final @Nullable String versionsInfoHtml;

        protected ExportDetailsBean(
            ImmutableList<RichFilterDetailsBean> richFilters,
            @Nullable ExportLimit exportLimit,
            @Nullable String versionsInfoHtml
        ) {
            this.richFilters = richFilters;
            this.exportLimit = exportLimit;
            this.versionsInfoHtml = versionsInfoHtml;
        }

        public List<RichFilterDetailsBean> getRichFilters() {
            return richFilters;
        }

        public @Nullable ExportLimit getExportLimit() {
            return exportLimit;
        }

        public @Nullable String getVersionsInfoHtml() {
            return versionsInfoHtml;
        }
    }

    public static final class RichFilterDetailsBean {
        private final RichFilterDef richFilter;
        private final SearchRequest jiraFilter;
        private final String baseJql;
        private final @Nullable EffectiveFilters quickFilters;
        private final HitCountsBean hitCounts;

        protected @NonNullByDefault(PARAMETER)
        RichFilterDetailsBean(
            RichFilterDef richFilter,
            SearchRequest jiraFilter,
            String baseJql,
            Optional<EffectiveFilters> quickFilters,
            HitCountsBean hitCounts
        ) {
            this.richFilter = richFilter;
            this.jiraFilter = jiraFilter;
            this.baseJql = baseJql;
            this.hitCounts = hitCounts;
            // Empty quick filters are stored as null, so getQuickFilters returns null instead of
            // an empty object.
            this.quickFilters = quickFilters.filter(EffectiveFilters::isNonEmpty).orElse(null);
        }

        public Long getId() {
            return richFilter.getId();
        }

        public String getName() {
            return richFilter.getName();
        }

        public SearchRequest getJiraFilter() {
            return jiraFilter;
        }

        /**
         * Returns JQL of the Jira filter base query associated with this Rich Filter.
         */
        public String getBaseJql() {
            return baseJql;
        }

        /**
         * Returns non-empty quick filters, or null when there are none.
         */
        public @Nullable EffectiveFilters getQuickFilters() {
            return quickFilters;
        }

        public HitCountsBean getHitCounts() {
            return hitCounts;
        }
    }

    //
    // Result beans for single gadgets
    //

    private static final class GadgetErrorResult extends ReflectionToString implements GadgetExportResult {
        /**
         * Carries the type, title, message and errors or exception built in computeResult; there
         * is no query or hit count, so the metadata passes skip this result.
         */
        private final GadgetExportData data;

        public GadgetErrorResult(GadgetExportData data) {
            this.data = data;
        }

        @Override
        public GadgetExportData getExportData() {
            return data;
        }
    }
}
