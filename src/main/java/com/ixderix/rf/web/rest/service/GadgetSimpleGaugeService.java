/*
 * Builds the Simple Gauge gadget's REST result. It parses the requested gauges, groups their
 * statistic values by gauge type key, and runs one query per group: the counter service for ratio
 * and SLA gauges, and the one-dimensional statistics service for global gauges. Three
 * buildResultForFilter overloads turn each group's raw results into a GaugeResult whose arrays
 * follow the order of the values in that group. buildResult then picks each requested gauge's
 * entry back out, in request order. ResultBean serializes these per-gauge lists and, through a
 * callback, describes the export as gauge charts plus a statistics table.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Lists;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.counter.CounterResultsService;
import com.ixderix.rf.collect.counter.CounterResultsService.CounterResults;
import com.ixderix.rf.collect.counter.CounterResultsService.CounterResults.Counter;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults.Column;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults.Row;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.GaugeStatAxis;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.gauge.Gauge;
import com.ixderix.rf.stats.gauge.GaugeType;
import com.ixderix.rf.stats.gauge.GlobalGaugeType;
import com.ixderix.rf.stats.gauge.RatioGaugeType;
import com.ixderix.rf.stats.gauge.SlaSuccessGaugeType;
import com.ixderix.rf.stats.vals.CustomRatioStatVal;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValFormat.StatValPercentFormat;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.ValueFormatter;
import com.ixderix.rf.stats.vals.sla.SlaSuccessPercentStatVal;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.Percentage;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData.GaugesData;
import com.ixderix.rf.web.rest.base.GadgetExportData.StatsTableData;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.ExportAxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.GaugeAxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.StatValsAxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisItemBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisItemBean.StatValAxisItemBean;
import com.ixderix.rf.web.rest.beans.gadget.ExportableGadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;
import com.ixderix.rf.web.rest.beans.gadget.NegativeItemsErrorBean;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;
import com.ixderix.rf.web.rest.beans.gadget.StatValBean;
import com.ixderix.rf.web.rest.beans.gadget.ValueFormatBean;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/** Utils for the &quot;Simple Gauge&quot; gadget. */
@JiraComponent
@Profile("jira")
public final class GadgetSimpleGaugeService extends AbstractGadgetService
{
    private static final Logger log = Utils.getLogger(GadgetSimpleGaugeService.class);

    /**
     * Gadget type handed to ExportableGadgetResultBean with every result.
     */
    private static final String GADGET_TYPE = "simple-gauge";

    /**
     * Fallback title handed to makeGadgetTitle in buildResult.
     */
    protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.gauge.gadget.title");

    /**
     * Computes the boolean-axis statistics behind global gauges.
     */
    private final Stats1dResultsService stats1dResultsService;
    /**
     * Computes the percentage counters behind ratio and SLA gauges.
     */
    private final CounterResultsService counterResultsService;

    /* ********************************************************************************************
     * Rest Request Bean
     */
    @SuppressWarnings("null")
    public static final class RequestBean extends GadgetRequestBean
    {
        /** Gauges to display, validated into the list of {@link Gauge}s. */
        public final @Nullable String gauges;

        /** Gauge to display. Expect {@link GaugeType#getKey() gauge key}. */
        public final @Nullable String gauge;

        /** Statistic values to consider. */
        public final @Nullable String statisticValues;

        /** SLA fields to consider. */
        public final @Nullable String slaFields;

        /** Layout to change the look and feel of the gauge. */
        public final @Nullable String layout;

