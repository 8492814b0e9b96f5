/*
 * Carries the preferences of the dashboard gadgets listed in the class annotation through a
 * configuration export and import. On export, each gadget's preference strings are parsed into
 * stat values, stat types, SLA, gauge and highlight entries, and the Jira fields they refer to are
 * registered with the export's reference collector, while the preferences themselves pass through
 * unchanged. On import, the gadget URI selects a per-gadget method that rewrites ids in place:
 * filters, views, queues, quick filters and time series go through the app mapping context, and
 * custom fields through the reference lookup. Each import method runs inside tryUpdatePrefs, so an
 * exception empties the preference map instead of leaving it half rewritten. List preferences are
 * '-'-joined, and gauge lists are '--'-joined filter-value pairs.
 */
package com.ixderix.rf.migrate.botron;

import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.botronsoft.cmj.spi.annotations.handlers.ConfigurationManagerSpiHandler;
import com.botronsoft.cmj.spi.annotations.handlers.DashboardGadgets;
import com.botronsoft.cmj.spi.annotations.handlers.HandlesDashboardGadget;
import com.botronsoft.cmj.spi.configuration.AppMappingContext;
import com.botronsoft.cmj.spi.configuration.ConfigurationReferenceCollector;
import com.botronsoft.cmj.spi.configuration.ConfigurationReferenceLookup;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.gadget.DashboardGadgetHandler;
import com.ixderix.rf.stats.mapper.StatMapperKey;
import com.ixderix.rf.stats.type.StatTypeKey;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.ThrowingBiFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registers this handler for each gadget URI below. Both transform methods cut the shared prefix
 * off the URI and switch on the rest, so a gadget added here also needs a case in
 * transformUserPreferencesForImport, whose default branch throws.
 */
