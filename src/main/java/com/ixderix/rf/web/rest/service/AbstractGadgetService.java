/*
 * Builds the per-interval result cells for date charts and prepares gadget axes for display. For
 * date charts, each statistic value is folded across the time intervals with a combine function
 * picked from its total type. When assertions are enabled, the final folded value is checked
 * against a separately collected total. The class also derives gadget titles and sorts axis items
 * while special trailing items stay in place, reversing the order on request. It also picks which
 * item indexes to keep when an axis has too many items; sorting and this cut both rely on normal
 * items preceding special ones.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.util.lang.Pair;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.stats.axis.CoarseAxisItem;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.base.StatAxisSortBy;
import com.ixderix.rf.stats.base.StatAxisSortDirection;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.type.OptionsStatType;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;
import com.ixderix.rf.util.data.Ratio;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisItemBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public abstract class AbstractGadgetService extends ReflectionToString {
    
    public static final Msg CHART_DATA_CAPTION = Msg.of( "com.ixderix.qrf.export.gadget.chart-data.caption" );
    
    public static final Msg COUNTERS_DATA_CAPTION = Msg.of( "com.ixderix.qrf.export.gadget.counters-data.caption" );
    
    public static final Msg GAUGES_DATA_CAPTION = Msg.of( "com.ixderix.qrf.export.gadget.gauges-data.caption" );
    
    protected final JqlHelper jql;
    
    protected final RequestContextHelper requestHelper;
    
    protected AbstractGadgetService( RequestContextHelper requestHelper, JqlHelper jql )
    {
        super();
        this.requestHelper = requestHelper;
        this.jql = jql;
    }
    
    /**
     * Delegates with a predicate that skips no value, so every value follows the display type's
     * accumulation rule.
     */
    @NonNullByDefault( { DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE } )
    protected static final StatResultCell [][] makeDateValues(
    		int intervalsCount,
    		int valsCount,
    		IntFunction<@NonNull StatisticValue> statValFunc,
    		IntFunction<@NonNull IntFunction<@NonNull Optional<Number>>> valueIndexValueFunc,
    		IntFunction<@NonNull Optional<Number>> valueOriginFunc,
    		IntFunction<@NonNull Optional<Number>> valueTotalFunc,
    		ChartDisplayType displayType,
    		RequestCtx ctx )
    {
    	return makeDateValues(
    			intervalsCount,
    			valsCount,
    			statValFunc,
    			i -> false,
    			valueIndexValueFunc,
    			valueOriginFunc,
    			valueTotalFunc,
    			displayType,
    			ctx );
    }
    
    /*
     * Builds result cells [cell][value] for all statistic values along the time intervals.
     * In TOTAL mode the origin and total cells follow the interval cells, otherwise only the total cell.
     */
    @NonNullByDefault( { DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE } )
    protected static final StatResultCell [][] makeDateValues(
    		int intervalsCount,
    		int valsCount,
    		IntFunction<@NonNull StatisticValue> statValFunc,
    		IntPredicate skipAccumulateOperation,
    		IntFunction<@NonNull IntFunction<@NonNull Optional<Number>>> valueIndexValueFunc,
    		IntFunction<@NonNull Optional<Number>> valueOriginFunc,
    		IntFunction<@NonNull Optional<Number>> valueTotalFunc,
    		ChartDisplayType displayType,
    		RequestCtx ctx )
    {
        // Statistic values are resolved once here; the assertion below calls statValFunc again,
        // but the cell-building loops only use this array.
        final @NonNull StatisticValue [] statVal = IntStream.range( 0, valsCount )
            .mapToObj( statValFunc )
            .toArray( StatisticValue[]::new );
        
        // One combine function per value, chosen from its total type; an unsupported total type
        // throws AssertionError here, before any interval value is read.
        final @NonNull BinaryOperator<@NonNull Number> [] accumulate = Arrays
            .stream( statVal )
            .map( AbstractGadgetService::getAccumulateFunc )
            .toArray( BinaryOperator[]::new );
        
        // Only checked with assertions enabled: outside COUNT display, no sigma value may be
        // accumulated unless the predicate skips it. The message lists each offender as
        // value@index.
        assert displayType == ChartDisplayType.COUNT || IntStream.range( 0, valsCount )
            .noneMatch( v -> statValFunc.apply( v ).isSigma() && !skipAccumulateOperation.test( v ) ) :
                IntStream.range( 0, valsCount )
                    .filter( v -> statValFunc.apply( v ).isSigma() && !skipAccumulateOperation.test( v ) )
                    .mapToObj( v -> statValFunc.apply( v ) + "@" + v )
                    .collect( Collectors.joining( ", ", displayType + " @ ", "." ) );
        
        // Call valueIndex as few times as needed, store the functions (and not get actual values as they require loops)
        final IntFunction<Optional<Number>> [] indexValFunc = IntStream.range( 0, valsCount )
            .mapToObj( valueIndexValueFunc )
            .toArray( IntFunction[]::new );
        
        // Total mode means we need origin and total values along time intervals
        final int originIndex;
        // Cell layout: with 3 intervals in TOTAL mode, cells 0 to 2 are intervals, 3 is origin and
        // 4 is total (5 cells); otherwise total sits at 3 (4 cells) and originIndex stays -1,
        // unused.
        final int totalIndex;
        final int cellsCount;
        if ( displayType == ChartDisplayType.TOTAL ) {
            originIndex = intervalsCount;
            // We'll compare calculated accum values with this total value just to make sure
            totalIndex = intervalsCount + 1;
            cellsCount = intervalsCount + 2;
        } else {
            originIndex = -1;
            totalIndex = intervalsCount;
            cellsCount = intervalsCount + 1;
        }
        
        // Running value per statistic; it stays null until an origin or the first non-null
        // interval value arrives, so empty leading intervals do not start the fold.
        final Number [] accumulator = new Number[valsCount];
        final Number [][] values = new Number[valsCount][cellsCount];
        
        for ( int v = 0; v < valsCount; ++v ) {
            // First value is origin value
            if ( displayType == ChartDisplayType.TOTAL )
                values[v][originIndex] = accumulator[v] = valueOriginFunc.apply( v ).orElse( null );
            
            for ( int i = 0; i < intervalsCount; ++i ) {
                // Get single interval value
                final Number value = indexValFunc[v].apply( i ).orElse( null );
                
                // A null interval value leaves the accumulator unchanged. Example with sum, empty
                // origin, intervals null, 2, 3: the accumulator goes null, 2, 5. The new value is
                // passed first, so min and max keep the newer value on ties.
                if ( null == accumulator[v] )
                    // Origin is/was empty so first value initializes the accumulator
                    accumulator[v] = value;
                else
                if ( null != value )
                    // Both accumulator and current value are present, we need accumulation
                    accumulator[v] = accumulate[v].apply( value, Utils.nn( accumulator[v] ) );
                
                // The accumulator is updated in every mode; only the stored cell differs. In the
                // example above, accumulating cells read null, 2, 5, while COUNT display or a
                // skipped value stores null, 2, 3.
                if ( displayType != ChartDisplayType.COUNT && !skipAccumulateOperation.test( v ) )
                    // Store accumulated value
                    values[v][i] = accumulator[v];
                else
                    // Store single-interval value
                    values[v][i] = value;
            }
            
            // Display total (is this non-null?) and compare
            Number total = values[v][totalIndex] = valueTotalFunc.apply( v ).orElse( null );
            
            // Wrapped in assert so the comparison runs only with assertions on; in TOTAL mode the
            // accumulator includes the origin, so the collected total is expected to include it
            // too.
            assert assertMatchingValues( total, accumulator[v], v, statVal[v] );
        }
        
        // Create arrays to suite client-side
        final StatResultCell [][] intervalCells = new StatResultCell[cellsCount][valsCount];
        
        
        // Transposes values[value][cell] into intervalCells[cell][value], pairing each number with
        // its statistic value and the request context.
        for ( int v = 0; v < valsCount; ++v ) {
            // Already validated, we may directly access non-null object
            @NonNull StatisticValue sv = statVal[v];
            
            for ( int i = 0; i < cellsCount; ++i ) {
                intervalCells[i][v] = StatResultCell.of(
                    values[v][i],
                    sv,
                    ctx );
            }
        }
        
        return intervalCells;
    }
    
    /**
     * Re-throws an unsupported total type with the statistic's key and name attached, so the
     * failing value can be identified.
     */
    protected static BinaryOperator<@NonNull Number> getAccumulateFunc( StatisticValue sv ) throws AssertionError
    {
        try {
            final TotalType totalType = sv.getTotalType();
            return getAccumulateFunc( totalType );
        } catch ( AssertionError e ) {
            throw new AssertionError( "@" + sv.getKey() + "/" + sv.getName(), e );
        }
    }
    
    /**
     * Sum and count add, issue average and total ratio merge Ratio objects, min and max pick one
     * operand; any other type throws AssertionError even with assertions disabled.
     */
    protected static BinaryOperator<@NonNull Number> getAccumulateFunc( TotalType totalType ) throws AssertionError
    {
        switch ( totalType ) {
            case TOTAL_SUM:
            case TOTAL_COUNT:
                return AbstractGadgetService::accumulateSum;
            
            case ISSUE_AVG:
            case TOTAL_RATIO:
                return AbstractGadgetService::accumulateRatio;
            
            case MIN_VALUE:
                return AbstractGadgetService::accumulateMin;
            
            case MAX_VALUE:
                return AbstractGadgetService::accumulateMax;
            
            default:
                throw new AssertionError( totalType );
        }
    }
    
    /**
     * The result is Long only when both operands are Long; Long 2 plus Integer 3 yields Double
     * 5.0.
     */
    private static final Number accumulateSum( Number a, Number b )
    {
        assert !( a instanceof Ratio ) : a + " @ " + a.getClass();
        assert !( b instanceof Ratio ) : b + " @ " + b.getClass();
        if ( a instanceof Long && b instanceof Long )
            // We may have pure long values, and if they're large,
            // using double could ruin precision.
            return Long.valueOf( a.longValue() + b.longValue() );
        else
            return Double.valueOf( a.doubleValue() + b.doubleValue() );
    }
    
    /**
     * Both operands must be Ratio instances; the merged result comes from Ratio.accumulate, called
     * on the first operand.
     */
    private static final Number accumulateRatio( Number a, Number b )
    {
        assert a instanceof Ratio : a + " @ " + a.getClass();
        assert b instanceof Ratio : b + " @ " + b.getClass();
        
        return ( (Ratio) a ).accumulate( (Ratio) b );
    }
    
    /**
     * Compares as doubles and returns one of the original objects unchanged, so its numeric type
     * is kept; ties return the first operand.
     */
    private static final Number accumulateMin( Number a, Number b )
    {
        assert !( a instanceof Ratio ) : a + " @ " + a.getClass();
        assert !( b instanceof Ratio ) : b + " @ " + b.getClass();
        return a.doubleValue() <= b.doubleValue() ? a : b;
    }
    
    /**
     * Same as the minimum: double comparison, original object returned, first operand on ties.
     */
    private static final Number accumulateMax( Number a, Number b )
    {
        assert !( a instanceof Ratio ) : a + " @ " + a.getClass();
        assert !( b instanceof Ratio ) : b + " @ " + b.getClass();
        return a.doubleValue() >= b.doubleValue() ? a : b;
    }
    
    // Don't care about thread safety, assertions only
    private static final DecimalFormat FORMAT_FLOOR = getDebugFormat( RoundingMode.FLOOR );
    /**
     * Paired with the floor format so a number can be rounded both ways to at most three fraction
     * digits.
     */
    private static final DecimalFormat FORMAT_CEIL = getDebugFormat( RoundingMode.CEILING );
    
    /**
     * Returns true or throws, so it can sit inside an assert statement and cost nothing when
     * assertions are off.
     */
    private static final boolean assertMatchingValues( @Nullable Number collected, @Nullable Number accumulated, int valIdx, StatisticValue statVal ) throws AssertionError
    {
        // The XOR is true when exactly one side is null, which counts as a mismatch; both null
        // passes.
        if ( null == collected ^ null == accumulated )
            throw new AssertionError(
                collected + " ~/= " + accumulated
                + " @ #" + valIdx + "/" + statVal );
        
        // equals is type-sensitive, so Long 5 against Double 5.0 falls through to the formatted
        // comparison, where both print as 5 and are accepted.
        if ( null != collected
            && !collected.equals( accumulated ) )
        {
            // ---------------
            // We may encounter some rounding errors here,
            // typically "10.25" vs. "10.24"...
            // ---------------
            // In such cases we accept the values when a floor or ceil
            // rounding of the accumulated value matches a floor or ceil
            // rounding of the collected value.
            // ---------------
            
            final String cf = FORMAT_FLOOR.format( collected );
            final String af = FORMAT_FLOOR.format( accumulated );
            
            // Example: collected 10.2504, accumulated 10.2496. Floors give 10.25 and 10.249 and
            // ceiling of collected gives 10.251, so these checks fail. Ceiling of accumulated
            // gives 10.25, which matches the collected floor below.
            if ( af.equals( cf ) )
                return true;
            
            
            final String cc = FORMAT_CEIL.format( collected );
            
            if ( af.equals( cc ) )
                return true;
            
            final String ac = FORMAT_CEIL.format( accumulated );
            
            if ( ac.equals( cf ) || ac.equals( cc ) )
                return true;
            
            throw new AssertionError(
                Arrays.asList( collected, cf, cc ) + " ~/= " +
                Arrays.asList( accumulated, af, ac ) +
                " @ #" + valIdx + "/" + statVal );
        }
        
        return true;
    }
    
    /**
     * Pattern with up to three fraction digits, trailing zeros dropped and no grouping, so 10.250
     * prints as 10.25.
     */
    private static final DecimalFormat getDebugFormat( RoundingMode roundingMode )
    {
        final DecimalFormat format = new DecimalFormat( "#.###" );
        format.setRoundingMode( roundingMode );
        return format;
    }
    
    /**
     * The request's gadget title, cut to its first 100 characters and used as exact text, is
     * offered first, with the fallback used otherwise. The fallback combines the rich filter's
     * name with the default title when a filter is present. defaultTitle.get() is invoked while
     * building the fallback, even when a request title exists.
     */
    protected static final <T extends GadgetRequestBean> Msg makeGadgetTitle( GadgetRequestCtx<T> ctx, Supplier<Msg> defaultTitle )
    {
        final Msg fallbackTitle = Utils.defaultIfEmpty(
                Optional.ofNullable( ctx.richFilter )
                    .map( RichFilterDef::getName )
                    .map( rfName -> Msg.text( "com.ixderix.qrf.gadget.title.rf", rfName, defaultTitle.get() ) ),
                defaultTitle.get() );
        
        return Utils.ifEmptyGet( 
                Optional.ofNullable( ctx.request.gadgetTitle )
                    // Dwell on safe side, don't want to process too long-titles
                    .map( str -> StringUtils.substring( str, 0, 100 ) )
                    .map( Msg::exact ),
                () -> fallbackTitle );
    }
    
    /**
     * Convenience overload wrapping a fixed message in a supplier.
     */
    protected static final <T extends GadgetRequestBean> Msg makeGadgetTitle( GadgetRequestCtx<T> ctx, Msg defaultGadgetTitle )
    {
        return makeGadgetTitle( ctx, () -> defaultGadgetTitle );
    }
    
    /**
     * Only the first normalItemCount items are reordered; special items after them never move.
     * With fewer than two normal items the method returns before sorting and before any reversal.
     */
    protected static final <T> void applySortOrder(
            AxisBean<T> axis,
            StatAxisSortBy sortBy,
            StatAxisSortDirection sortDirection,
            Function<AxisItemBean<T>, @Nullable Number> totalValFunc )
    {
        final @NonNull AxisItemBean<T> [] items = axis.items;
        final int normalItemCount = countNormalItems( items );
        
        if ( normalItemCount < 2 )
            // No sorting necessary
            return;
        
        if ( StatAxisSortBy.ALPHABETICAL == sortBy )
            applySortByAlpha( items, normalItemCount );
        else
        if ( StatAxisSortBy.TOTAL == sortBy )
            applySortByTotal( items, normalItemCount, totalValFunc );
        else {
            assert StatAxisSortBy.NATURAL == sortBy : sortBy;
            
            // A natural order exists only for a stat-type axis over an options stat axis whose
            // terms mapper supplies one; otherwise NATURAL leaves the order as is, though reversal
            // can still apply.
            final @Nullable Comparator<? super @NonNull T> naturalOrder = Optional
                    .of( axis )
                    .filter( AxisBean.StatTypeAxisBean.class::isInstance )
                    .map( AxisBean.StatTypeAxisBean.class::cast )
                    .map( st -> st.axis )
                    .filter( OptionsStatAxis.class::isInstance )
                    .map( OptionsStatAxis.class::cast )
                    .map( OptionsStatAxis::getStatType )
                    .map( OptionsStatType::getTermsMapper )
                    .map( StatTermsMapper::getI18nNaturalOrder )
                    .orElse( null );
            
            if ( null != naturalOrder )
                applySortByNaturalAlpha( items, normalItemCount, naturalOrder );
        }
        
        // Reverses when the requested direction differs from the sort kind's default, e.g. TOTAL
        // sorts descending first and is flipped for the other direction.
        if ( sortBy.defaultSortDirection != sortDirection )
            reverseSortDirection( axis, normalItemCount );
    }
    
    // We assume that "none"/"other"/"irrelevant"/"total" items are placed at the end, after normal items
    private static final int countNormalItems( final @NonNull AxisItemBean<?> [] items )
    {
        // Scans from the end and returns the position after the last normal item: types a, b,
        // none, total give 2. Without assertions, a special item placed before the last normal one
        // is counted and sorted as normal.
        for ( int i = items.length - 1; i >= 0; --i )
            if ( isNormalItem( items[i] ) ) {
                // For debugging/testing
                assert IntStream.range( 0, i ).allMatch( idx -> isNormalItem( items[idx] ) ) :
                    Arrays.asList( items ) + " @ " + i;
                return i + 1;
            }
        return 0;
    }
    
    /**
     * Matches on the item's type string; any type not listed here counts as normal.
     */
    private static boolean isNormalItem( AxisItemBean<?> item )
    {
        switch ( item.type ) {
            case "none":
            case "no-worklogs":
            case "irrelevant":
            case "other":
            case "total":
                // These values typically belong at the end, moving them is undesirable
                return false;
            
            default:
                return true;
        }
    }
    
    /**
     * Arrays.sort on objects is stable, so items with equal labels keep their previous relative
     * order.
     */
    private static final void applySortByAlpha( final @NonNull AxisItemBean<?> [] items, final int normalItemCount )
    {
        final Comparator<AxisItemBean<?>> comparator = Comparator
                .<AxisItemBean<?>, String>comparing( bean -> bean.labelText, CaseInsensitiveFirstComparator.NON_NULL );
        Arrays.sort( items, 0, normalItemCount, comparator );
    }
    
    /**
     * Each total is computed once into a pair, with null treated as 0, then sorted descending by
     * double value. Totals 3, null, 5 become 5, 3, null. The stable sort keeps ties in their prior
     * order.
     */
    private static final <T> void applySortByTotal( final @NonNull AxisItemBean<T> [] items,
            final int normalItemCount,
            final Function<AxisItemBean<T>, @Nullable Number> totalValFunc )
    {
        final @NonNull Pair<AxisItemBean<T>, Number> [] aux = new Pair[normalItemCount];
        for ( int i = 0; i < normalItemCount; ++i ) {
            final AxisItemBean<T> item = items[i];
            final Pair<AxisItemBean<T>, Number> pair = Pair.strictPairOf( item,
                    Utils.defaultIfNull( totalValFunc.apply( item ), Double.valueOf( 0 ) ) );
            aux[i] = Utils.nn( pair );
        }
        
        final Comparator<Pair<AxisItemBean<T>, Number>> comparator = Comparator
                .comparing( pair -> pair.second().doubleValue() );
        Arrays.sort( aux, comparator.reversed() );
        
        for ( int i = 0; i < normalItemCount; ++i )
            items[i] = aux[i].first();
    }
    
    private static final <T> void applySortByNaturalAlpha( final @NonNull AxisItemBean<T> [] items,
            final int normalItemCount,
            final Comparator<? super @NonNull T> naturalOrder )
    {
        // Every normal item's axisItem must be a ValueItem, or the cast fails; items with equal
        // values are then ordered by label.
        final Comparator<AxisItemBean<T>> comparator = Comparator.<AxisItemBean<T>, T>comparing( bean -> {
            @SuppressWarnings( "unchecked" )
            ValueItem<@NonNull T> item = (ValueItem<T>) bean.axisItem;
            return item.getValue();
        }, naturalOrder ).thenComparing( bean -> bean.labelText, CaseInsensitiveFirstComparator.NON_NULL );
        Arrays.sort( items, 0, normalItemCount, comparator );
    }
    
    private static final <T> void reverseSortDirection( AxisBean<T> axis, int normalItemCount )
    {
        final @NonNull AxisItemBean<T> [] items = axis.items;
        
        // Swap pairs from both ends, a middle item (if exists) stays in place
        // Examples: 0 and 1 items -> limit = 0; 2 and 3 items -> limit = 1, so both yield ok
        final int limit = normalItemCount / 2;
        for ( int i = 0; i < limit; ++i ) {
            final AxisItemBean<T> tmp = items[i];
            
            // First at the end(0)/beginning(N-1), also for next ones
            final int exchange = normalItemCount - 1 - i;
            items[i] = items[exchange];
            items[exchange] = tmp;
        }
        
        // Time axes also carry coarse groups spanning ranges of items, which must mirror the
        // reversed items.
        if ( axis instanceof AxisBean.TimeAxisBean ) {
            AxisBean.TimeAxisBean timeAxis = (AxisBean.TimeAxisBean) axis;
            
            final @NonNull CoarseAxisItem @Nullable [] coarse = timeAxis.coarseItems;
            
            // First change their order in the table, then recalculate indexes
            if ( null != coarse ) {
                final int len = coarse.length;
                final int m = len / 2;
                
                for ( int i = 0; i < m; ++i ) {
                    final CoarseAxisItem tmp = coarse[i];
                    final int e = len - 1 - i;
                    
                    coarse[i] = coarse[e];
                    coarse[e] = tmp;
                }
                
                // Ranges are mirrored against the normal item count. With 6 normal items, a group
                // from 0 to 3 becomes 3 to 6 and one from 3 to 6 becomes 0 to 3; the array was
                // reversed first so groups stay in ascending order.
                for ( int i = 0; i < len; ++i ) {
                    final CoarseAxisItem item = coarse[i];
                    final int oldFrom = item.fromIndex;
                    final int oldTo = item.toIndex;
                    
                    final int newFrom = normalItemCount - oldTo;
                    final int newTo = normalItemCount - oldFrom;
                    
                    coarse[i] = new CoarseAxisItem( newFrom, newTo, item.label );
                }
            }
        }
    }
    
    /**
     * Returns null when all items fit, otherwise the indexes to keep. The trailing total is kept
     * on top of maxItems, so the result can hold maxItems plus one entries.
     */
    public static final int @Nullable [] getRestrictedIndexes( AxisBean<?> axis, int maxItems )
    {
        @NonNull final AxisItemBean<?> [] items = axis.items;
        final int totalItems = items.length;
        if ( totalItems <= maxItems )
            return null;
        
        // e.g. worklogs
        final int normalItems = countNormalItems( items );
        
        // e.g. "none" or "no-worklogs" or "irrelevant" or "other" items
        // If last item is total type, we prefer to take it
        
        final boolean hasTotal;
        final int specialItems;
        
        if ( normalItems == totalItems ) {
            // No special items
            hasTotal = false;
            specialItems = 0;
        } else
        if ( AxisItem.total() == axis.items[axis.items.length - 1].axisItem ) {
            hasTotal = true;
            specialItems = items.length - normalItems - 1;
        } else {
            hasTotal = false;
            specialItems = items.length - normalItems;
        }
        
        final int[] indexes;
        // Example: 3 special items and maxItems 2 keep all 3 special items (plus any total), so
        // the result can exceed the limit.
        if ( specialItems >= maxItems ) {
            // No room for normal items, keep only special ones
            indexes = new int[specialItems + ( hasTotal ? 1 : 0 )];
            for ( int i = 0; i < specialItems; ++i )
                indexes[i] = normalItems + i;
        } else {
            // We need to cut best normal items, append non-normal and total type
            indexes = new int[maxItems + ( hasTotal ? 1 : 0 )];
            
            final int maxNormal = maxItems - specialItems;
            for ( int i = 0; i < maxNormal; ++i )
                indexes[i] = i;

            // Squeeze non-normal items
            for ( int i = 0; i < specialItems; ++i )
                indexes[maxNormal + i] = normalItems + i;
        }
        
        if ( hasTotal )
            indexes[indexes.length - 1] = axis.items.length - 1;
        
        return indexes;
    }
    
    
}