        /**
         * The JSON names differ from some field names: "gauge" fills gauge, "statValues" fills
         * statisticValues and "slas" fills slaFields. Both the codehaus and the fasterxml Jackson
         * annotations are present, so either mapper can build the bean.
         */
        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean(
                @JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") @Nullable String gadgetTitle,
                @JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") @Nullable String dashboardId,
                @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable String richFilterId,
                @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable String workingQuery,
                @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable ActiveFiltersBean activeFilters,
                @JsonProperty("gauge") @com.fasterxml.jackson.annotation.JsonProperty("gauge") @Nullable String gaugeType,
                @JsonProperty("gauges") @com.fasterxml.jackson.annotation.JsonProperty("gauges") @Nullable String gauges,
                @JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") @Nullable String statVals,
                @JsonProperty("slas") @com.fasterxml.jackson.annotation.JsonProperty("slas") @Nullable String slaFields,
                @JsonProperty("layout") @com.fasterxml.jackson.annotation.JsonProperty("layout") @Nullable String layout)
        {
            super(gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters);

            this.gauge = gaugeType;
            this.statisticValues = statVals;
            this.slaFields = slaFields;
            this.layout = layout;
            this.gauges = gauges;
        }
    }

    /**
     * Passes the request helper and JQL helper to the base service, which exposes them as
     * requestHelper and jql.
     */
    @Autowired
    public GadgetSimpleGaugeService(RequestContextHelper requestHelper, JqlHelper jql,
            Stats1dResultsService stats1dResultsService,
            CounterResultsService counterResultsService)
    {
        super(requestHelper, jql);

        this.stats1dResultsService = stats1dResultsService;
        this.counterResultsService = counterResultsService;
    }


    /**
     * Computes the result of a Simple Gauge gadget given the request and the rich filter.
     * @return The REST Result Bean to be returned from the respective endpoint
     *
     * @throws SearchException
     * @throws BadRequestException
     */
    public ResultBean computeGauge(GadgetRequestCtx<RequestBean> ctx) throws SearchException, BadRequestException
    {
        PreferencesValidator validator = ctx.validator;

        final RequestBean request = ctx.request;
        // Stops on errors the validator has already collected, before the gauges are parsed.
        validator.throwBadRequestOnErrors();

        RichFilterDef richFilter = ctx.getRichFilter();

        // Parses the gauges string against the rich filter. Problems are recorded in the validator
        // rather than thrown, which is why the check below is needed before the list is used.
        List<Gauge> gauges = validator.validateGauges
                ("gauges", "gauges", request.gauges, richFilter);

        validator.throwBadRequestOnErrors();

        GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx);
        // Sets the base URL on the request context from the gadget context before any beans are
        // built from the results.
        this.requestHelper.setVelocityRequestContextBaseUrl(ctx);

        // Groups the statistic values of the requested gauges by gauge type key
        Map<GaugeType, List<StatisticValue>> clusteredGauges = new LinkedHashMap<>();
        // Groups are matched by the string returned by getKey rather than by GaugeType equality,
        // so two instances with the same key share one group, and the first instance seen becomes
        // the map key. LinkedHashMap keeps first-seen order. For example, gauges A(type r, value
        // v1), B(type g, v2) and C(type r, v3) give {r: [v1, v3], g: [v2]}. A value repeated in
        // the same group is added again.
        Utils.nn(gauges).forEach(gauge -> {
            GaugeType gaugeFilter = gauge.getGaugeFilter();

            Optional<Entry<GaugeType, List<StatisticValue>>> first = clusteredGauges.entrySet().stream()
                .filter(g -> g.getKey().getKey().equals(gaugeFilter.getKey()))
                .findFirst();

            if(first.isPresent()){
                first.get().getValue().add(gauge.getGaugeValue());
            } else{
                clusteredGauges.put(gaugeFilter, Lists.newArrayList(gauge.getGaugeValue()));
            }
        });

        Map<GaugeType, GaugeResult> clusteredResults = new LinkedHashMap<>();