@ConfigurationManagerSpiHandler
@DashboardGadgets({
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-results-gadget/gadgets/qrf/rich-filter-table-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-controller-gadget/gadgets/qrf/rich-filter-controller-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-counter-gadget/gadgets/qrf/rich-filter-counter-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-gauge-gadget/gadgets/qrf/rich-filter-gauge-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-smart-counters-gadget/gadgets/qrf/rich-filter-smart-counters-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-smart-gauges-gadget/gadgets/qrf/rich-filter-smart-gauges-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-1d-statistics-gadget/gadgets/qrf/rich-filter-1d-stats-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-2d-statistics-gadget/gadgets/qrf/rich-filter-2d-stats-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-pie-chart-gadget/gadgets/qrf/rich-filter-pie-chart-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-date-bar-chart-gadget/gadgets/qrf/rich-filter-date-bar-chart-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-time-series-chart-gadget/gadgets/qrf/rich-filter-time-series-chart-gadget.xml"),
        @HandlesDashboardGadget(URI = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-created-vs-resolved-gadget/gadgets/qrf/rich-filter-created-vs-resolved-gadget.xml")
})
public class DashboardGadgetHandlerImpl implements DashboardGadgetHandler {
    private static final Logger log = Utils.getLogger(DashboardGadgetHandlerImpl.class);

    // Common start of every handled gadget URI. Its length is cut off the URI before each switch,
    // leaving the gadget path and XML file name as the case label.
    private static final String REST_GADGETS_PREFIX = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:";
    // Separator of list-valued preferences, as in stat values "a-b-c". Gauge lists use it doubled,
    // as "--", between entries and single inside each entry.
    private static final String MINUS_DELIM = "-";

    // Preference keys read and rewritten on import. SOURCE_STAT_VAL and DBC_STAT_VALUES hold the
    // same key, so every gadget family reads its stat values from one preference.
    private static final String SOURCE_RF = "rf";
    private static final String SOURCE_STAT_VAL = "statValues";
    private static final String SOURCE_STAT_TYPE = "statType";
    private static final String SOURCE_X_STAT_TYPE = "xStatType";
    private static final String SOURCE_Y_STAT_TYPE = "yStatType";
    private static final String SOURCE_SLAS = "slas";
    private static final String SOURCE_SLA = "sla";
    private static final String SOURCE_GAUGES = "gauges";
    private static final String SOURCE_GAUGE = "gauge";
    private static final String SOURCE_RICH_VIEWS = "richViews";
    private static final String SOURCE_RICH_QUEUES = "richQueues";
    private static final String SOURCE_QUICK_FILTERS = "qfs";
    private static final String SOURCE_TIME_SERIES = "timeSeries";
    private static final String SOURCE_SMART_FILTER = "smartFilter";

    private static final String DBC_DATE_FIELD_ID = "dateFieldId";
    private static final String DBC_HIGHLIGHT = "highlight";
    private static final String DBC_STAT_VALUES = "statValues";

    // Namespaces passed to AppMappingContext.lookupMapping, each pairing an exported id with the
    // id it has after import. getRfOrThrow uses the literal "rf" namespace for filters.
    private static final String APP_MAPPING_RV = "rv";
    private static final String APP_MAPPING_RQ = "rq";
    private static final String APP_MAPPING_DF = "df";
    private static final String APP_MAPPING_SF = "sf";
    private static final String APP_MAPPING_STF = "stf";
    private static final String APP_MAPPING_TS = "ts";

    // Controller quick filter entries that are kept as they are on import instead of being
    // remapped.
    private static final String QUICK_FILTER_STATIC = "static";
    private static final String QUICK_FILTER_DYNAMIC = "dynamic";
    private static final String QUICK_FILTER_SMART = "smart";
    private static final String QUICK_FILTER_ALL = "all";
    // These one-letter prefixes mark dynamic and smart quick filter ids, and the remainder after
    // the letter is the id that is looked up.
    private static final String DYNAMIC_QUICK_FILTER_PREFIX = "d";
    private static final String SMART_QUICK_FILTER_PREFIX = "s";
    // "smart:" is six characters long and "static:" seven, which is why the import code strips
    // them with substring(6) and substring(7).
    private static final String SMART_FILTER_PREFIX = "smart:";
    private static final String STATIC_QUICK_FILTER_PREFIX = "static:";
    // Smart gauge values starting with this prefix are remapped as a stat value key rather than as
    // a gauge filter.
    private static final String GADGET_GAUGE_CUSTOM_PREFIX = "cr:";

    // Resolves field ids to Jira field objects on export, so the collector receives both the id
    // and the resolved field.
    private final FieldManager fieldManager;
    // Maps an exported filter id through the "rf" namespace, and an unmapped id throws. Every
    // import method calls this first, so a gadget whose filter has no mapping ends up with empty
    // preferences.
    private final ThrowingBiFunction<AppMappingContext, String, String, Exception> getRfOrThrow =
            (map, key) -> map.lookupMapping("rf", key).orElseThrow(ImportException.forMissingRichFilter(key));

    // The Jira field manager is injected and used only by the export collectors.
    @Autowired
    public DashboardGadgetHandlerImpl(@JiraImport FieldManager fieldManager) {
        this.fieldManager = fieldManager;
    }

    // Returns prefs unchanged; its only effect is to register field dependencies with the
    // collector. Gadgets without a case here (controller, table, time series) contribute no
    // references. The gauge gadget reads the plural "slas" key, while smart gauges read the
    // singular "sla".
    @Override
    public Map<String, String> transformUserPreferencesForExport(String uri, Map<String, String> prefs,
                                                                 ExportContext exportContext) {
        final ConfigurationReferenceCollector referenceCollector = exportContext.getReferenceCollector();
        final String gadget = uri.substring(REST_GADGETS_PREFIX.length());
        switch (gadget) {
            case "qrf-counter-gadget/gadgets/qrf/rich-filter-counter-gadget.xml":
            case "qrf-smart-counters-gadget/gadgets/qrf/rich-filter-smart-counters-gadget.xml":
            case "qrf-created-vs-resolved-gadget/gadgets/qrf/rich-filter-created-vs-resolved-gadget.xml":
                collectStatValues(referenceCollector, prefs.get(SOURCE_STAT_VAL));
                break;
            case "qrf-gauge-gadget/gadgets/qrf/rich-filter-gauge-gadget.xml":
                collectStatValues(referenceCollector, prefs.get(SOURCE_STAT_VAL));
                collectSlas(referenceCollector, prefs.get(SOURCE_SLAS));
                collectGauges(referenceCollector, prefs.get(SOURCE_GAUGES));
                break;
            case "qrf-smart-gauges-gadget/gadgets/qrf/rich-filter-smart-gauges-gadget.xml":
                collectStatValues(referenceCollector, prefs.get(SOURCE_STAT_VAL));
                collectSlas(referenceCollector, prefs.get(SOURCE_SLA));
                break;
            case "qrf-date-bar-chart-gadget/gadgets/qrf/rich-filter-date-bar-chart-gadget.xml":
                collectDateFieldId(referenceCollector, prefs.get(DBC_DATE_FIELD_ID));
                collectHighlight(referenceCollector, prefs.get(DBC_HIGHLIGHT));
                collectStatValues(referenceCollector, prefs.get(DBC_STAT_VALUES));
                break;
            case "qrf-1d-statistics-gadget/gadgets/qrf/rich-filter-1d-stats-gadget.xml":
            case "qrf-pie-chart-gadget/gadgets/qrf/rich-filter-pie-chart-gadget.xml":
                collectStatValues(referenceCollector, prefs.get(SOURCE_STAT_VAL));
                collectStatType(referenceCollector, prefs.get(SOURCE_STAT_TYPE));
                break;
            case "qrf-2d-statistics-gadget/gadgets/qrf/rich-filter-2d-stats-gadget.xml":
                collectStatValues(referenceCollector, prefs.get(SOURCE_STAT_VAL));
                collectStatType(referenceCollector, prefs.get(SOURCE_X_STAT_TYPE));
                collectStatType(referenceCollector, prefs.get(SOURCE_Y_STAT_TYPE));
                break;
        }
        return prefs;
    }

    // Empty preferences are returned before the URI is examined, so even an unknown URI does not
    // throw when it has no preferences. Otherwise each gadget gets its own rewrite method, and
    // each of these mutates and returns the same map.
    @Override
    public Map<String, String> transformUserPreferencesForImport(String uri, Map<String, String> prefs, ImportContext importContext) {
        final AppMappingContext sharedContext = importContext.getAppMappingContext();
        final ConfigurationReferenceLookup referenceLookup = importContext.getReferenceLookup();
        if (prefs.isEmpty()) return prefs;
        final String gadget = uri.substring(REST_GADGETS_PREFIX.length());
        switch (gadget) {
            case "qrf-controller-gadget/gadgets/qrf/rich-filter-controller-gadget.xml":
                return importController(sharedContext, prefs);
            case "qrf-results-gadget/gadgets/qrf/rich-filter-table-gadget.xml":
                return importTableResult(sharedContext, prefs);
            case "qrf-counter-gadget/gadgets/qrf/rich-filter-counter-gadget.xml":
                return importCounter(sharedContext, referenceLookup, prefs);
            case "qrf-gauge-gadget/gadgets/qrf/rich-filter-gauge-gadget.xml":
                return importSimpleGauge(sharedContext, referenceLookup, prefs);
            case "qrf-smart-counters-gadget/gadgets/qrf/rich-filter-smart-counters-gadget.xml":
                return importSmartCounter(sharedContext, referenceLookup, prefs);
            case "qrf-smart-gauges-gadget/gadgets/qrf/rich-filter-smart-gauges-gadget.xml":
                return importSmartGauge(sharedContext, referenceLookup, prefs);
            case "qrf-1d-statistics-gadget/gadgets/qrf/rich-filter-1d-stats-gadget.xml":
                return importStats1d(sharedContext, referenceLookup, prefs);
            case "qrf-2d-statistics-gadget/gadgets/qrf/rich-filter-2d-stats-gadget.xml":
                return importStats2d(sharedContext, referenceLookup, prefs);
            case "qrf-pie-chart-gadget/gadgets/qrf/rich-filter-pie-chart-gadget.xml":
                return importPieChart(sharedContext, referenceLookup, prefs);
            case "qrf-date-bar-chart-gadget/gadgets/qrf/rich-filter-date-bar-chart-gadget.xml":
                return importBarChart(sharedContext, referenceLookup, prefs);
            case "qrf-time-series-chart-gadget/gadgets/qrf/rich-filter-time-series-chart-gadget.xml":
                return importTimeSeries(sharedContext, prefs);
            case "qrf-created-vs-resolved-gadget/gadgets/qrf/rich-filter-created-vs-resolved-gadget.xml":
                return importCvsRChart(sharedContext, referenceLookup, prefs);
            default:
                // All gadgets are covered, otherwise something went really wrong
                throw new RuntimeException("Unexpected gadget uri " + uri);
        }
    }

    // Each '-'-separated entry is parsed as a StatValKey. Entries that fail to parse or carry no
    // field id are skipped, and the rest register their field id, so "a-b" yields up to two
    // collected fields.
    private void collectStatValues(ConfigurationReferenceCollector referenceCollector, final @Nullable String statValues) {
        if (statValues == null) return;
        Arrays.stream(statValues.split(MINUS_DELIM))
                .map(StatValKey::parse)
                .forEach(svk -> svk.flatMap(FieldExtractHelper::optStatValFieldId)
                        .ifPresent(fieldId -> referenceCollector.collectField(fieldId, fieldManager.getField(fieldId))));
    }

    // A date-type key registers the field named by its date mapper key string. Otherwise a
    // custom-field mapper registers its custom field id, and a plugin-type mapper registers any
    // custom field found in its key string. Other mappers, unparsable keys, and date or
    // custom-field ids the field manager can't resolve add nothing.
    private void collectStatType(ConfigurationReferenceCollector referenceCollector, final @Nullable String statType) {
        //TODO: handle SLA, gadget field
        if (statType == null) return;
        StatTypeKey.parse(statType).ifPresent(statTypeKey -> {
            if (statTypeKey.isDateType()) {
                statTypeKey.getDateMapperKey()
                        .flatMap(dmk -> Optional.ofNullable(fieldManager.getField(dmk.keyString)))
                        .ifPresent(field -> referenceCollector.collectField(field.getId(), field));
            } else {
                statTypeKey.getStatMapperKey()
                        .ifPresent(mapper -> {
                            if (mapper.isCustomFieldMapper()) {
                                mapper.getCustomFieldId()
                                        .ifPresent(fieldId -> Optional.ofNullable(fieldManager.getField(fieldId))
                                                .ifPresent(field -> referenceCollector.collectField(fieldId, field)));
                            } else if (mapper.isQotiPluginType()) {
                                FieldExtractHelper.optCustomField(mapper.keyString)
                                        .ifPresent(cv -> referenceCollector.collectField(cv, fieldManager.getField(cv)));
                            }
                        });
            }
        });
    }

    // An SLA field value registers the custom field embedded in its key string. Any other parsed
    // value is treated as a plain field id and is registered only if the field manager resolves
    // it.
    private void collectDateFieldId(ConfigurationReferenceCollector referenceCollector, final String dateFieldId) {
        StatValKey.parse(dateFieldId).ifPresent(svk -> {
            if (svk.isSlaFieldVal()) {
                FieldExtractHelper.optCustomField(svk.keyString)
                        .ifPresent(fieldId -> referenceCollector.collectField(fieldId, fieldManager.getField(fieldId)));
            } else {
                Optional.ofNullable(fieldManager.getField(dateFieldId))
                        .ifPresent(field -> referenceCollector.collectField(field.getId(), field));
            }
        });
    }

    // Registers the custom field found inside the highlight setting, provided the helper finds one
    // and the field resolves.
    private void collectHighlight(ConfigurationReferenceCollector referenceCollector, final @Nullable String highlight) {
        if (highlight == null) return;
        FieldExtractHelper.optCustomField(highlight)
                .flatMap(cf -> Optional.ofNullable(fieldManager.getField(cf)))
                .ifPresent(field -> referenceCollector.collectField(field.getId(), field));
    }

    // Each '-'-separated SLA entry registers its custom field id when the helper recognises one.
    private void collectSlas(ConfigurationReferenceCollector referenceCollector, final @Nullable String slas) {
        if (slas == null) return;
        for (String sla : slas.split(MINUS_DELIM)) {
            FieldExtractHelper.optCustomField(sla).ifPresent(cf ->
                    referenceCollector.collectField(cf, fieldManager.getField(cf)));
        }
    }

    // Splits on "--" first so that the single '-' inside each entry stays intact; "A-B--C-D" gives
    // the pairs (A,B) and (C,D). Only the value half of a two-part entry is checked for a custom
    // field, so single-part count entries add nothing.
    private void collectGauges(ConfigurationReferenceCollector referenceCollector, final @Nullable String gauges) {
        if (gauges == null) return;
        for (String gauge : gauges.split("--")) {
            final String[] split = gauge.split(Pattern.quote(MINUS_DELIM));
            if (split.length == 2) {
                FieldExtractHelper.optCustomField(split[1]).ifPresent(cf ->
                        referenceCollector.collectField(cf, fieldManager.getField(cf)));
            }
        }
    }

    // The filter id must map. Rich views and queues are '-' lists whose unmapped ids are dropped
    // without error, while "*" is kept verbatim. For example, views "1-2-3" with only 1→10 and
    // 3→30 mapped become "10-30". A missing queues preference is left absent.
    private Map<String, String> importTableResult(AppMappingContext sharedContext, Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            if (!prefs.get(SOURCE_RICH_VIEWS).equals("*")) {
                prefs.put(SOURCE_RICH_VIEWS,
                        Arrays.stream(prefs.get(SOURCE_RICH_VIEWS).split(MINUS_DELIM))
                                .map(rv -> sharedContext.lookupMapping(APP_MAPPING_RV, rv).orElse(null))
                                .filter(Objects::nonNull).collect(Collectors.joining(MINUS_DELIM)));
            }
            final String queuePref = prefs.get(SOURCE_RICH_QUEUES);
            if (queuePref != null && !queuePref.equals("*")) {
                prefs.put(SOURCE_RICH_QUEUES,
                        Arrays.stream(queuePref.split(MINUS_DELIM))
                                .map(rq -> sharedContext.lookupMapping(APP_MAPPING_RQ, rq).orElse(null))
                                .filter(Objects::nonNull).collect(Collectors.joining(MINUS_DELIM)));
            }
            return prefs;
        });
    }

    // Rewrites the '-' list of quick filters. Ids with no mapping are dropped, and an entry that
    // matches no rule throws, which empties all preferences through tryUpdatePrefs.
    private Map<String, String> importController(AppMappingContext sharedContext, Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            final String quickFilters = prefs.get(SOURCE_QUICK_FILTERS);
            Optional.ofNullable(nullIfEmpty(quickFilters)).ifPresent(qfs -> prefs.put(SOURCE_QUICK_FILTERS,
                    Arrays.stream(qfs.split(MINUS_DELIM)).map(qf -> {
                        // The four keywords are tested before the prefixes because "dynamic"
                        // starts with "d" and both "smart" and "static" start with "s". If the
                        // order were reversed, these keywords would be sent to the prefix lookups.
                        if (qf.equals(QUICK_FILTER_STATIC) || qf.equals(QUICK_FILTER_DYNAMIC) ||
                                qf.equals(QUICK_FILTER_SMART) || qf.equals(QUICK_FILTER_ALL)) return qf;
                        // "d7" looks up "7" under "df" and becomes "d" plus the new id. "s7" does
                        // the same under "sf", and a bare number maps whole under "stf".
                        if (qf.startsWith(DYNAMIC_QUICK_FILTER_PREFIX)) {
                            return sharedContext.lookupMapping(APP_MAPPING_DF, qf.substring(1)).map(df -> DYNAMIC_QUICK_FILTER_PREFIX + df).orElse(null);
                        } else if (qf.startsWith(SMART_QUICK_FILTER_PREFIX)) {
                            return sharedContext.lookupMapping(APP_MAPPING_SF, qf.substring(1)).map(df -> SMART_QUICK_FILTER_PREFIX + df).orElse(null);
                        } else if (NumberUtils.isParsable(qf)) {
                            return sharedContext.lookupMapping(APP_MAPPING_STF, qf).orElse(null);
                        } else {
                            throw new RuntimeException("Cannot parse quick filter " + qf);
                        }
                    }).filter(Objects::nonNull).collect(Collectors.joining(MINUS_DELIM))
            ));
            return prefs;
        });
    }

    // Created-versus-resolved charts only carry a filter and stat values to remap.
    private Map<String, String> importCvsRChart(AppMappingContext sharedContext, ConfigurationReferenceLookup referenceLookup,
                                                Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            prefs.put(SOURCE_STAT_VAL, getStatValues(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_VAL)));
            return prefs;
        });
    }

    private Map<String, String> importBarChart(AppMappingContext sharedContext,
                                               ConfigurationReferenceLookup referenceLookup,
                                               Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            // A highlight of the form "smart:<id>" has the id after the six-character prefix
            // mapped under "sf", and an unmapped id fails the whole import. Any other highlight
            // has its custom field reference replaced in place, which keeps the text around it.
            Optional.ofNullable(prefs.get(DBC_HIGHLIGHT)).ifPresent(highlight -> {
                if (highlight.startsWith(SMART_FILTER_PREFIX)) {
                    prefs.put(DBC_HIGHLIGHT, SMART_FILTER_PREFIX +
                            sharedContext.lookupMapping(APP_MAPPING_SF, highlight.substring(6))
                                    .orElseThrow(ImportException.forMissingSmartFilter(highlight)));
                } else {
                    FieldExtractHelper.optCustomField(highlight).ifPresent(cf -> prefs.put(DBC_HIGHLIGHT,
                            highlight.replace(cf, FieldExtractHelper.lookupField(cf, referenceLookup))));
                }
            });
            // The date field preference is rewritten the same way, and is left as it is when no
            // custom field is found in it.
            final String dateFieldId = prefs.get(DBC_DATE_FIELD_ID);
            prefs.put(DBC_DATE_FIELD_ID, FieldExtractHelper.optCustomField(dateFieldId)
                    .map(cf -> dateFieldId.replace(cf, FieldExtractHelper.lookupField(cf, referenceLookup))).orElse(dateFieldId));
            prefs.put(DBC_STAT_VALUES, getStatValues(referenceLookup, sharedContext, prefs.get(DBC_STAT_VALUES)));
            return prefs;
        });
    }

    // Works like importBasicConfiguration plus an optional time series list. An absent or empty
    // value is left untouched; otherwise each '-' id is mapped under "ts" and unmapped ids are
    // dropped.
    private Map<String, String> importStats1d(AppMappingContext sharedContext,
                                              ConfigurationReferenceLookup referenceLookup,
                                              Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            prefs.put(SOURCE_STAT_TYPE, getStatType(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_TYPE)));
            prefs.put(SOURCE_STAT_VAL, getStatValues(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_VAL)));
            Optional.ofNullable(prefs.get(SOURCE_TIME_SERIES)).map(this::nullIfEmpty).ifPresent(ts ->
                    prefs.put(SOURCE_TIME_SERIES, Arrays.stream(ts.split(MINUS_DELIM))
                            .map(s -> sharedContext.lookupMapping(APP_MAPPING_TS, s).orElse(null))
                            .filter(Objects::nonNull)
                            .collect(Collectors.joining(MINUS_DELIM))));
            return prefs;
        });
    }

    // Remaps the stat types of both axes separately before the stat values, and a failure on
    // either axis empties the preferences.
    private Map<String, String> importStats2d(AppMappingContext sharedContext, ConfigurationReferenceLookup referenceLookup,
                                              Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            prefs.put(SOURCE_X_STAT_TYPE, getStatType(referenceLookup, sharedContext, prefs.get(SOURCE_X_STAT_TYPE)));
            prefs.put(SOURCE_Y_STAT_TYPE, getStatType(referenceLookup, sharedContext, prefs.get(SOURCE_Y_STAT_TYPE)));
            prefs.put(SOURCE_STAT_VAL, getStatValues(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_VAL)));
            return prefs;
        });
    }

    private Map<String, String> importCounter(AppMappingContext sharedContext,
                                              ConfigurationReferenceLookup referenceLookup,
                                              Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            prefs.put(SOURCE_STAT_VAL, getStatValues(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_VAL)));
            return prefs;
        });
    }

    // The smart filter id is mandatory: a missing or unmapped one throws and clears all
    // preferences.
    private Map<String, String> importSmartCounter(AppMappingContext sharedContext,
                                                   ConfigurationReferenceLookup referenceLookup,
                                                   Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            prefs.put(SOURCE_SMART_FILTER, sharedContext.lookupMapping(APP_MAPPING_SF, prefs.get(SOURCE_SMART_FILTER))
                    .orElseThrow(ImportException.forMissingSmartFilter(prefs.get(SOURCE_SMART_FILTER))));
            prefs.put(SOURCE_STAT_VAL, getStatValues(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_VAL)));
            return prefs;
        });
    }

    // Handles two layouts. The current one keeps a '--' list in "gauges". The obsolete one stores
    // one filter in "gauge" and the values in "statValues" or "slas", and is rebuilt into the
    // current layout.
    private Map<String, String> importSimpleGauge(AppMappingContext sharedContext,
                                                  ConfigurationReferenceLookup referenceLookup,
                                                  Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));

            final String gauges = prefs.get(SOURCE_GAUGES);
            if (!StringUtils.isBlank(gauges)) {
                final String[] split = gauges.split("--");
                List<String> mappedGauges = new ArrayList<>();
                for (String gauge : split) {
                    String[] filterAndValue = gauge.split(Pattern.quote(MINUS_DELIM));
                    // Entries with more than two '-' parts are left out of the result.
                    if (filterAndValue.length != 1 && filterAndValue.length != 2) continue;
                    if (filterAndValue.length == 1) {
                        // Count value only
                        mappedGauges.add(FieldExtractHelper.mapStatValueKey(referenceLookup, sharedContext, filterAndValue[0]));
                    } else {
                        // A two-part entry is a filter followed by a value. An empty filter drops
                        // the entry and a "static:" filter is remapped. The value is read as an
                        // SLA field when the mapped filter starts with "sla:", and as stat values
                        // otherwise.
                        final String filter = mapGaugeField(filterAndValue[0], sharedContext);
                        if (filter != null) {
                            final String value = filterAndValue[1];
                            final String mappedValue;
                            if (filter.startsWith("sla:")) {
                                // SLA field
                                mappedValue = FieldExtractHelper.lookupField(value, referenceLookup);
                            } else {
                                mappedValue = getStatValues(referenceLookup, sharedContext, value);
                            }
                            mappedGauges.add(filter + MINUS_DELIM + mappedValue);
                        }
                    }
                }
                // Rejoins the surviving entries with "--", so three entries whose middle one was
                // skipped give two entries and no empty gap.
                prefs.put(SOURCE_GAUGES, mappedGauges.stream().filter(Objects::nonNull).collect(Collectors.joining("--")));
            } else {
                // Handle obsolete gauge/stat values value/gauges prefs
                final String filter = mapGaugeField(prefs.get(SOURCE_GAUGE), sharedContext);
                // Without a usable old filter, the preferences come back with only the filter id
                // remapped.
                if (filter == null) return prefs;
                if (!filter.startsWith("sla:")) {
                    // Each remapped stat value is paired with the same filter: filter "static:50"
                    // and values "a-b" give "static:50-a--static:50-b". The old keys stay in the
                    // map beside the new gauges value.
                    final String[] statValues = getStatValues(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_VAL)).split(MINUS_DELIM);
                    prefs.put(SOURCE_GAUGES, Arrays.stream(statValues).map(sv -> filter + MINUS_DELIM + sv)
                            .collect(Collectors.joining("--")));
                } else {
                    // SLA field
                    prefs.put(SOURCE_GAUGES, Arrays.stream(prefs.get(SOURCE_SLAS).split(MINUS_DELIM))
                            .map(sla -> FieldExtractHelper.lookupField(sla, referenceLookup)).map(sla -> filter + MINUS_DELIM + sla)
                            .collect(Collectors.joining("--")));
                }
            }
            return prefs;
        });
    }

    // The smart filter must map, and the SLA is remapped only when it is non-empty. A gauge
    // starting with "cr:" is mapped as a stat value key; any other gauge goes through
    // mapGaugeField.
    private Map<String, String> importSmartGauge(AppMappingContext sharedContext,
                                                 ConfigurationReferenceLookup referenceLookup,
                                                 Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));

            prefs.put(SOURCE_SMART_FILTER, sharedContext.lookupMapping(APP_MAPPING_SF, prefs.get(SOURCE_SMART_FILTER))
                    .orElseThrow(ImportException.forMissingSmartFilter(prefs.get(SOURCE_SMART_FILTER))));
            Optional.ofNullable(nullIfEmpty(prefs.get(SOURCE_SLA))).ifPresent(sla ->
                    prefs.put(SOURCE_SLA, FieldExtractHelper.lookupField(sla, referenceLookup)));
            Optional.ofNullable(prefs.get(SOURCE_GAUGE)).ifPresent(gauge -> {
                if (gauge.startsWith(GADGET_GAUGE_CUSTOM_PREFIX)) {
                    prefs.put(SOURCE_GAUGE, FieldExtractHelper.mapStatValueKey(referenceLookup, sharedContext, gauge));
                } else {
                    prefs.put(SOURCE_GAUGE, mapGaugeField(prefs.get(SOURCE_GAUGE), sharedContext));
                }
            });
            prefs.put(SOURCE_STAT_VAL, getStatValues(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_VAL)));
            return prefs;
        });
    }

    // Returns null for a null or empty gauge. "static:12" looks up "12" under "stf" and returns
    // "static:" plus the new id, throwing if there is no mapping; any other value comes back
    // unchanged.
    private @Nullable String mapGaugeField(@Nullable String gauge, AppMappingContext sharedContext) {
        return Optional.ofNullable(nullIfEmpty(gauge)).map(g -> {
            if (g.startsWith(STATIC_QUICK_FILTER_PREFIX)) {
                return sharedContext.lookupMapping(APP_MAPPING_STF, gauge.substring(7))
                        .map(s -> STATIC_QUICK_FILTER_PREFIX + s)
                        .orElseThrow(ImportException.forMissingStaticFilter(g));
            } else {
                return g;
            }
        }).orElse(null);
    }

    // Unlike importStats1d, this always writes the time series preference: absent or empty input
    // becomes "", and unmapped ids are dropped from the '-' list.
    private Map<String, String> importTimeSeries(AppMappingContext sharedContext, Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            prefs.put(SOURCE_TIME_SERIES,
                    Optional.ofNullable(nullIfEmpty(prefs.get(SOURCE_TIME_SERIES)))
                            .map(s -> Arrays.stream(s.split(MINUS_DELIM)).map(ts ->
                                            sharedContext.lookupMapping(APP_MAPPING_TS, ts).orElse(null))
                                    .filter(Objects::nonNull).collect(Collectors.joining(MINUS_DELIM))).orElse(""));
            return prefs;
        });
    }

    // Pie charts use the basic remap of filter, stat type and stat values, with no time series.
    private Map<String, String> importPieChart(AppMappingContext sharedContext,
                                               ConfigurationReferenceLookup referenceLookup,
                                               Map<String, String> prefs) {
        return importBasicConfiguration(sharedContext, referenceLookup, prefs);
    }

    // Remaps the filter first, then the stat type, then the stat values. An exception at any step
    // stops the callable, so later keys keep their exported values until tryUpdatePrefs clears the
    // map.
    private Map<String, String> importBasicConfiguration(AppMappingContext sharedContext,
                                                         ConfigurationReferenceLookup referenceLookup,
                                                         Map<String, String> prefs) {
        return tryUpdatePrefs(prefs, () -> {
            prefs.put(SOURCE_RF, getRfOrThrow.apply(sharedContext, prefs.get(SOURCE_RF)));
            prefs.put(SOURCE_STAT_TYPE, getStatType(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_TYPE)));
            prefs.put(SOURCE_STAT_VAL, getStatValues(referenceLookup, sharedContext, prefs.get(SOURCE_STAT_VAL)));
            return prefs;
        });
    }

    // "time-series" is returned before parsing. A smart type maps its filter id under "sf" and
    // becomes "smart:<new id>", and its missing-filter error quotes the text after the
    // six-character prefix. A date type with a custom-field mapper is rebuilt from the looked-up
    // field; other date types and plugin types are kept. Unparsable keys and absent ids throw a
    // parsing error.
    private String getStatType(ConfigurationReferenceLookup referenceLookup, AppMappingContext sharedContext, String statType) {
        if (statType.equals("time-series")) return statType;
        return StatTypeKey.parse(statType).map(statTypeKey -> {
                    if (statTypeKey.isSmartType()) {
                        return statTypeKey.getSmartFilterId()
                                .map(id -> sharedContext.lookupMapping(APP_MAPPING_SF, String.valueOf(id))
                                        .map(newId -> SMART_FILTER_PREFIX + newId)
                                        .orElseThrow(ImportException.forMissingSmartFilter(statType.substring(6))))
                        .orElseThrow(ImportException.forParsingError(statType));
                    } else if (statTypeKey.isDateType()) {
                        return statTypeKey.getDateMapperKey().map(dateMapperKey -> {
                            if (dateMapperKey.isCustomFieldMapper()) {
                                return StatTypeKey.forDateFieldId(FieldExtractHelper.lookupField(dateMapperKey.keyString, referenceLookup))
                                        .keyString;
                            } else {
                                return statType;
                            }
                        }).orElseThrow(ImportException.forParsingError(statType));
                    } else if (statTypeKey.isQotiPluginType()) {
                        return statType;
                    } else {
                        // For the remaining types a stat mapper is required. A custom-field mapper
                        // yields only the looked-up field id as the new stat type. A plugin-type
                        // mapper has its embedded custom field replaced inside the original
                        // string, and other mappers keep the string as is.
                        StatMapperKey mapper = statTypeKey.getStatMapperKey().orElseThrow(ImportException.forParsingError(statType));
                        if (mapper.isCustomFieldMapper()) {
                            return mapper.getCustomFieldId()
                                    .map(fieldId -> FieldExtractHelper.lookupField(fieldId, referenceLookup))
                                    .orElseThrow(ImportException.forParsingError(statType));
                        } else if (mapper.isQotiPluginType()) {
                            return FieldExtractHelper.optCustomField(statType)
                                    .map(cv -> statType.replace(cv, FieldExtractHelper.lookupField(cv, referenceLookup)))
                                    .orElse(statType);
                        }
                        return statType;
                    }
                }).orElseThrow(ImportException.forParsingError(statType));
    }

    // Null or empty input gives "". Each '-' entry is mapped on its own, and a failing entry is
    // logged and dropped rather than thrown, so one bad value doesn't clear the gadget. For
    // example, "a-b-c" with b failing returns the mapped a and c joined by '-'.
    private String getStatValues(ConfigurationReferenceLookup referenceLookup,
                                 AppMappingContext sharedContext,
                                 final @Nullable String statVals) {
        if (statVals == null || statVals.equals(""))
            return "";
        return Arrays.stream(statVals.split(MINUS_DELIM))
                .map(sv -> {
                    try {
                        return FieldExtractHelper.mapStatValueKey(referenceLookup, sharedContext, sv);
                    } catch (Exception e) {
                        log.error("Cannot map stat value {}", sv);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.joining(MINUS_DELIM));
    }

    // Runs a rewrite that mutates map in place and returns it. Earlier puts may already have
    // happened when an exception hits, so the map is cleared on any failure and no mix of old and
    // new ids is returned. An ImportException logs only its message; any other exception logs with
    // its stack trace.
    private Map<String, String> tryUpdatePrefs(Map<String, String> map, Callable<Map<String, String>> fn) {
        try {
            return fn.call();
        } catch (ImportException e) {
            log.warn(e.getErrorMessage());
            map.clear();
        } catch (Exception e) {
            log.warn("Unexpected error occurred: ", e);
            map.clear();
        }
        return map;
    }

    // Lets the Optional chains treat an empty preference the same as an absent one.
    private @Nullable String nullIfEmpty(@Nullable String input) {
        if (input == null || input.isEmpty()) return null;
        return input;
    }
}
