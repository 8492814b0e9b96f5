/*
 * Works out which quick-filter clauses apply to a rich filter request, and validates static,
 * smart, dynamic and custom JQL filter definitions for that and for other callers.
 * getEffectiveFilters looks up the dashboard and rich filter pair in a short-lived local cache.
 * The cache loader reads the controller gadgets' "qfs" preference, and active ids that the
 * controller does not allow are then stripped. The remaining clauses are added to an
 * EffectiveFilters builder in the order static, dynamic, smart, custom JQL. Stored definitions and
 * the custom JQL area text get syntax-only JQL validation, while validateCustomJqlFilter validates
 * fully for the request user. While building effective filters, invalid definitions are logged or
 * dropped, whereas the public validate methods throw them as exceptions.
 */
package com.ixderix.rf.filters;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.clause.Clause;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.ValidDynamicFilter;
import com.ixderix.rf.config.filters.impl.ValidSmartFilter;
import com.ixderix.rf.config.filters.impl.ValidSmartFilterClause;
import com.ixderix.rf.config.filters.impl.ValidStaticFilter;
import com.ixderix.rf.config.filters.quick.DynamicFilter;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.exceptions.detail.SmartFilterException;
import com.ixderix.rf.exceptions.detail.StaticFilterException;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.ColorValidationException;
import com.ixderix.rf.exceptions.validation.DynamicFilterValidationException;
import com.ixderix.rf.exceptions.validation.JqlClauseValidationException;
import com.ixderix.rf.exceptions.validation.LabelValidationException;
import com.ixderix.rf.exceptions.validation.QuickFilterClauseValidationException;
import com.ixderix.rf.filters.date.DynamicFilterDateHandler;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.filters.number.DynamicFilterNumberHandler;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.handlers.DynamicFilterOptionsHandler;
import com.ixderix.rf.filters.text.DynamicFilterTextHandler;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.ValidJqlHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.RichRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.DateBoundsBean;
import com.ixderix.rf.web.rest.beans.gadget.ControllerSectionBean;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class QuickFiltersHelper {
    private static final Logger log = Utils.getLogger(QuickFiltersHelper.class);

    private final ValidJqlHelper jqlHelper;
    private final QueryHelper queryHelper;
    private final DynamicFiltersHelper dynamicFiltersHelper;
    /**
     * Keyed by dashboard id plus rich filter id; each value records which static, dynamic and
     * smart filters the dashboard's controller gadgets allow for that filter.
     */
    private final Cache<DashboardAndFilterId, DashboardControllerFilters> dashboardCache;

    @Autowired
    public QuickFiltersHelper(
        @JiraImport PortalPageManager portalPageManager,
        @JiraImport PortletConfigurationManager portletConfigurationManager,
        @JiraImport CacheManager cacheManager,
        ValidJqlHelper jqlHelper,
        QueryHelper queryHelper,
        DynamicFiltersHelper dynamicFiltersHelper) {
        this.jqlHelper = jqlHelper;
        this.queryHelper = queryHelper;
        this.dynamicFiltersHelper = dynamicFiltersHelper;
        final String CACHE_NAME = "com.qotilabs.jira.rich-filters-plugin:" + QuickFiltersHelper.class.getSimpleName() + ".dashboard-config-cache";
        // Entries expire three seconds after loading, so a change to a controller gadget's
        // preferences takes effect within about three seconds; local keeps the cache per node.
        final CacheSettings CACHE_SETTINGS = new CacheSettingsBuilder()
            .expireAfterWrite(3, TimeUnit.SECONDS)
            .flushable()
            .local()
            .build();
        this.dashboardCache = cacheManager.getCache(CACHE_NAME, new DashboardControllerLoadingCache(
                portalPageManager,
                portletConfigurationManager
        ), CACHE_SETTINGS);
    }

    /**
     * Computes the allowed quick filters for one dashboard and rich filter pair; the cache calls
     * it on a miss.
     */
    private static final class DashboardControllerLoadingCache implements CacheLoader<DashboardAndFilterId, DashboardControllerFilters> {
        private final PortalPageManager portalPageManager;
        private final PortletConfigurationManager configurationManager;

        private DashboardControllerLoadingCache(PortalPageManager portalPageManager, PortletConfigurationManager configurationManager) {
            this.portalPageManager = portalPageManager;
            this.configurationManager = configurationManager;
        }

        @Override
        public DashboardControllerFilters load(DashboardAndFilterId dashboardAndFilterId) {
            try {
                // Without a dashboard (for example a request not made from a dashboard) nothing is
                // restricted, so every active filter the client sends is kept.
                if (dashboardAndFilterId.getDashboardId() == null) {
                    return DashboardControllerFilters.APPLY_ALL;
                }
                PortalPage portalPage = portalPageManager.getPortalPageById(dashboardAndFilterId.getDashboardId());
                List<PortletConfiguration> byPortalPage = configurationManager.getByPortalPage(portalPage.getId());
                // Keeps only gadgets whose spec URI is relative (no authority) and whose path is
                // this plugin's controller gadget XML, and whose "rf" preference is this rich
                // filter's id. Their "qfs" values are joined with "-", so several controllers for
                // the same filter merge into a union, e.g. "1-d2" and "s3" become "1-d2-s3".
                String qfs = byPortalPage.stream()
                    .filter(bb -> bb.getOpenSocialSpecUri()
                        .toOptional()
                        .filter(uri -> null == uri.getRawAuthority())
                        .map(URI::getPath)
                        .filter(path -> path.startsWith("rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:") &&
                            path.endsWith("/gadgets/qrf/rich-filter-controller-gadget.xml"))
                        .isPresent()
                    )
                    .map(PortletConfiguration::getUserPrefs)
                    .filter(up -> dashboardAndFilterId.getRichFilterId().toString().equals(up.get("rf")))
                    .map(up -> up.get("qfs"))
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("-"));
                // A dashboard with no matching controller, or only controllers without a "qfs"
                // value, allows nothing, so every active filter is dropped for it.
                if (StringUtils.isBlank(qfs)) {
                    return DashboardControllerFilters.APPLY_NONE;
                }
                return new DashboardControllerFilters(qfs);
            } catch (Exception e) {
                log.warn("Exception occurred while getting dashboard config", e);
                return DashboardControllerFilters.APPLY_ALL;
            }
        }
    }

    /**
     * Returns an empty result when the client sent no active filters; otherwise it intersects them
     * with the dashboard controller's allowed set and validates each remaining one against the
     * rich filter's current definitions.
     */
    public EffectiveFilters getEffectiveFilters(@Nullable ActiveFiltersBean activeFilters, RichRequestCtx<?> ctx) {
        if (null == activeFilters) {
            return EffectiveFilters.empty();
        }
        RichFilterDef richFilter = ctx.getRichFilter();

        // Entries are cached for three seconds, so repeated requests from the same dashboard skip
        // re-reading the gadget configuration.
        DashboardControllerFilters dashboardControllerFilters = Utils.nn(dashboardCache.get(new DashboardAndFilterId(ctx.getDashboardId(), richFilter.getId())));
        AvailableActiveFilters cleanedFilters = stripRemovedFilters(dashboardControllerFilters, activeFilters, richFilter);

        // Clauses are added in a fixed order: static, dynamic, smart, then custom JQL text; the
        // builder turns them into the final result using the request context.
        EffectiveFilters.Builder builder = EffectiveFilters.builder();
        addStaticFilterClauses(builder, richFilter, cleanedFilters.staticIds);
        addDynamicFilterClauses(builder, richFilter, cleanedFilters.dynamicIds, activeFilters, ctx);
        addSmartFilterClauses(builder, richFilter, cleanedFilters.smartFilterIds);
        addCustomJqlAreaClauses(builder, activeFilters.customJqlAreaText);
        return builder.build(ctx);
    }

    /**
     * Looks the static filter up by id in the rich filter and throws idNotFound when absent;
     * otherwise the definition gets the same validation as validateStaticFilter.
     */
    public StaticFilter getValidStaticFilter(Integer filterId, RichFilterDef richFilter) throws StaticFilterException {
        StaticFilterDef filterDef = richFilter.getStaticFilters().stream()
            .filter(sf -> sf.getId().equals(filterId))
            .findAny()
            .orElseThrow(() -> StaticFilterException.idNotFound(filterId));
        return validateStaticFilter(filterDef);
    }

    /**
     * Strict lookup: an unknown id throws idNotFound, and because skipInvalidClauses is false any
     * single invalid clause fails the whole smart filter.
     */
    public SmartFilter getValidSmartFilter(Integer smartFilterId, RichFilterDef richFilter) throws SmartFilterException {
        SmartFilterDef filterDef = richFilter.getSmartFilters().stream()
            .filter(filter -> filter.getId().equals(smartFilterId))
            .findAny()
            .orElseThrow(() -> SmartFilterException.idNotFound(smartFilterId));
        return validateSmartFilter(filterDef, false);
    }

    /**
     * A static filter needs a non-blank label and JQL that passes syntax-only validation; JQL
     * errors are rethrown as StaticFilterException carrying the definition. The resulting Optional
     * is empty when the split clause has no input clause.
     */
    public StaticFilter validateStaticFilter(StaticFilterDef def) throws StaticFilterException {
        if (StringUtils.isBlank(def.getLabel())) {
            throw StaticFilterException.noLabel(def);
        }
        try {
            QuickFilterClause splitClause = validateFilterClause(def.getJql());
            Optional<Clause> jqlClause = Optional.ofNullable(splitClause.getInput());
            return new ValidStaticFilter(def, jqlClause, splitClause);
        } catch (QuickFilterClauseValidationException | JqlClauseValidationException e) {
            throw StaticFilterException.invalidClause(def, e);
        }
    }

    /**
     * Lenient variant for columns: invalid clauses are skipped, and a missing id or a failed
     * validation (such as a blank name) both yield an empty Optional, because mapping to null
     * empties it.
     */
    public Optional<SmartFilter> optColumnSmartFilter(Integer smartFilterId, RichFilterDef richFilter) {
        return richFilter.getSmartFilters().stream().filter(sf -> smartFilterId.equals(sf.getId())).findFirst()
            .map(def -> {
                try {
                    return validateSmartFilter(def, true);
                } catch (SmartFilterException e) {
                    return null;
                }
            });
    }

    /**
     * Returns null unless the definition's tag types fit the requested kind. COLOR requires a
     * filter without labels, and any other tag type requires labels. After lenient validation,
     * only clauses with a non-blank CSS color (or label) are kept, and null is returned when none
     * remain.
     */
    public @Nullable SmartFilter tryColumnSmartFilter(SmartFilterDef def, SmartFilterDef.TagType tagType) {
        Predicate<SmartFilterClause> validClause;
        if (tagType == SmartFilterDef.TagType.COLOR) {
            if (def.getTagTypes().hasLabels()) {
                return null;
            }
            validClause = c -> StringUtils.isNotBlank(c.getCssColor());
        } else {
            if (!def.getTagTypes().hasLabels()) {
                return null;
            }
            validClause = c -> StringUtils.isNotBlank(c.getLabel());
        }
        SmartFilter smartFilter;
        try {
            smartFilter = validateSmartFilter(def, true);
        } catch (SmartFilterException e) {
            return null;
        }
        List<SmartFilterClause> validClauses = smartFilter.getValidFilterClauses().stream()
            .filter(validClause)
            .collect(Collectors.toList());
        if (validClauses.isEmpty()) {
            return null;
        }
        return new ValidSmartFilter(smartFilter, validClauses);
    }

    /**
     * A blank name always fails. Clauses are validated in definition order; with
     * skipInvalidClauses true a bad clause is just left out, so the result can have fewer clauses,
     * or none, while false rethrows the first clause error.
     */
    public SmartFilter validateSmartFilter(SmartFilterDef def, boolean skipInvalidClauses) throws SmartFilterException {
        if (StringUtils.isBlank(def.getName())) {
            throw SmartFilterException.noName(def);
        }
        List<SmartFilterClause> clauses = new ArrayList<>();
        for (SmartFilterClauseDef defClause : def.getSmartFilterClauses()) {
            try {
                clauses.add(validateSmartFilterClause(defClause, def));
            } catch (SmartFilterException e) {
                if (skipInvalidClauses) {
                    continue;
                }
                throw e;
            }
        }
        return new ValidSmartFilter(def, clauses);
    }

    /**
     * Checks run in a fixed order, so the first problem decides the exception. Missing required
     * tag kinds are checked first, then no clauses at all, then no valid clauses. Last comes the
     * case where none of the valid clauses match the tag predicate. For example, tag types with
     * labels and colors but no clause having both gives noColoredLabeledClauses.
     */
    public SmartFilter validateSmartFilterTags(SmartFilter filter, SmartFilterDef.TagTypes tagTypes) throws SmartFilterException {
        if (tagTypes.hasLabels() && !filter.getTagTypes().hasLabels()) {
            throw SmartFilterException.noLabels(filter);
        }
        if (tagTypes.hasColors() && !filter.getTagTypes().hasColors()) {
            throw SmartFilterException.noColors(filter);
        }
        if (filter.getSmartFilterClauses().isEmpty()) {
            throw SmartFilterException.noClauses(filter);
        }
        if (filter.getValidFilterClauses().isEmpty()) {
            throw SmartFilterException.noValidClauses(filter);
        }
        List<SmartFilterClause> validClauses = filter.getValidFilterClauses().stream()
            .filter(tagTypes.getClausePredicate())
            .collect(Utils.toImmutableList());
        if (validClauses.isEmpty()) {
            if (tagTypes.hasLabels()) {
                if (tagTypes.hasColors()) {
                    throw SmartFilterException.noColoredLabeledClauses(filter);
                }
                throw SmartFilterException.noLabeledClauses(filter);
            } else {
                // Callers are expected to request labels, colors, or both; reaching here means
                // only colors were asked for.
                assert tagTypes.hasColors() : tagTypes;
                throw SmartFilterException.noValidClauses(filter);
            }
        }
        return new ValidSmartFilter(filter, validClauses);
    }

    /**
     * Validation is lazy and runs only when the returned stream is consumed; definitions whose
     * handler cannot be parsed are dropped silently instead of failing the stream.
     */
    public Stream<DynamicFilter> streamValidDynamicFilters(RichFilterDef richFilter, Predicate<DynamicFilterDef> predicate, RequestCtx ctx) {
        return richFilter.getDynamicFilters().stream()
            .filter(predicate)
            .<@Nullable DynamicFilter>map(
                def -> {
                    try {
                        return validateDynamicFilter(def, ctx);
                    } catch (DynamicFilterValidationException | RichPluginException e) {
                        return null;
                    }
                }
            )
            .filter(Objects::nonNull)
            .map(Utils::nn);
    }

    /**
     * Unlike stored definitions, request-supplied JQL is validated fully for ctx.user, not only
     * for syntax.
     */
    public QuickFilterClause validateCustomJqlFilter(
        @Nullable String filterJql,
        RequestCtx ctx
    ) throws JqlClauseValidationException, QuickFilterClauseValidationException {
        return validateFilterClause(filterJql, false, ctx.user);
    }

    /**
     * The input is "color:label", with the color written without '#'. For "ff0000:Bugs.Open" the
     * color is "#ff0000" and the label starts as "Bugs-Open" before the PrefString conversion;
     * with no colon the whole input is the color and the label is empty.
     */
    public ControllerSectionBean validateSection(String encodedSectionData) throws LabelValidationException, ColorValidationException {
        int splitIdx = encodedSectionData.indexOf(':');
        String colorStr;
        String labelStr;
        if (splitIdx < 0) {
            colorStr = '#' + encodedSectionData;
            labelStr = "";
        } else {
            colorStr = '#' + encodedSectionData.substring(0, splitIdx);
            labelStr = encodedSectionData.substring(splitIdx + 1);
        }
        // A color that fails the pattern becomes null instead of raising an error, so a bad color
        // never rejects the section.
        ValidColor color = ValidColor.COLOR_PATTERN.matcher(colorStr).matches() ? ValidColor.of(colorStr) : null;
        String label = new PrefString(labelStr.replace(".", "-"), true).stringValue;
        // The 50-character limit is checked before trimming, so leading or trailing spaces count
        // toward it.
        if (label.length() > 50) {
            throw LabelValidationException.labelTooLong(
                50,
                label.length()
            );
        }
        return new ControllerSectionBean(encodedSectionData, color, label.trim());
    }

    /**
     * Fails when the filter key string does not resolve to a handler for this request; the
     * definition and handler are then paired as a valid dynamic filter.
     */
    private DynamicFilter validateDynamicFilter(DynamicFilterDef def, RequestCtx user) throws DynamicFilterValidationException, RichPluginException {
        DynamicFilterHandler handler = dynamicFiltersHelper.parseHandler(def.getFilterKeyStr(), user);
        return new ValidDynamicFilter(def, handler);
    }

    /**
     * Syntax-only validation of one smart clause; failures are wrapped with both the parent smart
     * filter and the clause so the error names each.
     */
    private SmartFilterClause validateSmartFilterClause(SmartFilterClauseDef def, SmartFilterDef smartFilter) throws SmartFilterException {
        try {
            QuickFilterClause splitClause = validateFilterClause(def.getJql());
            Optional<Clause> jqlClause = Optional.ofNullable(splitClause.getInput());
            return new ValidSmartFilterClause(def, jqlClause, splitClause);
        } catch (QuickFilterClauseValidationException | JqlClauseValidationException e) {
            throw SmartFilterException.invalidClause(smartFilter, def, e);
        }
    }

    /**
     * Walks the rich filter's definitions rather than the requested ids, so clauses follow
     * definition order, and ids with no definition are ignored. Invalid static filters are logged
     * and skipped.
     */
    private EffectiveFilters.Builder addStaticFilterClauses(
        EffectiveFilters.Builder builder,
        RichFilterDef richFilter,
        Set<Integer> staticFilterIds
    ) {
        if (staticFilterIds.isEmpty()) {
            return builder;
        }
        for (StaticFilterDef def : richFilter.getStaticFilters()) {
            if (staticFilterIds.contains(def.getId())) {
                StaticFilter filter;
                try {
                    filter = validateStaticFilter(def);
                } catch (StaticFilterException e) {
                    log.warn("Ignoring invalid static filter", e);
                    continue;
                }
                builder.add(filter);
            }
        }
        return builder;
    }

    /**
     * Only smart filters whose tag types include labels are applied. For each one, only clauses
     * that are active and have a non-empty label are validated and added. For example, the map {5:
     * {1,2}} with clause 1 labelled and clause 2 unlabelled adds only clause 1. A filter left with
     * no clauses adds nothing.
     */
    private EffectiveFilters.Builder addSmartFilterClauses(
        EffectiveFilters.Builder builder,
        RichFilterDef richFilter,
        ImmutableMap<Integer, ImmutableSet<Integer>> smartFilterIds
    ) {
        if (smartFilterIds.isEmpty()) {
            return builder;
        }
        for (SmartFilterDef smartFilter : richFilter.getSmartFilters()) {
            if (!smartFilter.getTagTypes().hasLabels()) {
                continue;
            }
            Set<Integer> activeClauseIds = Utils.nullable(smartFilterIds.get(smartFilter.getId()));
            if (null == activeClauseIds || activeClauseIds.isEmpty()) {
                continue;
            }
            List<SmartFilterClause> activeSmartClauses = new ArrayList<>();
            for (SmartFilterClauseDef smartClause : smartFilter.getSmartFilterClauses()) {
                if (!activeClauseIds.contains(smartClause.getId()) || StringUtils.isEmpty(smartClause.getLabel())) {
                    continue;
                }
                SmartFilterClause validClause;
                try {
                    validClause = validateSmartFilterClause(smartClause, smartFilter);
                } catch (SmartFilterException e) {
                    log.debug("Ignoring invalid smart filter clause", e);
                    continue;
                }
                activeSmartClauses.add(validClause);
            }
            if (activeSmartClauses.isEmpty()) {
                continue;
            }
            builder.add(smartFilter, activeSmartClauses);
        }
        return builder;
    }

    /**
     * Active dynamic filters are matched by filter key string. Each handler kind reads its own
     * value map: option ids, text, number queries, or date bounds. An empty or missing value for
     * that kind adds nothing.
     */
    private EffectiveFilters.Builder addDynamicFilterClauses(
        EffectiveFilters.Builder builder,
        RichFilterDef richFilter,
        Set<String> activeDynamicFilterIds,
        ActiveFiltersBean activeFilters,
        RichRequestCtx<?> ctx
    ) {
        Map<String, DateBoundsBean> dateFilterIds = activeFilters.dateFilterIds;
        Map<String, ImmutableList<String>> numberFilterIds = activeFilters.numberFilterIds;
        Map<String, Set<@Nullable String>> optionFilterIds = activeFilters.optionFilterIds;
        Map<String, String> textFilterIds = activeFilters.textFilterIds;

        if (activeDynamicFilterIds.isEmpty()) {
            return builder;
        }
        Map<String, String> matchModeKeys = activeFilters.filterMatchModeKeys;
        for (DynamicFilterDef dynamicFilter : richFilter.getDynamicFilters()) {
            String mapKey = dynamicFilter.getFilterKeyStr();
            if (!activeDynamicFilterIds.contains(mapKey)) {
                continue;
            }
            // A key that does not parse, or has no handler for this request, is skipped rather
            // than failing the whole request.
            DynamicFilterHandler handler = DynamicFilterKey.parse(mapKey)
                .flatMap(key -> dynamicFiltersHelper.optHandler(key, ctx)).orElse(null);
            if (null == handler) {
                continue;
            }
            // The checks are separate ifs, not else-if, so a handler that is an instance of
            // several handler types adds one entry for each type that has a value.
            if (handler instanceof DynamicFilterOptionsHandler) {
                Set<@Nullable String> optionIds = optionFilterIds.get(mapKey);
                if (null != optionIds && !optionIds.isEmpty()) {
                    DynamicFilterOptionsHandler optionsHandler = (DynamicFilterOptionsHandler) handler;
                    Set<FilterMatchMode> allowedMatchModes = optionsHandler.getMatchModes();
                    // The requested match mode is used only if it parses and the handler allows
                    // it; a missing, unknown or disallowed mode falls back to ANY.
                    @NonNull FilterMatchMode matchMode = Utils.defaultIfEmpty(
                        Optional.ofNullable(matchModeKeys.get(mapKey))
                            .flatMap(FilterMatchMode::parse)
                            .filter(allowedMatchModes::contains),
                        FilterMatchMode.ANY
                    );
                    builder.add(dynamicFilter, optionsHandler, matchMode, optionIds);
                }
            }
            if (handler instanceof DynamicFilterTextHandler) {
                String textQuery = textFilterIds.get(mapKey);
                if (StringUtils.isNotBlank(textQuery)) {
                    DynamicFilterTextHandler textHandler = (DynamicFilterTextHandler) handler;
                    builder.add(dynamicFilter, textHandler, textQuery);
                }
            }

            if (handler instanceof DynamicFilterNumberHandler) {
                List<String> numberQueries = numberFilterIds.get(mapKey);
                if (null != numberQueries && !numberQueries.isEmpty()) {
                    DynamicFilterNumberHandler numberHandler = (DynamicFilterNumberHandler) handler;
                    builder.add(dynamicFilter, numberHandler, numberQueries);
                }
            }

            if (handler instanceof DynamicFilterDateHandler) {
                DateBoundsBean dateBounds = dateFilterIds.get(mapKey);
                if (null != dateBounds) {
                    DynamicFilterDateHandler dateHandler = (DynamicFilterDateHandler) handler;
                    builder.add(dynamicFilter, dateHandler, dateBounds);
                }
            }
        }

        return builder;
    }

    /**
     * Free-text JQL gets syntax-only validation here; an empty parsed clause adds nothing, and
     * invalid text is logged and dropped so the other filters still apply. The text itself is
     * logged only at debug level.
     */
    private EffectiveFilters.Builder addCustomJqlAreaClauses(EffectiveFilters.Builder builder, @Nullable String customJqlAreaText) {
        if (StringUtils.isNotEmpty(customJqlAreaText)) {
            try {
                QuickFilterClause validatedClause = validateFilterClause(customJqlAreaText);
                if (validatedClause.isNotEmpty()) {
                    builder.add(Utils.nn(customJqlAreaText), validatedClause);
                }
            } catch (JqlClauseValidationException | QuickFilterClauseValidationException e) {
                log.warn("Exception validating custom JQL clause, ignoring", e);
                log.debug("Invalid custom JQL clause was: {}", customJqlAreaText);
            }
        }
        return builder;
    }

    /**
     * Syntax-only validation needs no user, which is why stored definitions can be checked outside
     * a request.
     */
    private QuickFilterClause validateFilterClause(@Nullable String filterJql) throws JqlClauseValidationException, QuickFilterClauseValidationException {
        return validateFilterClause(filterJql, true, null);
    }

    /**
     * A null parsed clause means the input was empty, as the assertion states, and yields
     * EMPTY_FILTER_CLAUSE. Any other parsed clause is split by the query helper into a
     * quick-filter clause.
     */
    private QuickFilterClause validateFilterClause(@Nullable String filterJql, boolean syntaxOnly, @Nullable ApplicationUser user) throws JqlClauseValidationException, QuickFilterClauseValidationException {
        ValidClause jqlClause;
        if (syntaxOnly) {
            jqlClause = jqlHelper.validateClauseSyntax(filterJql);
        } else {
            jqlClause = jqlHelper.validateClauseFully(filterJql, user);
        }
        Clause parsedClause = jqlClause.parsedClause;
        if (null == parsedClause) {
            assert StringUtils.isEmpty(filterJql) : filterJql;
            return QuickFilterClause.EMPTY_FILTER_CLAUSE;
        }
        return queryHelper.getQuickFilterClause(parsedClause);
    }

    /**
     * In the controller filters, a null id set means every filter of that kind is allowed. A
     * non-null set is intersected with the active ids, so an empty set removes all of that kind.
     * APPLY_NONE is tested by identity and short-circuits to an empty result.
     */
    private AvailableActiveFilters stripRemovedFilters(
        DashboardControllerFilters controllerFilters,
        @Nullable ActiveFiltersBean activeFiltersBean,
        RichFilterDef richFilter
    ) {
        if (activeFiltersBean == null) {
            return AvailableActiveFilters.EMPTY;
        }
        if (controllerFilters == DashboardControllerFilters.APPLY_NONE) {
            return AvailableActiveFilters.EMPTY;
        }
        AvailableActiveFilters.Builder builder = new AvailableActiveFilters.Builder();
        if (controllerFilters.staticIds == null) {
            builder.setStaticIds(activeFiltersBean.staticFilterIds);
        } else {
            builder.setStaticIds(
                activeFiltersBean.staticFilterIds.stream()
                    .filter(controllerFilters.staticIds::contains)
                    .collect(Collectors.toSet())
            );
        }
        // Active dynamic filters arrive as keys of four separate value maps; their union is the
        // set of requested dynamic filter keys.
        Set<String> allActiveDynamicKeys = Stream.of(
            activeFiltersBean.dateFilterIds.keySet(),
            activeFiltersBean.numberFilterIds.keySet(),
            activeFiltersBean.textFilterIds.keySet(),
            activeFiltersBean.optionFilterIds.keySet()
        ).flatMap(Collection::stream).collect(Collectors.toSet());
        if (controllerFilters.dynamicIds == null) {
            builder.setDynamicIds(allActiveDynamicKeys);
        } else {
            // The controller lists numeric dynamic filter ids while the request uses key strings,
            // so allowed ids are first mapped to their definitions' key strings. For example,
            // controller token "d4" with definition 4 having key K keeps only active key K.
            Set<String> availableDfKeys = richFilter.getDynamicFilters().stream()
                .filter(df -> controllerFilters.dynamicIds.contains(df.getId()))
                .map(DynamicFilterDef::getFilterKeyStr)
                .collect(Collectors.toSet());
            builder.setDynamicIds(
                allActiveDynamicKeys.stream()
                    .filter(availableDfKeys::contains)
                    .collect(Collectors.toSet())
            );
        }
        if (controllerFilters.smartIds == null) {
            builder.setSmartIds(activeFiltersBean.smartFilterIds);
        } else {
            // Keeps whole entries, with their clause ids unchanged, for allowed smart filter ids.
            builder.setSmartIds(
                activeFiltersBean.smartFilterIds.entrySet().stream()
                    .filter(e -> controllerFilters.smartIds.contains(e.getKey()))
                    .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue))
            );
        }
        return builder.build();
    }

    /**
     * Parses the merged "qfs" value, which is tokens joined by "-". "all" allows everything, and
     * "dynamic", "static" or "smart" allow every filter of that kind. Otherwise "dN", plain "N"
     * and "sN" tokens name allowed dynamic, static and smart ids. For example, "3-d7-smart" gives
     * static {3}, dynamic {7} and smart unrestricted. Tokens matching no pattern are ignored.
     */
    private static class DashboardControllerFilters {
        final @Nullable Set<Integer> staticIds;
        final @Nullable Set<Integer> dynamicIds;
        final @Nullable Set<Integer> smartIds;

        public DashboardControllerFilters(String qfs) {
            Set<String> quickFilters = Arrays.stream(qfs.split("-")).collect(Collectors.toSet());
            if (quickFilters.contains("all")) {
                this.staticIds = null;
                this.dynamicIds = null;
                this.smartIds = null;
            } else {
                if (!quickFilters.contains("dynamic")) {
                    this.dynamicIds = quickFilters.stream()
                        .filter(s -> s.matches("d\\d+"))
                        .map(s -> Utils.tryParseInt(s.substring(1)))
                        .collect(Collectors.toSet());
                } else {
                    this.dynamicIds = null;
                }
                if (!quickFilters.contains("static")) {
                    this.staticIds = quickFilters.stream()
                        .filter(s -> s.matches("\\d+"))
                        .map(Utils::tryParseInt)
                        .collect(Collectors.toSet());
                } else {
                    this.staticIds = null;
                }
                if (!quickFilters.contains("smart")) {
                    this.smartIds = quickFilters.stream()
                        .filter(s -> s.matches("s\\d+"))
                        .map(s -> Utils.tryParseInt(s.substring(1)))
                        .collect(Collectors.toSet());
                } else {
                    this.smartIds = null;
                }
            }
        }

        /**
         * APPLY_NONE is built from "", which splits into one empty token matching no pattern,
         * giving three empty sets; callers also compare against it by identity.
         */
        public static DashboardControllerFilters APPLY_ALL = new DashboardControllerFilters("all");
        public static DashboardControllerFilters APPLY_NONE = new DashboardControllerFilters("");
    }

    /**
     * Active ids that survived the dashboard controller's restrictions, grouped by filter kind;
     * smart filter ids map to their active clause ids.
     */
    private static class AvailableActiveFilters {
        final Set<Integer> staticIds;
        final Set<String> dynamicIds;
        final ImmutableMap<Integer, ImmutableSet<Integer>> smartFilterIds;

        public static AvailableActiveFilters EMPTY = new AvailableActiveFilters(Collections.emptySet(), Collections.emptySet(), ImmutableMap.of());

        public AvailableActiveFilters(
            Set<Integer> staticIds,
            Set<String> dynamicIds,
            ImmutableMap<Integer, ImmutableSet<Integer>> smartFilterIds
        ) {
            this.staticIds = staticIds;
            this.dynamicIds = dynamicIds;
            this.smartFilterIds = smartFilterIds;
        }

        /**
         * Fields left unset stay null in the built object; stripRemovedFilters sets all three
         * before building.
         */
        public final static class Builder {
            Set<Integer> staticIds;
            Set<String> dynamicIds;
            ImmutableMap<Integer, ImmutableSet<Integer>> smartIds;

            public void setStaticIds(Set<Integer> staticIds) {
                this.staticIds = staticIds;
            }

            public void setDynamicIds(Set<String> dynamicIds) {
                this.dynamicIds = dynamicIds;
            }

            public void setSmartIds(ImmutableMap<Integer, ImmutableSet<Integer>> smartIds) {
                this.smartIds = smartIds;
            }

            AvailableActiveFilters build() {
                return new AvailableActiveFilters(staticIds, dynamicIds, smartIds);
            }
        }
    }

    /**
     * Cache key; equals and hashCode cover both ids so equal pairs share a cache entry, and a null
     * dashboard id is a valid key for requests made outside a dashboard.
     */
    private static class DashboardAndFilterId {
        private final @Nullable Long dashboardId;
        private final Long richFilterId;

        public DashboardAndFilterId(@Nullable Long dashboardId, Long richFilterId) {
            this.dashboardId = dashboardId;
            this.richFilterId = richFilterId;
        }

        public @Nullable Long getDashboardId() {
            return dashboardId;
        }

        public Long getRichFilterId() {
            return richFilterId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DashboardAndFilterId)) {
                return false;
            }
            DashboardAndFilterId that = (DashboardAndFilterId) o;
            return Objects.equals(dashboardId, that.dashboardId) &&
                Objects.equals(richFilterId, that.richFilterId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dashboardId, richFilterId);
        }
    }
}