        Optional<IndexWarningBean> indexWarning = Optional.empty();
        IssuesGadgetResults hitCounts = null;
        // One query runs per group, not per gauge. hitCounts is overwritten on each pass, so
        // buildResult receives the results of the last group processed.
        for(Map.Entry<GaugeType, List<StatisticValue>> entry : clusteredGauges.entrySet()){
            GaugeType gaugeType = entry.getKey();
            List<? extends StatisticValue> values = entry.getValue();
            // Ratio groups are counted by the counter service, and their results are cast to
            // CounterResults.
            if (gaugeType instanceof RatioGaugeType) {
                clusteredResults.put(gaugeType, buildResultForFilter(ctx,
                    (CounterResults) (hitCounts = this.counterResultsService.getCounterResults(gadgetQuery, values, ctx.user)), gaugeType));
            } else if (gaugeType instanceof GlobalGaugeType) {
                GlobalGaugeType globalGauge = (GlobalGaugeType) gaugeType;
                GaugeStatAxis gaugeAxis = globalGauge.makeStatAxis();
                assert null != values;
                // The index warning is computed at most once: from the first global or SLA group
                // reached. A global group also feeds its gauge axis and values to the index check,
                // while an SLA group checks only the query. Ratio groups never produce a warning.
                if (! indexWarning.isPresent()) {
                    indexWarning = validator.indexValidator(gadgetQuery)
                                        .add(gaugeAxis).add(values).getWarning();
                }
                clusteredResults.put(gaugeType, buildResultForFilter(ctx,
                    (Stats1dResults<Boolean>) (hitCounts = this.stats1dResultsService.getStats1dResults(
                        gadgetQuery, gaugeAxis, values, false, ctx.user))));
            } else if (gaugeType instanceof SlaSuccessGaugeType) {
                SlaSuccessGaugeType slaGauge = (SlaSuccessGaugeType) gaugeType;
                assert null != values : request;
                if (! indexWarning.isPresent()) {
                    indexWarning = validator.indexValidator(gadgetQuery).getWarning();
                }
                clusteredResults.put(slaGauge, buildResultForFilter(ctx, slaGauge,
                    (CounterResults) (hitCounts = this.counterResultsService.getCounterResults(gadgetQuery, values, ctx.user))));
            } else {
                // The three branches above cover every gauge type this service accepts; any other
                // type is treated as an internal error.
                throw new AssertionError(request);
            }
        }

