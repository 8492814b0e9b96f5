/*
 * Builds the result of a "simple-counter" dashboard gadget from a JSON request carrying filter
 * data and a string of statistic values. computeCounter validates that string, fails with a bad
 * request before any query work, then derives the gadget query, sets the velocity base URL,
 * collects any index warning and fetches counter results. buildResponse turns the counters into
 * two parallel arrays of statistic definitions and values. ResultBean serializes those arrays and,
 * through a callback given to its parent, reshapes them into counter export data and a one-column
 * statistics table.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.counter.CounterResultsService;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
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
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class GadgetSimpleCounterService extends AbstractGadgetService {

    private static final Logger log = Utils.getLogger(GadgetSimpleCounterService.class);

    /**
     * Gadget type key passed to the parent result bean for every response built here.
     */
    private static final String GADGET_TYPE = "simple-counter";

    /**
     * Passed to makeGadgetTitle as the default title message for each response.
     */
    protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.counter.gadget.title");

    /**
     * Injected service that produces the counters; this class only validates input and shapes
     * output around it.
     */
    private final CounterResultsService resultsService;

    @Autowired
    public GadgetSimpleCounterService(RequestContextHelper requestHelper,
                                      JqlHelper jql,
                                      CounterResultsService resultsService) {
        super(requestHelper, jql);
        this.resultsService = resultsService;
    }

    // ================================ Main Entry Point =============================================

    /**
     * @param ctx request processing context
     * @return the gadget result
     * @throws SearchException if there is an issue performing the query
     */
    public ResultBean computeCounter(GadgetRequestCtx<RequestBean> ctx)
            throws SearchException, BadRequestException {
        PreferencesValidator validator = ctx.validator;
        RequestBean request = ctx.request;

        @Nullable List<StatisticValue> statVals;
        // The field name "statValues" is passed for error reporting; the result can be null when
        // parsing fails, which is why errors are checked next.
        statVals = validator.validateMultiStatVal("statValues", request.statisticValues, ctx.richFilter);
        validator.throwBadRequestOnErrors(); // throws if any validation above failed
        // Once throwBadRequestOnErrors returns, statVals is expected to be non-null; the request
        // is the assertion message if it is not.
        assert null != statVals: request;

        // --- query construction
        GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx);

        // --- sets the base URL in the velocity request context
        requestHelper.setVelocityRequestContextBaseUrl(ctx);
        // The index check covers both the query and the chosen statistics; the Optional is empty
        // when there is nothing to warn about.
        final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery).add(statVals).getWarning();

        // --- Beans construction
        CounterResultsService.CounterResults results = this.resultsService.getCounterResults(gadgetQuery, statVals, ctx.user);
        return buildResponse(ctx, indexWarning, results);
    }

    /**
     * Both arrays are streamed from the same counter list, so index i in statVals describes
     * values[i]; ResultBean relies on this pairing. For counters [A, B] the result is statVals
     * [A', B'] and values [a, b].
     */
    private ResultBean buildResponse(GadgetRequestCtx<RequestBean> ctx, Optional<IndexWarningBean> indexWarning, CounterResultsService.CounterResults results) {
        // axes
        @NonNull final StatValBean[] statVals = results.getCounters().stream()
                .map(counter -> StatValBean.of(counter.getStatVal(), null, jql, ctx))
                .toArray(StatValBean[]::new);

        // values
        final StatResultCell[] values = results.getCounters().stream()
                .map(counter -> StatResultCell.of(counter.getValue(), counter.getStatVal(), ctx))
                .toArray(StatResultCell[]::new);

        // The title is resolved from the request context, with DEFAULT_GADGET_TITLE as the
        // default.
        return new ResultBean(ctx, indexWarning, results, statVals, values, makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql);
    }

    // ============================================ Types =============================================

    /**
     * Cross Gadget API containing filter data and gadget specific search options.
     * See {@link GadgetRequestBean}.
     */
    public static final class RequestBean extends GadgetRequestBean {

        /** Gadget specific statistical values. */
        public final @Nullable String statisticValues;

        /**
         * Annotated for both the codehaus and the fasterxml Jackson libraries so either mapper can
         * build the bean; the JSON key "statValues" fills the field statisticValues.
         */
        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean(@JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") @Nullable String gadgetTitle,
                            @JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") @Nullable String dashboardId,
                            @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable String richFilterId,
                            @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable String workingQuery,
                            @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable ActiveFiltersBean activeFilters,
                            @JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") @Nullable String statisticValues) {
            super(gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters);
            this.statisticValues = statisticValues;
        }
    }

    /**
     * Response bean whose statVals and values arrays are serialized directly and also reused to
     * build export data.
     */
    public static final class ResultBean extends ExportableGadgetResultBean {

        /** Statistic values definitions.  */
        @JsonProperty("statVals") @com.fasterxml.jackson.annotation.JsonProperty("statVals")
        public final StatValBean[] statVals;

        /** Statistic counters values. */
        @JsonProperty("values") @com.fasterxml.jackson.annotation.JsonProperty("values")
        public final StatResultCell[] values;

        protected ResultBean(final GadgetRequestCtx<?> ctx, final Optional<IndexWarningBean> indexWarning, IssuesGadgetResults results,
                           @NonNull final StatValBean[] statVals, final StatResultCell[] values,
                           final Msg title, final JqlHelper jql) {
            // The callback captures the constructor arguments statVals and values, not the fields,
            // which are assigned only after super returns.
            super(ctx, indexWarning, results, jql, GADGET_TYPE, title, gadgetData -> {
                // Gadget data
                final AxisBean.StatValsAxisBean statAxis = AxisBean.statVals(Arrays.stream(statVals), ctx);
                // One color per statistic, in the same order as values; a statistic without a CSS
                // color gets the fixed default color.
                final String[] valueColors = Arrays.stream(statVals).map($ -> $.statVal.optCssColor().orElse("#0052CC")).toArray(String[]::new);
                final ValueFormatBean[] counterFormats = Arrays.stream(statVals).map($ -> $.pdfFormat).toArray(ValueFormatBean[]::new);
                final GadgetExportData.CountersData counters = new GadgetExportData.CountersData(statAxis, values, valueColors, counterFormats);

                // Stats Table
                final AxisBean.StatValsAxisBean valsAxis = Utils.nn((AxisBean.StatValsAxisBean) counters.axis);
                final AxisBean<?> counterAxis = AxisBean.simpleCounterAxis(ctx);
                // Each value becomes a one-cell row, giving one row per statistic against the
                // single counter column; values [a, b] become [[a], [b]].
                StatResultCell[][] wrapped = Arrays.stream(values).map($ -> new StatResultCell[]{$}).toArray(StatResultCell[][]::new);
                // Formats are wrapped the same way so their shape matches the wrapped cells row
                // for row.
                final ValueFormatBean[][] tableFormats = Arrays.stream(statVals).map($ -> new ValueFormatBean[]{$.pdfFormat}).toArray(ValueFormatBean[][]::new);
                final GadgetExportData.StatsTableData table = new GadgetExportData.StatsTableData(COUNTERS_DATA_CAPTION.get(ctx),
                        valsAxis, counterAxis, wrapped, tableFormats);
                gadgetData.withCounters(counters).withStatTable(table);
            });
            this.statVals = statVals;
            this.values = values;
        }

        @Override
        public StringBuilder appendLogInfo(StringBuilder ret) {
            // Null cells are left out of the value count, so three statistics with one null value
            // log "3 counters, 2 values, ".
            ret.append(statVals.length).append(" counters, ").append(Arrays.stream(values).filter(Objects::nonNull).count()).append(" values, ");
            return super.appendLogInfo(ret);
        }


    }

}
