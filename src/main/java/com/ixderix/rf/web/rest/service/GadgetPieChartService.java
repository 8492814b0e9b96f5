/*
 * Builds the JSON result for a Jira pie-chart gadget. It validates the requested statistic value
 * and type, runs a one-dimensional statistics query over a single axis, and turns the rows into
 * slices with percentages and an optional Other bucket. computeStatistics does the validation and
 * the query, then passes the rows to buildResponse. buildResponse gathers nonzero row values into
 * a map that the capping, sorting and cell-building steps all read by axis item. ResultBean
 * carries the axis, per-slice cells and totals to the client. Through the callback it gives its
 * superclass, it also builds chart and table export data whose size depends on the chosen layout.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.Iterators;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults.Column;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults.Row;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.SimpleStatAxis;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.OtherItem;
import com.ixderix.rf.stats.axis.item.SingletonItem;
import com.ixderix.rf.stats.axis.item.TotalItem;
import com.ixderix.rf.stats.base.StatAxisSortBy;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.stats.type.StatType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.ColorConstants;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.Percentage;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.base.GadgetExportData.ChartData;
import com.ixderix.rf.web.rest.base.GadgetExportData.ChartUnitsBean;
import com.ixderix.rf.web.rest.base.GadgetExportData.StatsTableData;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.StatTypeAxisBean;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import static com.ixderix.rf.util.Utils.defaultIfNull;
import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.Utils.tryParseInt;
import static com.ixderix.rf.web.rest.base.GadgetExportData.ChartLegendType.SQUARE;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

@JiraComponent
@Profile("jira")
public final class GadgetPieChartService extends AbstractGadgetService {

    private static final Logger log = Utils.getLogger( GadgetPieChartService.class );

    private static final String GADGET_TYPE = "pie-chart";

    protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.stats.pie-chart.gadget.title");

    /**
     * Upper bound for the slice preference. The clamp in buildResponse allows MAX_SLICES + 1, so
     * at most the 100 largest items plus an Other slice are drawn.
     */
    public static final int MAX_SLICES = 100;
    /**
     * Used when tryParseInt gives null for the slices preference, meaning it is missing or not an
     * integer.
     */
    public static final int DEFAULT_SLICES = 10;

    /**
     * Runs the statistics query; only computeStatistics calls it.
     */
    private final Stats1dResultsService statsResultsService;


    @Autowired
    public GadgetPieChartService( final RequestContextHelper requestHelper, final JqlHelper jql,
                                  final Stats1dResultsService statsResultsService ) {
        super( requestHelper, jql );
        this.statsResultsService = statsResultsService;
    }


    /**
     * Each validation is followed by throwBadRequestOnErrors, so a bad statValues or statType ends
     * the request before the validated value is used. Only SimpleStatType is handled; any other
     * type reaches the AssertionError branch. Results are asked for exactly one statistic value,
     * which is what lets buildResponse expect a single column.
     */
    public ResultBean computeStatistics( final GadgetRequestCtx<RequestBean> ctx )
            throws SearchException, BadRequestException {
        final PreferencesValidator validator = ctx.validator;
        final RequestBean request = ctx.request;
        assert !"time-series".equals( request.statType ): request;

        final RichFilterDef richFilter = ctx.richFilter;
        final StatisticValue statVal = validator.validatePieChartStatVal( "statValues", request.statVals, richFilter);
        validator.throwBadRequestOnErrors();

        final StatType statType = validator.validateStatType( "statType", request.statType, richFilter);
        validator.throwBadRequestOnErrors();
        assert null != statType;

        if ( statType instanceof SimpleStatType ) {
            final StatAxis<?> statAxis = ((SimpleStatType)statType).getSimpleStatAxis();
            validator.throwBadRequestOnErrors();
            assert null != statAxis: request;
            assert null != statVal: request;

            final GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx, statAxis);
            requestHelper.setVelocityRequestContextBaseUrl(ctx);

            // Builds an optional index warning from both the axis and the statistic value. It
            // travels unchanged into the result bean.
            final Optional<IndexWarningBean> indexWarning = validator.indexValidator( gadgetQuery )
                    .add(statAxis)
                    .add(statVal)
                    .getWarning();

            final Stats1dResults<?> results = statsResultsService.getStats1dResults( gadgetQuery, statAxis,
                                                                                     singletonList( statVal ), false,
                                                                                     ctx.user );
            return buildResponse( ctx, indexWarning, results );
        } else {
            throw new AssertionError( statType );
        }

    }

    @SuppressWarnings({"deprecation", "squid:S3776", "squid:MethodCyclomaticComplexity"})
    private <T> ResultBean buildResponse( final GadgetRequestCtx<RequestBean> ctx,
                                          final Optional<IndexWarningBean> indexWarning,
                                          final Stats1dResults<T> results ) {
        // Takes the one column of the results, because only one statistic value was requested. If
        // Utils.unique() yields nothing, this fails with an AssertionError that names the results
        // and context.
        final Column column = results.getColumns().stream().collect( Utils.unique() )
                .orElseThrow( () -> new AssertionError( results + " @ " + ctx) );
        final StatisticValue statVal = column.getStatVal();
        final StatValBean statValBean = StatValBean.of( statVal, null, jql, ctx );

        // Set when any non-total row is negative. It blanks every percentage and drives the
        // negative-items warning.
        boolean hasNegatives = false;
        final StatValFormat percentFormat = StatValFormat.forPieChartPercentage();

        // Holds every non-null row value by axis item, including zeros, the total row and later
        // the synthetic Other item. Sorting, percentages and cells all look values up here.
        final Map<AxisItem<T>, Number> rowValues = new HashMap<>();
        final List<AxisItem<T>> axisItems = new ArrayList<>();
        // numericSum adds the non-total rows and is the base for chart percentages. totalRowValue
        // is the total row's own value and is the base for table percentages. Example: rows 30 and
        // 10 with a total row of 50 give chart shares of 30/40 and 10/40, but table shares of
        // 30/50 and 10/50.
        double numericSum = 0,
               totalRowValue = 0;
        //noinspection ConstantConditions
        for ( Row<T> row: results.getRows() ) {
            final AxisItem<T> item = row.getAxisItem();
            final Number rowValue = row.getStatValue( statVal );
            // A row with no value is dropped completely, so it gets no slice and no entry in
            // rowValues.
            if ( null != rowValue ) {
                final double numericVal = rowValue.doubleValue();
                rowValues.put( item, rowValue );
                // Identity check against the total singleton. The total row never becomes a slice
                // and never adds to numericSum.
                if ( TotalItem.SINGLETON == item ) {
                    totalRowValue = numericVal;
                } else {
                    // A zero row gets no slice and does not count toward the slice cap, but its
                    // value stays in rowValues.
                    if ( 0 != numericVal ) {
                        numericSum += numericVal;
                        axisItems.add( item );
                    }
                    if ( numericVal < 0 ) {
                        hasNegatives = true;
                    }
                }
            }

        }
        final Integer requestedSlices = defaultIfNull(tryParseInt(ctx.request.sliceCount), DEFAULT_SLICES);
        // Clamps the count to the range 2 to 101. For example, "0" gives 2, "7" gives 7 and "500"
        // gives 101. The floor of 2 keeps at least one real slice next to Other.
        final int maxSlices = Math.max(2, Math.min(MAX_SLICES + 1, requestedSlices));

        final List<AxisItem<T>> sliceItems;
        final List<AxisItem<T>> otherItems;
        // When there are no more nonzero items than maxSlices, every item gets its own slice and
        // no Other bucket is made.
        if (axisItems.size() <= maxSlices) {
            sliceItems = axisItems;
            otherItems = null;
        } else {
            // Otherwise the maxSlices - 1 largest items by value keep their slices and the rest
            // merge into Other, so the slice count is exactly maxSlices. Example: 12 items with
            // maxSlices 10 keep the 9 largest and fold 3 into Other.
            final Comparator<AxisItem<T>> totalOrder = Comparator
                    .comparingDouble(axisItem -> nn(rowValues.get(axisItem)).doubleValue());
            final Set<AxisItem<T>> largestItems = axisItems
                    .stream().sorted(totalOrder.reversed())
                    .limit(maxSlices - 1) // leave room for `Other`
                    .collect(toSet());

            // Kept items stay in their original row order, not in size order. Any singleton items
            // among them are moved after Other.
            final List<AxisItem<T>> largeItems = new ArrayList<>(maxSlices);
            final List<AxisItem<T>> largeTailItems = new ArrayList<>(); // singleton items go after `Other`
            otherItems = new ArrayList<>(axisItems.size() - maxSlices + 1);
            double otherSum = 0;

            for (final AxisItem<T> item : axisItems) {
                if (largestItems.contains(item)) {
                    if (item instanceof SingletonItem) {
                        largeTailItems.add(item);
                    } else {
                        largeItems.add(item);
                    }
                } else {
                    otherItems.add(item);
                    // nn cannot fail here, because axisItems only holds items whose values were
                    // put into rowValues.
                    otherSum += nn(rowValues.get(item)).doubleValue();
                }
            }

            // Other gets the summed value in rowValues, so later sorting and cell building treat
            // it like any other slice.
            final OtherItem<T> otherItem = AxisItem.other();
            largeItems.add(otherItem);
            rowValues.put(otherItem, otherSum);
            largeItems.addAll(largeTailItems);
            sliceItems = largeItems;
        }


        // Unchecked cast; computeStatistics only ever queries with a SimpleStatType's axis.
        final SimpleStatAxis<T> axis = (SimpleStatAxis<T>) results.getStatAxis();
        final StatTypeAxisBean<T> statAxis = AxisBean.pieChartAxis( axis, sliceItems.stream(), jql, ctx );

        // A missing or unknown sortBy falls back to TOTAL, and the direction is always the default
        // for that sort.
        final StatAxisSortBy sortBy = defaultIfNull(StatAxisSortBy.tryParse(ctx.request.sortBy),
                                                    StatAxisSortBy.TOTAL);
        // Reads values by the bean's axis item. Other resolves to its summed value through the
        // entry added above.
        final Function<AxisItemBean<T>,@Nullable Number> rowValueFunc = itemBean -> rowValues.get(itemBean.axisItem);

        applySortOrder(statAxis, sortBy, sortBy.defaultSortDirection, rowValueFunc);

        // Colors are assigned after sorting, so the palette follows the displayed order. Items
        // that already have a color keep it, and only uncolored items move the cycling palette
        // forward, which repeats once it runs out of colors.
        generateColors( statAxis.items, ColorConstants.PIE_CHART_COLORS );

        // Effectively-final copies so the lambda below can capture these values.
        final double totalForChart = numericSum;
        final double totalForTable = totalRowValue;
        final boolean finalHasNegatives = hasNegatives;
        // The stream below fills this array in place. Its generator ignores the requested size and
        // returns values, whose length equals the item count, and the return value of toArray is
        // not used.
        final StatResultCell[][] values = new StatResultCell[statAxis.items.length][];
        // Cell order per row is value, table percent, chart percent. ResultBean reads index 0 for
        // chart values, index 1 for the table and index 2 for labels, so that order must not change.
        Arrays.stream( statAxis.items )
                .map( AxisItemBean::getAxisItem )
                .map( (AxisItem<T> axisItem) -> {
                    Number rowValue = rowValues.get( axisItem );
                    // Whenever any negative row exists, both percentages are left null.
                    final @Nullable Percentage chartPercent =
                            finalHasNegatives ? null : Percentage.of( rowValue, totalForChart );
                    final @Nullable Percentage tablePercent =
                            finalHasNegatives ? null : Percentage.of( rowValue, totalForTable );
                    return new StatResultCell[] {
                            StatResultCell.of( rowValue, statVal, ctx ),
                            StatResultCell.of( tablePercent, percentFormat, ctx ),
                            StatResultCell.of( chartPercent, percentFormat, ctx )
                    };
                } )
                .toArray( i -> values );

        // The total row's raw value. No entry exists when the results had no total row with a
        // value.
        final StatResultCell totalValue = StatResultCell.of( rowValues.get(AxisItem.total()), statVal, ctx );

        final @Nullable StatTypeAxisBean<T> otherAxis;
        final StatResultCell @Nullable [] otherValues;
        // When an Other bucket exists, its members are listed on their own axis and sorted the
        // same way as the slices. They carry raw values only, with no percentages.
        if (null != otherItems) {
            otherAxis = AxisBean.simpleStatAxis(axis, otherItems.stream(), false, jql, ctx);
            applySortOrder(otherAxis, sortBy, sortBy.defaultSortDirection, rowValueFunc);
            otherValues = Arrays.stream(otherAxis.items)
                    .map(AxisItemBean::getAxisItem)
                    .map(axisItem -> StatResultCell.of(rowValues.get(axisItem), statVal, ctx))
                    .toArray(StatResultCell[]::new);
        } else {
            otherAxis = null;
            otherValues = null;
        }

        final StatValsAxisBean valsAxis = AxisBean.pieChartStatVals( statVal, statValBean, ctx );

        // ResultBean treats a non-null bean here as meaning negatives were found, so it uses this
        // both for the warning and to drop slice labels.
        final NegativeItemsErrorBean negativeItems =
                NegativeItemsErrorBean.forPieChart( hasNegatives, statVal, jql, statValBean, ctx );

        return new ResultBean( ctx, indexWarning, results, statAxis, valsAxis, values, totalValue,
                               statValBean, percentFormat, otherAxis, otherValues,
                               makeGadgetTitle( ctx, DEFAULT_GADGET_TITLE ), jql, negativeItems );
    }


    /**
     * Gives each uncolored item the next color from an endless cycle over cssColors. Colored items
     * do not use up a color.
     */
    private static void generateColors( final @NonNull AxisItemBean<?>[] items, final List<String> cssColors ) {
        final Iterator<String> cssIterator = Iterators.cycle( cssColors );
        for ( AxisItemBean<?> item: items ) {
            if ( null == item.cssColor ) {
                item.cssColor = cssIterator.next();
            }
        }
    }




    /**
     * Gadget request body. Every field is a raw string that is parsed or validated later, and the
     * JSON property "slices" fills sliceCount.
     */
    public static final class RequestBean extends GadgetRequestBean {
        public final @Nullable String statType;
        public final @Nullable String sliceCount;
        public final @Nullable String sortBy;
        public final @Nullable String statVals;
        public final @Nullable String layout;

        /**
         * Carries both codehaus and fasterxml Jackson annotations, so either mapper can build this
         * bean through the private constructor.
         */
        @JsonCreator @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean( @JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") final @Nullable String gadgetTitle,
                             @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") final @Nullable String richFilterId,
                             @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") final @Nullable String workingQuery,
                             @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") final @Nullable ActiveFiltersBean activeFilters,
                             @JsonProperty("statType") @com.fasterxml.jackson.annotation.JsonProperty("statType") final @Nullable String statType,
                             @JsonProperty("slices") @com.fasterxml.jackson.annotation.JsonProperty("slices") final @Nullable String sliceCount,
                             @JsonProperty("sortBy") @com.fasterxml.jackson.annotation.JsonProperty("sortBy") final @Nullable String sortBy,
                             @JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") final @Nullable String statVals,
                             @JsonProperty("layout") @com.fasterxml.jackson.annotation.JsonProperty("layout") final @Nullable String layout ) {
            super( gadgetTitle, null, richFilterId, workingQuery, activeFilters );
            this.statType = statType;
            this.sliceCount = sliceCount;
            this.sortBy = sortBy;
            this.statVals = statVals;
            this.layout = layout;
        }
    }

    /**
     * Pie-chart response. The public fields are what the client gets, and the constructor's
     * callback adds chart and table export data.
     */
    public static final class ResultBean extends ExportableGadgetResultBean {

        @JsonProperty("statAxis")   public final StatTypeAxisBean<?> statAxis;
        @JsonProperty("valsAxis")   public final StatValsAxisBean valsAxis;
        @JsonProperty("values")     public final StatResultCell[][] values;
        @JsonProperty("total")      public final StatResultCell totalValue;
        @JsonProperty("otherAxis")  public final @Nullable StatTypeAxisBean<?> otherAxis;
        @JsonProperty("otherValues")public final StatResultCell @Nullable [] otherValues;
        @JsonProperty("statVals")   public final StatValBean statVals;
        @JsonProperty("percentFormat") public final ValueFormatBean percentFormat;
        /**
         * Left out of the JSON when no negative-items error is present.
         */
        @JsonProperty("negativeItemsError") @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        public final @Nullable NegativeItemsErrorBean negativeItems;


        @SuppressWarnings({"squid:ClassCyclomaticComplexity", "squid:S3776", "squid:MethodCyclomaticComplexity",
                           "squid:NPathComplexity"})
        protected <T> ResultBean( final GadgetRequestCtx<RequestBean> ctx,
                                  final Optional<IndexWarningBean> indexWarning,
                                  final Stats1dResults<T> results,
                                  final StatTypeAxisBean<T> statAxis,
                                  final StatValsAxisBean valsAxis,
                                  final StatResultCell[][] values,
                                  final StatResultCell totalValue,
                                  final StatValBean statVal,
                                  final StatValFormat percentFormat,
                                  final @Nullable StatTypeAxisBean<?> otherAxis,
                                  final StatResultCell @Nullable [] otherValues,
                                  final Msg title,
                                  final JqlHelper jql,
                                  final @Nullable NegativeItemsErrorBean negativeItems ) {
            super( ctx, indexWarning, results, jql, GADGET_TYPE, title, (builder, self) -> {

                Optional.ofNullable( ((ResultBean)self).negativeItems ).ifPresent( builder::addWarning );

                // With no slices at all, for instance when every row was null or zero, only a
                // message is produced, with no chart and no table.
                if ( 0 == statAxis.items.length ) {
                    builder.withMessage( Msg.text( "com.ixderix.qrf.stats.no-positive-values.text", statVal.name )
                            .get( ctx ) );

                } else {

                    final float width;
                    final float height;
                    final String preset;
                    // A missing layout means "legacy". "donut" and any unknown value share the
                    // default branch, which is 800 by 360.
                    final String layout = defaultIfNull( ctx.request.layout, "legacy" );
                    switch ( layout ) {
                        case "stack":
                            width = 800;
                            height = 100;
                            preset = "sliced";
                            break;
                        case "legacy":
                            width = 800;
                            height = 600;
                            preset = "pie";
                            break;
                        case "donut":
                        default:
                            width = 800;
                            height = 360;
                            preset = "donut";
                            break;
                    }


                    final AxisType axisType = AxisType.forValueType( statVal.type, statVal.source, statVal );
                    final ChartUnitsBean units = ChartUnitsBean.forAxisType( axisType, ctx );


                    final ChartData chart;

                    final int itemCount = statAxis.items.length;
                    // One series row that holds each slice's raw value, taken from cell 0.
                    final StatResultCell[][] chartValues = new StatResultCell[ 1 ][ itemCount ];
                    final String[] statAxisChartLabels = new String[ itemCount ];
                    final boolean hasNegatives = negativeItems != null;
                    for ( int x = 0; x < itemCount; x++ ) {
                        chartValues[ 0 ][ x ] = values[ x ][ 0 ];
                        // Slice labels use the chart percentage (cell 2), not the table
                        // percentage. They are null when negatives exist.
                        statAxisChartLabels[ x ] = !hasNegatives ? percentFormat.formatValue(
                                values[ x ][ 2 ].value, ctx ) : null;
                    }

                    // The chart keeps only the first value-axis item, because its single series
                    // holds raw values.
                    final StatValsAxisBean valueOnlyAxis = AxisBean.statVals( singletonList(
                            (StatValAxisItemBean)valsAxis.items[0] ), false, ctx );
                    chart = new ChartData( width, height, preset, self.locale.languageTag, valueOnlyAxis,
                                           statAxis, chartValues, statAxisChartLabels, units, SQUARE, null );


                    final ValueFormatBean[][] tableFormats = new ValueFormatBean[ values.length ][];
                    // Every row gets the same two formats: raw value, then percentage. Arrays.fill
                    // puts one shared array instance in every row, so changing it for one row
                    // would change all of them.
                    Arrays.fill( tableFormats, new ValueFormatBean[] { statVal.pdfFormat, percentFormat.toJson( ctx ) } );

                    // The first two value-axis items become the table's columns, paired with the
                    // two formats above.
                    final List<StatValAxisItemBean> tableValItems = Arrays.stream( valsAxis.items )
                            .limit( 2 ).map( StatValAxisItemBean.class::cast ).collect( toList() );
                    final StatValsAxisBean tableValsAxis = AxisBean.statVals( tableValItems, false, ctx );

                    final StatsTableData table = new StatsTableData( CHART_DATA_CAPTION.get( ctx ), statAxis,
                                                                     tableValsAxis, values, tableFormats );

                    builder.withChart( chart )
                           .withStatVal( statVal )
                           .withStatTable( table );
                }
            } );

            // These fields are assigned only after the superclass constructor, which received the
            // callback above, has returned.
            this.statAxis = statAxis;
            this.valsAxis = valsAxis;
            this.values = values;
            this.totalValue = totalValue;
            this.otherAxis = otherAxis;
            this.otherValues = otherValues;
            this.statVals = statVal;
            this.negativeItems = negativeItems;
            // Stored in its JSON form rather than as the StatValFormat itself.
            this.percentFormat = percentFormat.toJson(ctx);
        }

        @Override
        public StringBuilder appendLogInfo( final StringBuilder sb ) {
            // Logs the number of axis items and the number of non-null value rows, then adds the
            // superclass's details.
            sb.append( statAxis.items.length ).append( " rows, " );
            sb.append( Arrays.stream( values )
                                   .filter( Objects::nonNull )
                                   .count() ).append( " values, " );
            return super.appendLogInfo( sb );
        }
    }
}
