/*
 * Computes the data for a "smart gauges" dashboard gadget, with one gauge row per clause of a
 * labelled smart filter and an optional trailing "none" row. computeSmartGauges validates the
 * request, builds the clause axis, and then picks one of four computations from the mode and the
 * gauge filter type. Each computation runs a 1D or 2D statistics search and turns the result into
 * rows of three cells: value, total and percentage. The bean-building methods wrap those rows with
 * axis, stat-value and warning beans into a ResultBean, which also describes the PDF/export layout
 * through a callback. Row order and axis item order are built the same way everywhere, so they
 * line up by index.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults.Column;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults.Row;
import com.ixderix.rf.collect.twod.Stats2dResultsService;
import com.ixderix.rf.collect.twod.Stats2dResultsService.Stats2dResults;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.GaugeStatAxis;
import com.ixderix.rf.stats.axis.SmartFilterStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.gauge.Gauge;
import com.ixderix.rf.stats.gauge.GaugeType;
import com.ixderix.rf.stats.gauge.GaugeTypeKey;
import com.ixderix.rf.stats.gauge.GlobalGaugeType;
import com.ixderix.rf.stats.gauge.RatioGaugeType;
import com.ixderix.rf.stats.gauge.SlaSuccessGaugeType;
import com.ixderix.rf.stats.gauge.SmartGaugeMode;
import com.ixderix.rf.stats.type.SmartStatType;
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
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.GaugeAxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.StatTypeAxisBean;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered by the Spring scanner as a Jira component, active only under the "jira" profile; it
 * keeps no per-request state of its own, only the injected services and the helpers held by the
 * base class.
 */
@JiraComponent
@Profile("jira")
public final class GadgetSmartGaugesService extends AbstractGadgetService {

    private static final Logger log = Utils.getLogger(GadgetSmartGaugesService.class);

    /**
     * Gadget type key passed to the export base bean by every ResultBean.
     */
    private static final String GADGET_TYPE = "smart-gauges";

    /**
     * Passed to makeGadgetTitle as the default title by each of the four result builders.
     */
    protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.smart-gauges.gadget.title");

    /**
     * Used by the value-per-clause, ratio and SLA branches, which each need a single stat value
     * per clause row.
     */
    private final Stats1dResultsService stats1dResultsService;

    /**
     * Used only by the global gauge branch, which crosses a gauge axis with the clause axis.
     */
    private final Stats2dResultsService stats2dResultsService;

    /**
     * requestHelper and jql go to the base class and are read below through its inherited fields
     * of the same names.
     */
    @Autowired
    public GadgetSmartGaugesService(RequestContextHelper requestHelper, JqlHelper jql,
                                    Stats1dResultsService stats1dResultsService,
                                    Stats2dResultsService stats2dResultsService) {
        super(requestHelper, jql);

        this.stats1dResultsService = stats1dResultsService;
        this.stats2dResultsService = stats2dResultsService;
    }

    /**
     * The validator collects errors instead of throwing, so each throwBadRequestOnErrors call is a
     * checkpoint and the later code may assume the values validated before it are non-null.
     * Branches: VALUE_PER_CLAUSE uses one stat value per clause; GAUGE_PER_CLAUSE then dispatches
     * on the gauge filter type (ratio, global, SLA success). Any other gauge filter type ends in a
     * bad request.
     */
    @SuppressWarnings("null")
    public GadgetSmartGaugesService.ResultBean computeSmartGauges(
            GadgetRequestCtx<GadgetSmartGaugesService.RequestBean> ctx)
            throws SearchException, BadRequestException {
        final PreferencesValidator validator = ctx.validator;
        final RequestBean request = ctx.request;
        // Fails on any errors the validator already holds before the rich filter is resolved from
        // the context.
        validator.throwBadRequestOnErrors();
        final RichFilterDef richFilter = ctx.getRichFilter();
        // Records an error under "smartFilterId" instead of throwing; the filter must also exist
        // in the rich filter and meet the validator's labelled check.
        final SmartFilter smartFilter = validator.validateLabeledSmartFilter("smartFilterId", request.smartFilterId, richFilter);

        final SmartGaugeMode mode = SmartGaugeMode.ofKey(request.mode);

        // Second checkpoint: from here on smartFilter and the mode are relied on, and the gadget
        // query is only built once the request is known to be valid.
        validator.throwBadRequestOnErrors();
        final GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx);
        // Prepares the Velocity request context's base URL from the request before any result or
        // bean is built.
        requestHelper.setVelocityRequestContextBaseUrl(ctx);