        // The percentage format passed on for the export table uses two decimals.
        return buildResult(gauges, clusteredGauges, clusteredResults, ctx, indexWarning, Utils.nn(hitCounts), StatValFormat.forPercentages(2), jql);
    }


    /**
     * Builds the group result for a global gauge. buildResult reads every array built here by the
     * position of a value in its group's list, so the columns are taken to follow that order.
     */
    private GaugeResult buildResultForFilter(GadgetRequestCtx<RequestBean> ctx,
            Stats1dResults<Boolean> results) {

        StatAxis<Boolean> statAxis = results.getStatAxis();
        // The global branch of computeGauge always passes a GaugeStatAxis, which the cast below
        // relies on.
        assert statAxis instanceof GaugeStatAxis : statAxis;

        GaugeStatAxis gaugeAxis = (GaugeStatAxis) statAxis;

        GaugeAxisBean gaugeAxisBean = AxisBean.gaugeStatAxis(gaugeAxis, jql, ctx);
        // Each values-axis item is built from a statistic value paired with its count of negative
        // items.
        StatValsAxisBean valsAxisBean = AxisBean.statVals(results.getColumns().stream()
            .map(column -> Utils.nn(Pair.of(column.getStatVal(), column.getNegativeCount()))), jql, ctx);

        StatValBean[] statValBeans = results.getColumns().stream()
            .map(column -> {
                    StatisticValue statVal = column.getStatVal();
                    return StatValBean.of(statVal, null, jql, ctx);
                })
            .toArray(StatValBean[]::new);

        // Unlike the SLA and ratio paths, which use two fixed decimals, this percentage format is
        // built on the generic number formatter.
        StatValFormat percentFormat = StatValFormat.forPercentages(ValueFormatter.forNumbers());
        StatResultCell[][] values = makeValues(results, percentFormat, ctx);
        return new GaugeResult(gaugeAxisBean, valsAxisBean, values, statValBeans);
    }

    /**
     * Finds the row for the gauge's value item and the row for its total item. It then turns each
     * column into a triple of value, total and percentage. If either row is absent, that number is
     * null for every column, and Percentage.nullOnNeg receives the null.
     */
    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    private static StatResultCell[][] makeValues(
            Stats1dResults<Boolean> results, StatValFormat percentFormat,
            RequestCtx ctx) {

        GaugeStatAxis gaugeAxis = (GaugeStatAxis) results.getStatAxis();

        Optional<Row<Boolean>> valueRow = results.getRows().stream()
            .filter(row -> gaugeAxis.getGaugeValueItem().equals(row.getAxisItem()))
            .findFirst();

        Optional<Row<Boolean>> totalRow = results.getRows().stream()
            .filter(row -> gaugeAxis.getGaugeTotalItem().equals(row.getAxisItem()))
            .findFirst();

        return results.getColumns().stream()
            .map(Column::getStatVal)
            .map(sv -> {
                Number value = valueRow.map(r -> r.getStatValue(sv)).orElse(null);
                Number total = totalRow.map(r -> r.getStatValue(sv)).orElse(null);
                Percentage percentage = Percentage.nullOnNeg(value, total);
                return new StatResultCell[] {
                    StatResultCell.of(value, sv, ctx),
                    StatResultCell.of(total, sv, ctx),
                    StatResultCell.of(percentage, percentFormat, ctx)
                };
            })
            .toArray(StatResultCell[][]::new);
    }

    /**
     * Builds the group result for an SLA gauge. Every counter must hold an
     * SlaSuccessPercentStatVal, or the cast throws ClassCastException. The statistic value beans
     * describe the underlying success count rather than the percentage value.
     */
    private GaugeResult buildResultForFilter(GadgetRequestCtx<RequestBean> ctx,
            SlaSuccessGaugeType slaGauge, CounterResults results) {

        List<SlaSuccessPercentStatVal> statVals = results.getCounters().stream()
            .map(Counter::getStatVal)
            .map(SlaSuccessPercentStatVal.class::cast)
            .collect(Collectors.toList());

        GaugeAxisBean gaugeAxisBean = AxisBean.gaugeStatAxis(slaGauge, ctx);
        StatValsAxisBean valsAxisBean = AxisBean.slaPercentStatVals(statVals, ctx);

        StatValBean[] statValBeans = statVals.stream()
            .map(statVal -> {
                    return StatValBean.of(
                            statVal.getSlaSuccessCountStatVal(),
                            null, jql, ctx);
                })
            .toArray(StatValBean[]::new);

        StatValFormat percentFormat = StatValFormat.forPercentages(2);
        StatResultCell[][] values = makeValues(results, percentFormat, ctx);
        return new GaugeResult(gaugeAxisBean, valsAxisBean, values, statValBeans);
    }

    /**
     * Each counter supplies its own part and total formatting through the percent format of its
     * SLA statistic value, while the percentage cell uses the shared format.
     */
    private static StatResultCell[][] makeValues(CounterResults results,
            StatValFormat percentFormat, RequestCtx ctx) {
        return results.getCounters().stream()
            .map(counter -> {
                    SlaSuccessPercentStatVal percentStatVal = (SlaSuccessPercentStatVal) counter.getStatVal();
                    StatValPercentFormat format = percentStatVal.percentFormat();

                    return getStatResultCells(percentFormat, ctx, counter, format);
                })
            .toArray(StatResultCell[][]::new);
    }

    /**
     * Builds the group result for a ratio gauge. Every counter must hold a CustomRatioStatVal; the
     * beans show it as a plain number and the cells use two-decimal percentages.
     */
    private GaugeResult buildResultForFilter(GadgetRequestCtx<RequestBean> ctx,
            CounterResults results, GaugeType gaugeType) {

        List<CustomRatioStatVal> statVals = results.getCounters().stream()
            .map(Counter::getStatVal)
            .map(CustomRatioStatVal.class::cast)
            .collect(Collectors.toList());

        GaugeAxisBean gaugeAxisBean = AxisBean.ratioGaugeAxis(gaugeType, jql, ctx);
        StatValsAxisBean valsAxisBean = AxisBean.ratioStatVals(statVals, ctx);

        StatValBean[] statValBeans = statVals.stream()
            .map(statVal -> {
                    return StatValBean.of(statVal, StatValFormat.forNumbers(), null, jql, ctx);
                })
            .toArray(StatValBean[]::new);

        StatResultCell[][] values = makeRatioValues(results, StatValFormat.forPercentages(2), ctx);
        return new GaugeResult(gaugeAxisBean, valsAxisBean, values, statValBeans);
    }

    /**
     * The part and total formatters come from a percent format derived from each ratio value's own
     * value format.
     */
    private static StatResultCell[][] makeRatioValues(CounterResults results,
            StatValFormat percentFormat, RequestCtx ctx) {
        return results.getCounters().stream()
            .map(counter -> {
                    CustomRatioStatVal statVal = (CustomRatioStatVal) counter.getStatVal();
                    StatValPercentFormat format =
                            StatValPercentFormat.forPercentages(statVal.getValueFormat());

                    return getStatResultCells(percentFormat, ctx, counter, format);
                })
            .toArray(StatResultCell[][]::new);
    }

    /**
     * A counter's value is either null or a Percentage. It is split into partial value, total
     * value and the percentage itself, giving the three columns shared by all gauge kinds. For
     * example, a Percentage of 3 out of 12 gives cells 3, 12 and the percentage. A null value
     * gives three cells built from null.
     */
    @SuppressWarnings({"unchecked"})
    private static StatResultCell[] getStatResultCells(StatValFormat percentFormat, RequestCtx ctx,
            Counter counter, StatValPercentFormat format)
    {
        Number percentVal = counter.getValue();
        Percentage percentage;
        Number totalVal;
        Number gaugeVal;
        if (null == percentVal) {
            percentage = null;
            totalVal = null;
            gaugeVal = null;
        } else {
            assert percentVal instanceof Percentage : percentVal.getClass();
            percentage = (Percentage) percentVal;
            gaugeVal = percentage.getPartialValue();
            totalVal = percentage.getTotalValue();
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        StatResultCell[] cells = new StatResultCell[] {
            StatResultCell.of(gaugeVal, format.partFormatter(), ctx),
            StatResultCell.of(totalVal, format.totalFormatter(), ctx),
            StatResultCell.of(percentage, percentFormat, ctx)
        };
        return cells;
    }

    /**
     * Reassembles per-gauge output in request order. For each gauge, its group is found by type
     * key, statValIdx is the position of its value in that group's list, and gaugeIdx is its
     * position in the request. With the grouping example above, gauge C has statValIdx 1 and
     * gaugeIdx 2, so values[2] receives entry 1 of group r's cells.
     */
    public static ResultBean buildResult(List<Gauge> requestedGauges, Map<GaugeType, List<StatisticValue>> clusteredGauges,
            Map<GaugeType, GaugeResult> clusteredResults, GadgetRequestCtx<RequestBean> ctx,
            Optional<IndexWarningBean> indexWarning, IssuesGadgetResults results, StatValFormat percentFormat, JqlHelper jql) {
        // Both lists are appended in request order, so entry i lines up with values[i] and
        // statVals[i].
        List<GaugeAxisBean> gaugeAxis = new LinkedList<>();
        List<StatValsAxisBean> valsAxis = new LinkedList<>();
        StatResultCell[][] values = new StatResultCell[requestedGauges.size()][];

        StatValBean[] statVals = new StatValBean[requestedGauges.size()];

        requestedGauges.forEach(gauge -> {
            // get() is safe only when every requested gauge's key has a group in both maps.
            // computeGauge guarantees this, but other callers of this public method must keep the
            // maps consistent or get NoSuchElementException.
            GaugeResult gaugeResult = clusteredResults.entrySet().stream()
                .filter(f -> f.getKey().getKey().equals(gauge.getGaugeFilter().getKey()))
                .findFirst().get().getValue();

            gaugeAxis.add(gaugeResult.gaugeAxisBean);

            int statValIdx = clusteredGauges
                .entrySet().stream()
                .filter(g -> g.getKey().getKey().equals(gauge.getGaugeFilter().getKey()))
                .findFirst().get()
                .getValue()
                .indexOf(gauge.getGaugeValue());

            int gaugeIdx = requestedGauges.indexOf(gauge);
            // Narrows the group's values axis down to the single item belonging to this gauge,
            // which must be a StatValAxisItemBean.
            valsAxis.add(AxisBean.statVals(Collections.singletonList((StatValAxisItemBean) gaugeResult.valsAxisBean.items[statValIdx]), false, ctx));
            values[gaugeIdx] = gaugeResult.values[statValIdx];
            statVals[gaugeIdx] = gaugeResult.statValBeans[statValIdx];
        });

        // Built from the aligned per-gauge lists; it is null when there is nothing to report, in
        // which case the JSON omits it.
        NegativeItemsErrorBean negativeItems = NegativeItemsErrorBean
            .forSimpleGauge(gaugeAxis, valsAxis, values, ctx);

        return new ResultBean(ctx,
            indexWarning,
            results,
            gaugeAxis,
            valsAxis,
            values,
            statVals,
            percentFormat,
            makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE),
            jql,
            negativeItems);
    }

    /**
     * Holds one group's output. Its values, statValBeans and values-axis items are indexed by the
     * position of a value in the group's list, while the gauge axis is shared by the whole group.
     */
    private static class GaugeResult {
        private final GaugeAxisBean gaugeAxisBean;
        private final StatValsAxisBean valsAxisBean;
        private final StatResultCell[][] values;
        private final StatValBean[] statValBeans;

        public GaugeResult(GaugeAxisBean gaugeAxisBean, StatValsAxisBean valsAxisBean,
            StatResultCell[][] values, StatValBean[] statValBeans) {
            this.gaugeAxisBean = gaugeAxisBean;
            this.valsAxisBean = valsAxisBean;
            this.values = values;
            this.statValBeans = statValBeans;
        }
    }

    /** Response bean for a Simple Gauge gadget request. */
    @JsonPropertyOrder({"richFilter", "query", "urls", "hitCounts", "locale",
        "gaugeAxis", "valsAxis", "statVals"})
    @com.fasterxml.jackson.annotation.JsonPropertyOrder({"richFilter", "query", "urls", "hitCounts", "locale",
        "gaugeAxis", "valsAxis", "statVals"})
    public static final class ResultBean extends ExportableGadgetResultBean
    {
        /** The gauge axis of each gauge. */
        @JsonProperty("gaugeAxis")
        @com.fasterxml.jackson.annotation.JsonProperty("gaugeAxis")
        public final List<GaugeAxisBean> gaugeAxis;

        /** The statistic values axis of each gauge. */
        @JsonProperty("valsAxis")
        @com.fasterxml.jackson.annotation.JsonProperty("valsAxis")
        public final List<StatValsAxisBean> valsAxis;

        /** The statistic values for all gauges.  */
        @JsonProperty("values")
        @com.fasterxml.jackson.annotation.JsonProperty("values")
        public final StatResultCell[][] values;

        /** The gauge values ({@link StatValBean}s), one per gauge. */
        @JsonProperty("statVals")
        @com.fasterxml.jackson.annotation.JsonProperty("statVals")
        public final StatValBean[] statVals;

        // Set only when negative items were found; both Jackson versions leave it out of the JSON
        // when null.
        @SuppressWarnings("null")
        @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("negativeItemsError")
        @com.fasterxml.jackson.annotation.JsonProperty("negativeItemsError")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable NegativeItemsErrorBean negativeItemsError;

        protected ResultBean(GadgetRequestCtx<RequestBean> ctx,
                Optional<IndexWarningBean> indexWarning, IssuesGadgetResults results,
                List<GaugeAxisBean> gaugeAxes, List<StatValsAxisBean> valsAxis,
                StatResultCell[][] values, StatValBean[] statVals,
                StatValFormat percentFormat, Msg title, JqlHelper jql, @Nullable NegativeItemsErrorBean negativeItemsError) {
            // The callback describes the export. A missing layout defaults to "gauge", and any
            // unrecognised value also maps to the "gauges" chart layout.
            super(ctx, indexWarning, results, jql, GADGET_TYPE, title, (builder, Self) -> {
                String layout;
                switch (Utils.defaultIfNull(ctx.request.layout, "gauge")) {
                case "gauge": layout = "gauges"; break;
                case "numeric": layout = "percent-and-ratio"; break;
                case "percentage": layout = "percentage"; break;
                default: layout = "gauges"; break;
                }

                // One chart colour per gauge, taken from each gauge's axis in request order.
                String[] valueColors = gaugeAxes.stream()
                    .map(a -> a.gaugeCssColor)
                    .toArray(String[]::new);

                final GaugesData charts = new GaugesData(layout, valsAxis, gaugeAxes, values, valueColors, false);


                final ValueFormatBean percentFormatBean = percentFormat.toJson(ctx);

                // One format row per gauge: part and total use the statistic value's PDF format,
                // and the third column uses the shared percentage format.
                ValueFormatBean[][] tableFormats = Arrays.stream(statVals)
                    .map(sv -> new ValueFormatBean[] {
                            sv.pdfFormat, sv.pdfFormat, percentFormatBean
                        })
                    .toArray(ValueFormatBean[][]::new);

                // Column headers are a fixed label followed by items 1 and 2 of the first gauge's
                // axis. This needs at least one gauge, since get(0) throws on an empty list.
                final AxisBean gaugeAxisBean  = new ExportAxisBean(new AxisItemBean[] {
                        AxisItemBean.text("Gauge values"),
                        gaugeAxes.get(0).items[1],
                        gaugeAxes.get(0).items[2]
                    });
                // Row labels use only the gauge name for ratio-percent items, and otherwise
                // combine the gauge name and the value label, as in "Gauge | Label". indexOf finds
                // the first equal axis, which ties each label to the gauge at that position.
                final AxisBean statValsAxisBean = new ExportAxisBean(valsAxis.stream()
                        .map(axis -> {
                            if (axis.items[0].getType().equals("ratio-percent")) {
                                return AxisItemBean.text(gaugeAxes.get(valsAxis.indexOf(axis)).getDisplayName());
                            }
                            else {
                                return AxisItemBean.text(
                                        String.format("%s | %s",
                                        gaugeAxes.get(valsAxis.indexOf(axis)).getDisplayName(),
                                        axis.items[0].getLabelText()));
                            }
                        }).toArray(AxisItemBean[]::new));

                final StatsTableData table = new StatsTableData(
                        AbstractGadgetService.GAUGES_DATA_CAPTION.get(ctx),
                        statValsAxisBean, gaugeAxisBean, values, tableFormats);

                builder.withGauges(charts).withStatTable(table);

                // Reads the warning through the instance passed to the callback. The field is
                // assigned only after super(...) returns, so it holds the warning only if the
                // callback runs after construction.
                Optional.ofNullable(((ResultBean) Self).negativeItemsError).ifPresent(builder::addWarning);
            });
            this.gaugeAxis = gaugeAxes;
            this.valsAxis = valsAxis;
            this.values = values;
            this.statVals = statVals;
            this.negativeItemsError = negativeItemsError;
        }

        @SuppressWarnings("null")
        @Override
        public StringBuilder appendLogInfo(StringBuilder sb) {
            // Counts gauges by valsAxis entries and values by non-null cells across all rows. For
            // example, two gauges with three cells each log "2 gauges, 6 values, ".
            sb.append(valsAxis.size()).append(" gauges, ")
                .append(Arrays.stream(values)
                    .filter(Objects::nonNull)
                    .flatMap(v -> Arrays.stream(Utils.nn(v)))
                    .filter(Objects::nonNull)
                    .count())
                .append(" values, ");
            return super.appendLogInfo(sb);
        }
    }

}
