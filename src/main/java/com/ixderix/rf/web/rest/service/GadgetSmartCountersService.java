/*
 * Serves a dashboard gadget that shows one counter per smart filter clause for a single statistic
 * value. computeSmartCounters checks the requested statistic value and smart filter axis, failing
 * with a bad request after each check. It then builds the gadget query, collects any index warning
 * and fetches one-dimensional results from Stats1dResultsService. buildResponse lines the result
 * rows up with the ordered clauses, plus an optional trailing "none" item, and wraps them in a
 * ResultBean. ResultBean also builds export data: coloured, formatted counters and a stats table
 * with one single-cell row per counter.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.SmartFilterStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.TotalItem;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean;
import com.ixderix.rf.web.rest.beans.gadget.ExportableGadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class GadgetSmartCountersService extends AbstractGadgetService
{
    private static final Logger log = Utils.getLogger(GadgetSmartCountersService.class);

    /**
     * Passed to the ExportableGadgetResultBean constructor as the gadget type of every response
     * built here.
     */
    @SuppressWarnings("null")
    private static final String GADGET_TYPE = "smart-counters";

    /**
     * Handed to makeGadgetTitle when the response title is built.
     */
    protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.smart-counters.gadget.title");

    /**
     * Computes the per-axis-item statistic rows that buildResponse turns into counters.
     */
    private final Stats1dResultsService resultsService;

    @Autowired
    public GadgetSmartCountersService(final RequestContextHelper requestHelper, final JqlHelper jql,
            final Stats1dResultsService resultsService)
    {
        // The requestHelper and jql fields used below are inherited, so this call must supply
        // them.
        super(requestHelper, jql);
        this.resultsService = resultsService;
    }

    /**
     * Computes one counter per smart filter clause (plus an optional "none" counter) for the requested statistic value.
     */
    public ResultBean computeSmartCounters(final GadgetRequestCtx<RequestBean> ctx) throws SearchException, BadRequestException
    {
        final PreferencesValidator validator = ctx.validator;
        final RequestBean request = ctx.request;

        // The name "statValues" matches the JSON property, so validation errors point at that
        // field; errors are only collected here and thrown on the next line.
        final StatisticValue statVal = validator.validateStatVal("statValues", request.statVal, ctx.richFilter);
        // Throwing here stops before axis validation, so the assert below holds for any request
        // that passes.
        validator.throwBadRequestOnErrors();
        assert null != statVal : request;

        // loadNone is passed so the axis validation also knows whether the "none" bucket was asked
        // for.
        final SmartFilterStatAxis statAxis = validator.validateSmartFilterAxis("smartFilter", request.smartFilterId, request.loadNone, ctx.getRichFilter());
        validator.throwBadRequestOnErrors();
        assert null != statAxis : request;

        final GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx);
        requestHelper.setVelocityRequestContextBaseUrl(ctx);
        // Both the axis and the statistic value are added, so a warning covers the fields either
        // one depends on; the Optional is empty when there is nothing to warn about.
        final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery).add(statAxis).add(statVal)
                .getWarning();

        // Only one statistic value is requested, which buildResponse relies on when it extracts
        // the single column.
        final Stats1dResultsService.Stats1dResults<?> results = resultsService.getStats1dResults(gadgetQuery, statAxis, Collections.singletonList(statVal), false, ctx.user);
        // loadNone is passed again because buildResponse appends the "none" axis item itself.
        return buildResponse(ctx, indexWarning, results, request.loadNone);
    }

    private ResultBean buildResponse(final GadgetRequestCtx<RequestBean> ctx, final Optional<IndexWarningBean> indexWarning, final Stats1dResultsService.Stats1dResults<?> results,
            boolean showNone)
    {
        // The cast holds because computeSmartCounters always passes a SmartFilterStatAxis to the
        // results service.
        final SmartFilterStatAxis statAxis = (SmartFilterStatAxis) results.getStatAxis();
        @SuppressWarnings("null")
        final List<SmartFilterClause> smartClauses = statAxis.getOrderedLabeledClauses(); // may be more than the number in the arrays, if there are clauses not
                                                                                          // matching any issues
        final List<AxisItem<SmartFilterClause>> axisItems = smartClauses.stream() //
                .map(AxisItem::smartClause) //
                .collect(Utils.toArrayList());

        // Appended after all clauses, so the "none" counter is always the last cell in values.
        if (showNone)
            axisItems.add(AxisItem.noSmartClause());

        // Since exactly one statistic value was requested, all columns should share it; if the
        // collector does not yield one value, an AssertionError carrying the results is thrown.
        final StatisticValue statVal = results.getColumns().stream().map(Stats1dResultsService.Stats1dResults.Column::getStatVal).collect(Utils.unique()).orElseThrow(() -> new AssertionError(results));

        // Clauses that matched no issues have no row, so lookups for them at the values step
        // return null.
        final Map<AxisItem<?>, @Nullable Number> vals = new HashMap<>();
        // Each row is keyed by its axis item; total rows are stored too but are never read,
        // because only axisItems are looked up later.
        results.getRows().stream().forEach(r -> {
            vals.put(r.getAxisItem(), r.getStatValue(statVal));
        });
        // Every row item must be either a total or one of the ordered clauses or the none item;
        // otherwise the message lists the stray items with the clause list.
        assert vals.keySet().stream().allMatch(item -> item instanceof TotalItem || axisItems.contains(item)) : //
                vals.keySet().stream().filter(item -> !(item instanceof TotalItem) && !axisItems.contains(item)).collect(Collectors.toList()) + " @ " + smartClauses;

        @SuppressWarnings("null") final AxisBean.@NonNull StatTypeAxisBean<?> statAxisBean = Utils.nn(
                AxisBean.simpleStatAxis(statAxis, axisItems.stream(), false, jql, ctx));
        final StatValBean statValBean = StatValBean.of(statVal, null, jql, ctx);
        // Cells follow axisItems order, not row order. Example: clauses A, B, C with loadNone,
        // rows A=5 and none=2, gives cells for 5, null, null, 2.
        final StatResultCell[] values = axisItems.stream().map(item -> StatResultCell.of(vals.get(item), statVal, ctx)).toArray(StatResultCell[]::new);
        return new ResultBean(
                /* */ctx, indexWarning, results, statAxisBean, statValBean, values,
                makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE),
                /* */this.jql);
    }

    // ---------------------------------------------------------------------------------------------------------------
    @SuppressWarnings("null")
    public static final class RequestBean extends GadgetRequestBean
    {
        /** <code>smartFilterId</code> */
        public final @Nullable String smartFilterId;

        /**
         * True only when the JSON value is exactly the string "true"; null, "TRUE" or any other
         * text give false.
         */
        public final boolean loadNone;

        /** <code>statValues</code> */
        public final @Nullable String statVal;

        /**
         * Carries both the Jackson 1 and Jackson 2 annotations so either mapper can build the bean
         * through this private constructor.
         */
        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean(//
                final @JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") @Nullable String gadgetTitle, //
                final @JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") @Nullable String dashboardId,
                final @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable String richFilterId,
                final @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable String workingQuery,
                final @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable ActiveFiltersBean activeFilters,
                final @JsonProperty("smartFilterId") @com.fasterxml.jackson.annotation.JsonProperty("smartFilterId") @Nullable String smartFilterId,
                final @JsonProperty("loadNone") @com.fasterxml.jackson.annotation.JsonProperty("loadNone") @Nullable String loadNone,
                final @JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") @Nullable String statisticValues)
        {
            super(gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters);
            this.smartFilterId = smartFilterId;
            this.loadNone = null != loadNone && "true".equals(loadNone);
            this.statVal = statisticValues;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    @SuppressWarnings("null")
    public static final class ResultBean extends ExportableGadgetResultBean
    {
        /** <code>statAxis</code> */
        @JsonProperty("statAxis")
        @com.fasterxml.jackson.annotation.JsonProperty("statAxis")
        public final AxisBean.StatTypeAxisBean<?> smartAxis;

        /** <code>statVals</code> */
        @JsonProperty("statVals")
        @com.fasterxml.jackson.annotation.JsonProperty("statVals")
        public final StatValBean statVals;

        /** <code>values</code> */
        @JsonProperty("values")
        @com.fasterxml.jackson.annotation.JsonProperty("values")
        public final StatResultCell[] values;

        protected ResultBean(
                /* */final GadgetRequestCtx<?> ctx,
                /* */final Optional<IndexWarningBean> indexWarning,
                /* */final IssuesGadgetResults results,
                /* */final AxisBean.StatTypeAxisBean<?> statAxis,
                /* */final StatValBean statVal,
                /* */final StatResultCell[] values,
                /* */final Msg title,
                /* */final JqlHelper jql)
        {
            // The lambda fills the export builder b with counters, the statistic value and a table
            // built from the same cells as the JSON response.
            super(ctx, indexWarning, results, jql, GADGET_TYPE, title, b -> {
                // ----------------------------------------------------------------
                final String[] valueColors;
                // Per-item colours are used only when hasColors is Boolean.TRUE; an item without
                // cssColor falls back to "#0052CC".
                if (Boolean.TRUE == statAxis.hasColors)
                    valueColors = Arrays.stream(statAxis.items).map(i -> Utils.defaultIfNull(i.cssColor, "#0052CC")).toArray(String[]::new);
                else
                {
                    // Without axis colours, every counter gets the statistic value's colour, or
                    // "#0052CC" when it has none.
                    final String valueColor = statVal.statVal.optCssColor().orElse("#0052CC");
                    valueColors = new String[statAxis.items.length];
                    Arrays.fill(valueColors, valueColor);
                }
                // ----------------------------------------------------------------
                final ValueFormatBean[] formats = new ValueFormatBean[values.length];
                // Every counter shares the statistic value's PDF format.
                Arrays.fill(formats, statVal.pdfFormat);
                final GadgetExportData.CountersData counters = new GadgetExportData.CountersData(statAxis, values, valueColors, formats);
                // The column axis holds just the one statistic value, matching the single cell in
                // each table row.
                final AxisBean.StatValsAxisBean valsAxis = AxisBean.statVals(Stream.of(statVal), ctx);
                // one single-cell row per counter
                final StatResultCell[][] wrapped = Arrays.stream(values).map(v -> new StatResultCell[] { v }).toArray(StatResultCell[][]::new);
                final ValueFormatBean[][] tableFormats = new ValueFormatBean[values.length][];
                // Every row receives the same one-element format array instance, so changing one
                // row's formats changes all rows.
                Arrays.fill(tableFormats, new ValueFormatBean[] { statVal.pdfFormat });
                // The caption is resolved for the request context, so it follows the caller's
                // locale handling.
                final GadgetExportData.StatsTableData table = new GadgetExportData.StatsTableData(COUNTERS_DATA_CAPTION.get(ctx), statAxis, valsAxis, wrapped, tableFormats);
                b.withCounters(counters).withStatVal(statVal).withStatTable(table);
            });
            // Serialised as statAxis, statVals and values, the names the gadget client reads.
            this.smartAxis = statAxis;
            this.statVals = statVal;
            this.values = values;
        }

        // ---------------------------------------------------------------------------------------------------------------
        @Override
        public StringBuilder appendLogInfo(final StringBuilder sb)
        {
            // Logs the axis item count and the number of non-null cells; for example 4 items with
            // 3 non-null cells gives "4 counters, 3 values, ".
            sb.append(smartAxis.items.length).append(" counters, ").//
                    append(Arrays.stream(values).filter(Objects::nonNull).count()).append(" values, ");
            // The base class appends its own details after the counter summary.
            return super.appendLogInfo(sb);
        }
    }
}