        // These assertions restate what validateLabeledSmartFilter guarantees: a non-null filter
        // whose valid clauses all carry non-blank labels.
        assert null != smartFilter : request;
        assert smartFilter.getValidFilterClauses().stream()
                .map(SmartFilterClauseDef::getLabel)
                .allMatch(StringUtils::isNotBlank) : smartFilter;

        // The axis has one item per valid clause; request.loadNone is handed to it, and it decides
        // whether optNoneItem is present.
        final SmartStatType smartStatType = new SmartStatType(smartFilter);
        @SuppressWarnings("unchecked")
        final SmartFilterStatAxis smartAxis = new SmartFilterStatAxis(smartStatType, request.loadNone);

        // One stat value is computed per clause row plus a total row, and each clause's percentage
        // is taken against that overall total.
        if (mode == SmartGaugeMode.VALUE_PER_CLAUSE) {
            final StatisticValue statVal = validator.validateGaugeStatVal("value", request.statVal, richFilter);
            validator.throwBadRequestOnErrors();
            assert null != statVal;

            // The index warning checks both the clause axis and the chosen stat value against the
            // search index.
            final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery)
                    .add(smartAxis)
                    .add(statVal)
                    .getWarning();

            final Stats1dResults<SmartFilterClause> results = stats1dResultsService.getStats1dResults(gadgetQuery,
                    smartAxis, Collections.singletonList(statVal), false, ctx.user);

            return makeSmartFilterGaugeResultBean(ctx, indexWarning, results);
        }
        // Only two modes reach this point, so anything other than VALUE_PER_CLAUSE must be
        // GAUGE_PER_CLAUSE.
        assert mode == SmartGaugeMode.GAUGE_PER_CLAUSE : mode;

        // Errors go under the "filter" and "value" keys; after the checkpoint exactly one gauge is
        // expected, as the assertions state.
        final @Nullable List<Gauge> gauges = validator.validateSmartGauge("filter", "value", request.gauge,
                request.statVal, request.slaField, richFilter);
        validator.throwBadRequestOnErrors();
        assert null != gauges : request;
        assert gauges.size() == 1 : request;

        // The gauge's filter type selects the branch below, and its value is the stat value
        // searched for.
        final GaugeType gaugeFilter = gauges.get(0).getGaugeFilter();
        final StatisticValue gaugeValue = gauges.get(0).getGaugeValue();

        // Each row of a ratio search carries its own part and total as a Percentage, so no extra
        // axis is needed. Only the gadget query is checked for index warnings here.
        if (gaugeFilter instanceof RatioGaugeType) {
            final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery)
                    .getWarning();

            final Stats1dResults<SmartFilterClause> results = stats1dResultsService.getStats1dResults(gadgetQuery,
                    smartAxis, Collections.singletonList(gaugeValue), false, ctx.user);

            return makeRatioGaugeTypeResultBean(ctx, indexWarning, results, gaugeFilter);

        } else if (gaugeFilter instanceof GlobalGaugeType) {
            final GlobalGaugeType globalGauge = (GlobalGaugeType) gaugeFilter;
            final GaugeStatAxis gaugeAxis = globalGauge.makeStatAxis();
            // Checkpoint after the gauge axis is built and before the search runs.
            validator.throwBadRequestOnErrors();
            assert null != gaugeValue;

            final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery)
                    .add(gaugeAxis)
                    .add(smartAxis)
                    .getWarning();

            final Stats2dResults<Boolean, SmartFilterClause> results = stats2dResultsService.getStats2dResults(
                    gadgetQuery, gaugeAxis, smartAxis, gaugeValue, false, ctx.user);

            return makeGlobalGaugeTypeResultBean(ctx, indexWarning, results);

        } else if (gaugeFilter instanceof SlaSuccessGaugeType) {
            final SlaSuccessGaugeType slaGauge = (SlaSuccessGaugeType) gaugeFilter;
            validator.throwBadRequestOnErrors();
            assert null != gaugeValue : request;

            final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery)
                    .getWarning();

            final Stats1dResults<SmartFilterClause> results = stats1dResultsService.getStats1dResults(gadgetQuery,
                    smartAxis, Collections.singletonList(gaugeValue), false, ctx.user);

            return makeSlaGaugeTypeResultBean(ctx, indexWarning, slaGauge, results);
        }

        // Any other gauge filter type becomes a bad request naming the filter's label. The
        // AssertionError is reached only if throwBadRequestOnErrors returns despite the error just
        // added.
        validator.errors.addError("gauge", Msg.text("com.ixderix.qrf.error.unsupported.gauge-filter", gaugeFilter.getLabel()));
        validator.throwBadRequestOnErrors();
        throw new AssertionError(request);
    }

    /**
     * Builds the VALUE_PER_CLAUSE result. Here the gauge axis bean comes from the smart filter
     * itself, not from a gauge type.
     */
    private ResultBean makeSmartFilterGaugeResultBean(final GadgetRequestCtx<RequestBean> ctx,
            final Optional<IndexWarningBean> indexWarning,
            final Stats1dResults<SmartFilterClause> results) {
        final SmartFilterStatAxis smartAxis = (SmartFilterStatAxis) results.getStatAxis();
        final SmartFilter smartFilter = smartAxis.getStatType().getSmartFilter();

        // Ordered clause items come first, then the none item if it exists.
        // makeSmartFilterGaugeValues emits rows in the same order, so axis item i matches values
        // row i.
        final Stream<AxisItem<SmartFilterClause>> clauseItems = smartAxis.getOrderedClauseItems().stream();
        final Stream<AxisItem<SmartFilterClause>> noneItem = Utils.ifEmptyGet(smartAxis.optNoneItem().map(Stream::of), Stream::empty);
        final Stream<AxisItem<SmartFilterClause>> smartItems = Stream.concat(clauseItems, noneItem);

        final AxisBean.StatTypeAxisBean<?> smartAxisBean = AxisBean.smartGaugeStatAxis(smartAxis, smartItems, jql, ctx);
        final AxisBean.GaugeAxisBean gaugeAxisBean = AxisBean.gaugeStatAxis(smartFilter, ctx);

        // One stat value was requested, so exactly one column is expected; if the collector yields
        // none, an AssertionError is thrown.
        final Column column = results.getColumns().stream()
                .collect(Utils.unique())
                .orElseThrow(() -> new AssertionError(results));
        final StatisticValue statVal = column.getStatVal();
        final StatValBean statValBean = StatValBean.of(statVal, null, jql, ctx);
        // Percentages are shown with two decimal places in all four result types.
        final StatValFormat percentFormat = StatValFormat.forPercentages(2);

        final StatResultCell[][] values = makeSmartFilterGaugeValues(results, percentFormat, ctx);

        // Built from the finished cells. It may be null, in which case ResultBean leaves it out of
        // the JSON.
        final NegativeItemsErrorBean negativeItems = NegativeItemsErrorBean.forSmartGauge(
                statVal, jql, statValBean, values, ctx);

        return new ResultBean(ctx, indexWarning, results, smartAxisBean, gaugeAxisBean, values, statValBean,
                percentFormat, makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql, negativeItems);
    }

    /**
     * Each row is [clause value, overall total, clause percentage of that total]. The same total
     * cell, taken from the AxisItem.total() row, is shared by every row. For example, clause value
     * 10 with a total row of 40 gives a percentage of 25%.
     */
    private static StatResultCell[][] makeSmartFilterGaugeValues(
            final Stats1dResults<SmartFilterClause> results, final StatValFormat percentFormat, final RequestCtx ctx) {
        final SmartFilterStatAxis smartAxis = (SmartFilterStatAxis) results.getStatAxis();

        final Column column = results.getColumns().stream()
                .collect(Utils.unique())
                .orElseThrow(() -> new AssertionError(results));
        final StatisticValue statVal = column.getStatVal();

        // Indexes the row values by axis item. A clause or total with no row reads back as null
        // from the map, and that null passes into the cells.
        final Map<AxisItem<?>, @Nullable Number> index = new HashMap<>();
        for (final Row<SmartFilterClause> row : results.getRows()) {
            index.put(row.getAxisItem(), row.getStatValue(statVal));
        }

        // Looked up once and reused, so every gauge shows the same denominator.
        final Number totalValue = index.get(AxisItem.total());
        final StatResultCell totalCell = StatResultCell.of(totalValue, statVal, ctx);

        final Stream<StatResultCell[]> clauseCells = smartAxis.getOrderedClauseItems().stream()
                .map(item -> {
                    final Number value = index.get(item);
                    final Percentage percentage = Percentage.nullOnNeg(value, totalValue);

                    return new StatResultCell[] {
                            StatResultCell.of(value, statVal, ctx),
                            totalCell,
                            StatResultCell.of(percentage, percentFormat, ctx)
                    };
                });
        // A row for the none item is appended last, and only when the axis has one.
        final Stream<StatResultCell[]> noneCells = Utils.ifEmptyGet(smartAxis.optNoneItem()
                    .map(item -> {
                        final Number value = index.get(item);
                        final Percentage percentage = Percentage.nullOnNeg(value, totalValue);

                        return Stream.<StatResultCell[]>of(new StatResultCell[] {
                                StatResultCell.of(value, statVal, ctx),
                                totalCell,
                                StatResultCell.of(percentage, percentFormat, ctx)
                        });
                    }), Stream::empty);

        return Stream.concat(clauseCells, noneCells).toArray(StatResultCell[][]::new);
    }

    /**
     * Builds the global gauge result: the 2D results carry the clause axis as Y and the gauge axis
     * as X. The bean's stat value comes from the results as a whole rather than from a column.
     */
    private ResultBean makeGlobalGaugeTypeResultBean(final GadgetRequestCtx<RequestBean> ctx,
            final Optional<IndexWarningBean> indexWarning,
            final Stats2dResults<Boolean, SmartFilterClause> results) {
        final SmartFilterStatAxis smartAxis = (SmartFilterStatAxis) results.getY();
        final GaugeStatAxis gaugeAxis = (GaugeStatAxis) results.getX();

        final Stream<AxisItem<SmartFilterClause>> clauseItems = smartAxis.getOrderedClauseItems().stream();
        final Stream<AxisItem<SmartFilterClause>> noneItem = Utils.ifEmptyGet(smartAxis.optNoneItem().map(Stream::of), Stream::empty);
        final Stream<AxisItem<SmartFilterClause>> smartItems = Stream.concat(clauseItems, noneItem);

        // Uses a plain stat axis bean with the same clause-then-none order as
        // makeGlobalGaugeValues.
        final AxisBean.StatTypeAxisBean<?> smartAxisBean = AxisBean.simpleStatAxis(smartAxis, smartItems, false, jql, ctx);
        final AxisBean.GaugeAxisBean gaugeAxisBean = AxisBean.gaugeStatAxis(gaugeAxis, jql, ctx);

        final StatisticValue statVal = results.getStatVal();
        final StatValBean statValBean = StatValBean.of(statVal, null, jql, ctx);
        final StatValFormat percentFormat = StatValFormat.forPercentages(2);

        final StatResultCell[][] values = makeGlobalGaugeValues(results, percentFormat, ctx);

        final NegativeItemsErrorBean negativeItems = NegativeItemsErrorBean.forSmartGauge(
                statVal, jql, statValBean, values, ctx);

        return new ResultBean(ctx, indexWarning, results, smartAxisBean, gaugeAxisBean, values, statValBean,
                percentFormat, makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql, negativeItems);
    }

    /**
     * Each row is [value in the gauge value column, value in the gauge total column, their
     * percentage], so every clause has its own denominator. For example, a clause with 3 in the
     * value column and 12 in the total column gives 25%.
     */
    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    private static StatResultCell[][] makeGlobalGaugeValues(
            final Stats2dResults<Boolean, SmartFilterClause> results, final StatValFormat percentFormat, final RequestCtx ctx) {
        final SmartFilterStatAxis smartAxis = (SmartFilterStatAxis) results.getY();
        final GaugeStatAxis gaugeAxis = (GaugeStatAxis) results.getX();

        // If either gauge column is absent from the results, that index stays empty and the
        // matching cells and percentages are null.
        final Optional<AxisItem<Boolean>> valueColumn = results.getColumns().stream()
                .filter(gaugeAxis.getGaugeValueItem()::equals)
                .findFirst();
        final Optional<AxisItem<Boolean>> totalColumn = results.getColumns().stream()
                .filter(gaugeAxis.getGaugeTotalItem()::equals)
                .findFirst();

        final StatisticValue statVal = results.getStatVal();

        final Map<AxisItem<SmartFilterClause>, Number> valueIndex = new HashMap<>();
        final Map<AxisItem<SmartFilterClause>, Number> totalIndex = new HashMap<>();

        // Only values that exist are put in the maps, so a missing cell reads back as null below.
        for (final AxisItem<SmartFilterClause> rowItem : results.getRows()) {
            valueColumn.flatMap(c -> results.getValue(c, rowItem))
                    .ifPresent(v -> valueIndex.put(rowItem, v));
            totalColumn.flatMap(c -> results.getValue(c, rowItem))
                    .ifPresent(v -> totalIndex.put(rowItem, v));
        }

        final Stream<StatResultCell[]> clauseCells = smartAxis.getOrderedClauseItems().stream()
                .map(clauseItem -> {
                    final Number value = valueIndex.get(clauseItem);
                    final Number total = totalIndex.get(clauseItem);
                    final Percentage percentage = Percentage.nullOnNeg(value, total);

                    return new StatResultCell[] {
                            StatResultCell.of(value, statVal, ctx),
                            StatResultCell.of(total, statVal, ctx),
                            StatResultCell.of(percentage, percentFormat, ctx)
                    };
                });
        // As in the clause rows, the none row divides by its own total, not by a shared one.
        final Stream<StatResultCell[]> noneCells = Utils.ifEmptyGet(smartAxis.optNoneItem()
                    .map(noneItem -> {
                        final Number value = valueIndex.get(noneItem);
                        final Number total = totalIndex.get(noneItem);
                        final Percentage percentage = Percentage.nullOnNeg(value, total);

                        return Stream.<StatResultCell[]>of(new StatResultCell[] {
                                StatResultCell.of(value, statVal, ctx),
                                StatResultCell.of(total, statVal, ctx),
                                StatResultCell.of(percentage, percentFormat, ctx)
                        });
                    }), Stream::empty);

        return Stream.concat(clauseCells, noneCells).toArray(StatResultCell[][]::new);
    }

    /**
     * Builds the SLA success result. The gauge axis bean is built from the SLA gauge and its
     * percent stat value, while statValBean describes the underlying success-count stat value.
     */
    private ResultBean makeSlaGaugeTypeResultBean(final GadgetRequestCtx<RequestBean> ctx,
            final Optional<IndexWarningBean> indexWarning, final SlaSuccessGaugeType slaGauge,
            final Stats1dResults<SmartFilterClause> results) {
        final SmartFilterStatAxis smartAxis = (SmartFilterStatAxis) results.getStatAxis();
        final Column column = results.getColumns().stream()
                .collect(Utils.unique())
                .orElseThrow(() -> new AssertionError(results));
        final SlaSuccessPercentStatVal statVal = (SlaSuccessPercentStatVal) column.getStatVal();

        final Stream<AxisItem<SmartFilterClause>> clauseItems = smartAxis.getOrderedClauseItems().stream();
        final Stream<AxisItem<SmartFilterClause>> noneItem = Utils.ifEmptyGet(smartAxis.optNoneItem().map(Stream::of), Stream::empty);
        final Stream<AxisItem<SmartFilterClause>> smartItems = Stream.concat(clauseItems, noneItem);

        final AxisBean.StatTypeAxisBean<?> smartAxisBean = AxisBean.simpleStatAxis(smartAxis, smartItems, false, jql, ctx);
        final AxisBean.GaugeAxisBean gaugeAxisBean = AxisBean.gaugeStatAxis(slaGauge, statVal, ctx);

        final StatValBean statValBean = StatValBean.of(statVal.getSlaSuccessCountStatVal(), null, jql, ctx);
        final StatValFormat percentFormat = StatValFormat.forPercentages(2);

        final StatResultCell[][] values = makeSlaGaugeValues(results, percentFormat, ctx);

        final NegativeItemsErrorBean negativeItems = NegativeItemsErrorBean.forSmartGauge(
                statVal, jql, statValBean, values, ctx);

        return new ResultBean(ctx, indexWarning, results, smartAxisBean, gaugeAxisBean, values, statValBean,
                percentFormat, makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql, negativeItems);
    }

    /**
     * Each row's value is a Percentage. Its part and total become the first two cells, formatted
     * by the part and total formatters of the SLA value's own percent format, and the Percentage
     * itself is the third cell. A clause with no row gets three null cells.
     */
    private static StatResultCell[][] makeSlaGaugeValues(final Stats1dResults<SmartFilterClause> results,
            final StatValFormat percentFormat, final RequestCtx ctx) {
        final SmartFilterStatAxis smartAxis = (SmartFilterStatAxis) results.getStatAxis();
        final Column column = results.getColumns().stream()
                .collect(Utils.unique())
                .orElseThrow(() -> new AssertionError(results));
        final SlaSuccessPercentStatVal percentVal = (SlaSuccessPercentStatVal) column.getStatVal();

        // The part and total formatters come from the SLA stat value, and the third cell uses the
        // shared two-decimal percentFormat.
        final StatValPercentFormat slaPercentFormat = percentVal.percentFormat();
        final ValueFormatter gaugeFmt = slaPercentFormat.partFormatter();
        final ValueFormatter totalFmt = slaPercentFormat.totalFormatter();

        // The cast relies on an SLA success percent value yielding a Percentage (or null) for
        // every row.
        final Map<AxisItem<?>, @Nullable Percentage> index = new HashMap<>();
        for (final Row<SmartFilterClause> row : results.getRows()) {
            index.put(row.getAxisItem(), (Percentage) row.getStatValue(percentVal));
        }

        final Stream<StatResultCell[]> clauseCells = smartAxis.getOrderedClauseItems().stream()
                .map(index::get)
                .map(Optional::ofNullable)
                .map(percent -> new StatResultCell[] {
                        StatResultCell.of(percent.map(Percentage::getPartialValue).orElse(null), gaugeFmt, ctx),
                        StatResultCell.of(percent.map(Percentage::getTotalValue).orElse(null), totalFmt, ctx),
                        StatResultCell.of(percent.orElse(null), percentFormat, ctx)
                });
        final Stream<StatResultCell[]> noneCells = Utils.ifEmptyGet(smartAxis.optNoneItem()
                .map(index::get)
                .map(Optional::ofNullable)
                .map(percent -> Stream.<StatResultCell[]>of(new StatResultCell[] {
                        StatResultCell.of(percent.map(Percentage::getPartialValue).orElse(null), gaugeFmt, ctx),
                        StatResultCell.of(percent.map(Percentage::getTotalValue).orElse(null), totalFmt, ctx),
                        StatResultCell.of(percent.orElse(null), percentFormat, ctx)
                })), Stream::empty);

        return Stream.concat(clauseCells, noneCells).toArray(StatResultCell[][]::new);
    }

    /**
     * Builds the ratio gauge result. The gauge axis bean comes from the gauge filter, and the stat
     * value bean uses a plain number format.
     */
    private ResultBean makeRatioGaugeTypeResultBean(final GadgetRequestCtx<RequestBean> ctx,
            final Optional<IndexWarningBean> indexWarning, final Stats1dResults<SmartFilterClause> results,
            final GaugeType gaugeFilter) {
        final SmartFilterStatAxis smartAxis = (SmartFilterStatAxis) results.getStatAxis();
        final Column column = results.getColumns().stream()
                .collect(Utils.unique())
                .orElseThrow(() -> new AssertionError(results));
        final CustomRatioStatVal statVal = (CustomRatioStatVal) column.getStatVal();

        final Stream<AxisItem<SmartFilterClause>> clauseItems = smartAxis.getOrderedClauseItems().stream();
        final Stream<AxisItem<SmartFilterClause>> noneItem = Utils.ifEmptyGet(smartAxis.optNoneItem().map(Stream::of), Stream::empty);
        final Stream<AxisItem<SmartFilterClause>> smartItems = Stream.concat(clauseItems, noneItem);

        final AxisBean.StatTypeAxisBean<?> smartAxisBean = AxisBean.simpleStatAxis(smartAxis, smartItems, false, jql, ctx);
        final AxisBean.GaugeAxisBean gaugeAxisBean = AxisBean.ratioGaugeAxis(gaugeFilter, jql, ctx);

        final StatValBean statValBean = StatValBean.of(statVal, StatValFormat.forNumbers(), null, jql, ctx);
        final StatValFormat percentFormat = StatValFormat.forPercentages(2);

        final StatResultCell[][] values = makeRatioGaugeValues(results, percentFormat, ctx);

        final NegativeItemsErrorBean negativeItems = NegativeItemsErrorBean.forSmartGauge(
                statVal, jql, statValBean, values, ctx);

        return new ResultBean(ctx, indexWarning, results, smartAxisBean, gaugeAxisBean, values, statValBean,
                percentFormat, makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql, negativeItems);
    }

    /**
     * Same row shape as makeSlaGaugeValues, but the part and total formatters are derived from the
     * ratio's own value format, wrapped as a percent format.
     */
    private static StatResultCell[][] makeRatioGaugeValues(final Stats1dResults<SmartFilterClause> results,
            final StatValFormat percentFormat, final RequestCtx ctx) {
        final SmartFilterStatAxis smartAxis = (SmartFilterStatAxis) results.getStatAxis();
        final Column column = results.getColumns().stream()
                .collect(Utils.unique())
                .orElseThrow(() -> new AssertionError(results));
        final CustomRatioStatVal statVal = (CustomRatioStatVal) column.getStatVal();

        final StatValPercentFormat format = StatValPercentFormat.forPercentages(statVal.getValueFormat());
        final ValueFormatter gaugeFmt = format.partFormatter();
        final ValueFormatter totalFmt = format.totalFormatter();

        final Map<AxisItem<?>, @Nullable Percentage> index = new HashMap<>();
        for (final Row<SmartFilterClause> row : results.getRows()) {
            // The cast relies on the ratio stat value yielding a Percentage (or null) for each
            // row.
            index.put(row.getAxisItem(), (Percentage) row.getStatValue(statVal));
        }

        final Stream<StatResultCell[]> clauseCells = smartAxis.getOrderedClauseItems().stream()
                .map(index::get)
                .map(Optional::ofNullable)
                .map(percent -> new StatResultCell[] {
                        StatResultCell.of(percent.map(Percentage::getPartialValue).orElse(null), gaugeFmt, ctx),
                        StatResultCell.of(percent.map(Percentage::getTotalValue).orElse(null), totalFmt, ctx),
                        StatResultCell.of(percent.orElse(null), percentFormat, ctx)
                });
        final Stream<StatResultCell[]> noneCells = Utils.ifEmptyGet(smartAxis.optNoneItem()
                .map(index::get)
                .map(Optional::ofNullable)
                .map(percent -> Stream.<StatResultCell[]>of(new StatResultCell[] {
                        StatResultCell.of(percent.map(Percentage::getPartialValue).orElse(null), gaugeFmt, ctx),
                        StatResultCell.of(percent.map(Percentage::getTotalValue).orElse(null), totalFmt, ctx),
                        StatResultCell.of(percent.orElse(null), percentFormat, ctx)
                })), Stream::empty);

        return Stream.concat(clauseCells, noneCells).toArray(StatResultCell[][]::new);
    }

    /**
     * Request body, annotated for both Jackson 1 (codehaus) and Jackson 2, so either mapper can
     * build it through the private creator. Note the JSON keys "statValues" and "sla", which feed
     * statVal and slaField.
     */
    public static final class RequestBean extends GadgetRequestBean {

        public final @Nullable String mode;
        public final @Nullable String gauge;
        public final @Nullable String smartFilterId;
        public final boolean loadNone;
        public final @Nullable String statVal;
        public final @Nullable String slaField;
        /**
         * Read only by ResultBean's export callback; null counts as "gauge".
         */
        public final @Nullable String layout;

        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean(@JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") @Nullable final String gadgetTitle,
                @JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") @Nullable final String dashboardId,
                @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable final String richFilterId,
                @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable final String workingQuery,
                @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable final ActiveFiltersBean activeFilters,

                @JsonProperty("mode") @com.fasterxml.jackson.annotation.JsonProperty("mode") @Nullable final String mode,
                @JsonProperty("gauge") @com.fasterxml.jackson.annotation.JsonProperty("gauge") @Nullable final String gauge,
                @JsonProperty("smartFilterId") @com.fasterxml.jackson.annotation.JsonProperty("smartFilterId") @Nullable final String smartFilterId,
                @JsonProperty("loadNone") @com.fasterxml.jackson.annotation.JsonProperty("loadNone") @Nullable final Boolean loadNone,
                @JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") @Nullable final String statVal,
                @JsonProperty("sla") @com.fasterxml.jackson.annotation.JsonProperty("sla") @Nullable final String slaField,
                @JsonProperty("layout") @com.fasterxml.jackson.annotation.JsonProperty("layout") @Nullable final String layout) {
            super(gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters);

            this.mode = mode;
            this.gauge = gauge;
            this.smartFilterId = smartFilterId;
            // A missing or null "loadNone" means false.
            this.loadNone = null != loadNone && loadNone;
            this.statVal = statVal;
            this.slaField = slaField;
            this.layout = layout;
        }
    }

    /**
     * Response bean, with each property annotated for both Jackson versions so either serializer
     * emits the same keys.
     */
    public static final class ResultBean extends ExportableGadgetResultBean {

        @JsonProperty("smartAxis") @com.fasterxml.jackson.annotation.JsonProperty("smartAxis") public final StatTypeAxisBean<?> smartAxis;

        @JsonProperty("gaugeAxis") @com.fasterxml.jackson.annotation.JsonProperty("gaugeAxis") public final GaugeAxisBean gaugeAxis;

        /**
         * Rows line up with smartAxis.items by index; each row has three cells.
         */
        @JsonProperty("values") @com.fasterxml.jackson.annotation.JsonProperty("values") public final StatResultCell[][] values;

        @JsonProperty("statVal") @com.fasterxml.jackson.annotation.JsonProperty("statVal") public final StatValBean statVal;

        /**
         * Left out of the JSON when null under both Jackson versions.
         */
        @JsonSerialize(include = Inclusion.NON_NULL)
        @JsonProperty("negativeItemsError")
        @com.fasterxml.jackson.annotation.JsonProperty("negativeItemsError")
        @JsonInclude(Include.NON_NULL)
        public final @Nullable NegativeItemsErrorBean negativeItems;

        /**
         * The callback passed to super fills the export builder with gauges, the stat value, a
         * table and an optional warning; this bean's fields are assigned after super returns.
         */
        @SuppressWarnings("null")
        protected ResultBean(final GadgetRequestCtx<RequestBean> ctx, final Optional<IndexWarningBean> indexWarning,
                final IssuesGadgetResults results, final AxisBean.StatTypeAxisBean<?> smartAxis,
                final AxisBean.GaugeAxisBean gaugeAxis, final StatResultCell[][] values, final StatValBean statVal,
                final StatValFormat percentFormat, final Msg title, final JqlHelper jql,
                final @Nullable NegativeItemsErrorBean negativeItems) {

            super(ctx, indexWarning, results, jql, GADGET_TYPE, title, (builder, self) -> {
                // maps the layout preference to the export layout
                final String layout;
                // Maps the layout preference to an export layout: null or unknown becomes "gauge",
                // which becomes "gauges" for smart-filter-clause gauges and "smart-gauges"
                // otherwise. "numeric" maps to "value-and-percent", "percentage" to
                // "percent-and-ratio" and "percentage-only" to "percentage".
                switch (Utils.defaultIfNull(ctx.request.layout, "gauge")) {
                    case "gauge":
                    default:
                        if (gaugeAxis.gaugeTypeKey == GaugeTypeKey.SMART_FILTER_CLAUSES) {
                            layout = "gauges";
                        } else {
                            layout = "smart-gauges";
                        }
                        break;
                    case "numeric":
                        layout = "value-and-percent";
                        break;
                    case "percentage":
                        layout = "percent-and-ratio";
                        break;
                    case "percentage-only":
                        layout = "percentage";
                        break;
                }

                // One colour per axis item. Clause gauges use each item's CSS colour (falling back
                // to "#0052CC") only when the axis reports colours; other gauge types use the
                // gauge's colour for every item.
                final String[] valueColors = new String[smartAxis.items.length];
                if (gaugeAxis.gaugeTypeKey == GaugeTypeKey.SMART_FILTER_CLAUSES) {
                    if (smartAxis.hasColors == Boolean.TRUE) {
                        for (int i = 0; i < valueColors.length; i++) {
                            valueColors[i] = Utils.defaultIfNull(smartAxis.items[i].cssColor, "#0052CC");
                        }
                    } else {
                        Arrays.fill(valueColors, "#0052CC");
                    }
                } else {
                    Arrays.fill(valueColors, gaugeAxis.gaugeCssColor);
                }
                final GaugesData gauges = new GaugesData(layout, Collections.singletonList(smartAxis),
                        Collections.singletonList(gaugeAxis), values, valueColors, true);

                // Arrays.fill puts the same format array in every row, so changing one row's
                // formats changes all of them. The columns are the stat value's PDF format twice
                // (value and total) and then the percent format.
                final ValueFormatBean[][] tableFormats = new ValueFormatBean[smartAxis.items.length][];
                Arrays.fill(tableFormats,
                        new ValueFormatBean[] { statVal.pdfFormat, statVal.pdfFormat, percentFormat.toJson(ctx) });
                final StatsTableData table = new StatsTableData(GAUGES_DATA_CAPTION.get(ctx), smartAxis, gaugeAxis,
                        values, tableFormats);

                builder.withGauges(gauges)
                        .withStatVal(statVal)
                        .withStatTable(table);
                // Reads negativeItems through self, the bean being built, and adds it as an export
                // warning only when it is non-null.
                Optional.ofNullable(((ResultBean) self).negativeItems)
                        .ifPresent(builder::addWarning);
            });

            this.smartAxis = smartAxis;
            this.gaugeAxis = gaugeAxis;
            this.values = values;
            this.statVal = statVal;
            this.negativeItems = negativeItems;
        }

        /**
         * Adds the gauge count and the number of non-null cells. For example, 3 gauges with 3
         * cells each, 2 of them null, gives "3 gauges, 7 values, " before the base class's info.
         */
        @Override
        public StringBuilder appendLogInfo(final StringBuilder sb) {
            sb.append(smartAxis.items.length).append(" gauges, ")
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
