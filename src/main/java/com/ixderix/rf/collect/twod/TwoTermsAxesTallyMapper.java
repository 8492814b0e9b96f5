package com.ixderix.rf.collect.twod;

import com.ixderix.rf.collect.common.TallyKey;
import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.AbstractIssueTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.Immutable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Tally mapper for two terms stat axes.
 * <p>
 * Represents a {@link TwoAxesTallyMapper} matrix with X and Y axis values as columns and rows.
 * Distinguishes between value, irrelevant and total items.
 *
 * @param <X> Type of X axis values
 * @param <Y> Type of Y axis values
 */
final class TwoTermsAxesTallyMapper<X, Y>
        extends AbstractIssueTallyMapper
        implements TwoAxesTallyMapper<X, Y> {

    private final IssueTermsStatAxis<X> xAxis;
    private final RelevantTermsReader xReader;
    private final StatTermsMapper<X> xMapper;

    private final IssueTermsStatAxis<Y> yAxis;
    private final RelevantTermsReader yReader;
    private final StatTermsMapper<Y> yMapper;

    private final boolean xAxisLimits;
    private final boolean yAxisLimits;

    /**
     * Map of X value to axis item for this value.
     */
    private final Map<@Nullable X, @NonNull Optional<AxisItem<X>>> xValueItems = new HashMap<>();

    /**
     * Map of Y value to axis item for this value.
     */
    private final Map<@Nullable Y, @NonNull Optional<AxisItem<Y>>> yValueItems = new HashMap<>();

    /**
     * Singleton set of the total-total tally for docs with no known terms values.
     */
    private @Nullable Set<double[]> noValuesSet;

    /**
     * Cached set of tallies for docs where both X-axis and Y-axis are irrelevant.
     */
    private @Nullable Set<double[]> bothIrrelevantSet;

    /**
     * Map of X item and Y item to tally.
     */
    private final Map<@NonNull AxisItem<X>, @NonNull Map<@NonNull AxisItem<Y>, double @NonNull []>>
            itemItemTallies = new HashMap<>();

    /**
     * Map of X item to total tally.
     */
    private final Map<@NonNull AxisItem<X>, double @NonNull []> itemTotalTallies = new HashMap<>();

    /**
     * Map of Y item to total tally.
     */
    private final Map<@NonNull AxisItem<Y>, double @NonNull []> totalItemTallies = new HashMap<>();

    /**
     * Total-total tally.
     */
    private double @Nullable [] totalTotalTally;

    /**
     * Map of X value to value-total tally.
     */
    private final Map<@Nullable X, @NonNull Optional<double[]>>
            valueTotalTallies = new HashMap<>();

    /**
     * Map of Y value to total-value tally.
     */
    private final Map<@Nullable Y, @NonNull Optional<double[]>>
            totalValueTallies = new HashMap<>();

    /**
     * Map of X value to Y value to value-value tally.
     */
    private final Map<@Nullable X, @NonNull Map<@Nullable Y, @NonNull Optional<double[]>>>
            valueValueTallies = new HashMap<>();

    /**
     * Reusable temporary list for collecting tallies.
     */
    private final List<double[]> cachedList = new ArrayList<>();

    /**
     * Creates new mapper for two terms stat axes.
     *
     * @param tallySource  Tally source
     * @param xAxis        X axis
     * @param yAxis        Y axis
     * @param luceneHelper Lucene access helper
     * @param configHelper Configuration helper to use
     */
    public TwoTermsAxesTallyMapper(TallySource tallySource,
                                   IssueTermsStatAxis<X> xAxis, IssueTermsStatAxis<Y> yAxis,
                                   LuceneReaderHelper luceneHelper, PluginConfigHelper configHelper) {
        super(tallySource, configHelper);
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        xReader = xAxis.getTermsReader(luceneHelper);
        yReader = yAxis.getTermsReader(luceneHelper);
        xMapper = xAxis.getTermsMapper(luceneHelper);
        yMapper = yAxis.getTermsMapper(luceneHelper);
        // Only options axes are bounded. The per-axis limit needs that axis to be an options axis,
        // and the cell limit needs both.
        xAxisLimits = xAxis instanceof OptionsStatAxis;
        yAxisLimits = yAxis instanceof OptionsStatAxis;
    }

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        xReader.setNextReader(ctx);
        yReader.setNextReader(ctx);
    }

    @Override
    public void clearReader() {
        xReader.clearReader();
        yReader.clearReader();
    }

    @Override
    public Set<double[]> getCountedTallies(int readerDocId) throws IOException {
        // A null terms list means the axis is irrelevant for this document. An empty list is not
        // null and goes through the terms mapper.
        List<String> xTerms = xReader.getTerms(readerDocId);
        List<String> yTerms = yReader.getTerms(readerDocId);
        if (null == xTerms) {
            if (null == yTerms) {
                return bothIrrelevantSet();
            }
            return irrelevantTermsSet(yTerms);
        }
        if (null == yTerms) {
            return termsIrrelevantSet(xTerms);
        }
        return termsTermsSet(xTerms, yTerms);
    }

    /**
     * Maps X-axis and Y-axis terms to set of tallies.
     */
    private Set<double[]> termsTermsSet(List<String> xTerms, List<String> yTerms) {
        // This is the shared scratch list, so this method must not run again until set() has
        // copied it.
        List<double[]> list = list();
        StatValues<X> xValues = xMapper.mapIssueFieldTerms(xTerms);
        StatValues<Y> yValues = yMapper.mapIssueFieldTerms(yTerms);

        // Add value-total and total-value tallies for known value
        for (@Nullable X x : xValues) {
            valueTotalTally(x).ifPresent(list::add);
        }
        for (@Nullable Y y : yValues) {
            totalValueTally(y).ifPresent(list::add);
        }

        // Add value-value tallies for known values
        for (@Nullable X x : xValues) {
            for (Y y : yValues) {
                valueValueTally(x, y).ifPresent(list::add);
            }
        }

        // If no value maps to an item, the document still counts once, in the total-total cell
        // only.
        if (list.isEmpty()) {
            return noValuesSet();
        }
        // Total-total is added once per document, only after at least one other cell was hit, so
        // it counts every document exactly once.
        list.add(totalTotalTally());
        return set(list);
    }

    /**
     * Maps irrelevant X-axis and terms for Y-axis to set of tallies.
     */
    private Set<double[]> irrelevantTermsSet(List<String> yTerms) {
        List<double[]> list = list();
        irrelevantTotalTally().ifPresent(list::add);
        StatValues<Y> yValues = yMapper.mapIssueFieldTerms(yTerms);

        // Add total-value and irrelevant-value tallies for known value
        for (@Nullable Y y : yValues) {
            totalValueTally(y).ifPresent(list::add);
            irrelevantValueTally(y).ifPresent(list::add);
        }

        if (list.isEmpty()) {
            return noValuesSet();
        }
        list.add(totalTotalTally());
        return set(list);
    }

    /**
     * Maps irrelevant Y-axis and terms for X-axis to set of tallies.
     */
    private Set<double[]> termsIrrelevantSet(List<String> xTerms) {
        List<double[]> list = list();
        totalIrrelevantTally().ifPresent(list::add);
        StatValues<X> xValues = xMapper.mapIssueFieldTerms(xTerms);

        // Add value-total and value-irrelevant tallies for known value
        for (@Nullable X x : xValues) {
            valueTotalTally(x).ifPresent(list::add);
            valueIrrelevantTally(x).ifPresent(list::add);
        }

        if (list.isEmpty()) {
            return noValuesSet();
        }
        list.add(totalTotalTally());
        return set(list);
    }

    /**
     * Maps no X-axis and no Y-axis values to set of tallies.
     */
    private Set<double[]> bothIrrelevantSet() {
        // The result depends only on the axes' irrelevant items, so it is built once and reused
        // until the limit reset clears it.
        if (null != bothIrrelevantSet) {
            return bothIrrelevantSet; // cached
        }
        List<double[]> list = list();
        Optional<AxisItem<X>> xIrrelevant = xAxis.getIrrelevantAxisItem();
        Optional<AxisItem<Y>> yIrrelevant = yAxis.getIrrelevantAxisItem();
        // The irrelevant-irrelevant cell needs both irrelevant items. Each irrelevant item alone
        // also gets its total cell.
        xIrrelevant.ifPresent(x -> {
            list.add(itemTotalTally(x));
            yIrrelevant.ifPresent(y -> list.add(itemItemTally(x, y)));
        });
        yIrrelevant.ifPresent(y -> list.add(totalItemTally(y)));

        if (list.isEmpty()) {
            // With neither axis offering an irrelevant item, this shares the same singleton set as
            // noValuesSet.
            return bothIrrelevantSet = noValuesSet();
        }
        list.add(totalTotalTally());
        return bothIrrelevantSet = set(list);
    }

    /**
     * Gets cells set to be used for no values at all.
     */
    private Set<double[]> noValuesSet() {
        if (null != noValuesSet) {
            return noValuesSet; // cached
        }
        // The set holds the same array as totalTotalTally, so the two must be reset together.
        return noValuesSet = Immutable.immutableSet(totalTotalTally());
    }

    /**
     * Gets singleton tally of total-X, total-Y.
     */
    private double[] totalTotalTally() {
        if (null != totalTotalTally) {
            return totalTotalTally;
        }
        // This is the same array stored under (total, total) in itemItemTallies, so
        // getTally(total, total) returns it.
        return totalTotalTally = itemItemTally(AxisItem.total(), AxisItem.total());
    }

    /**
     * Gets tally for total X item and given Y axis item.
     */
    private double[] totalItemTally(AxisItem<Y> y) {
        return totalItemTallies.computeIfAbsent(y, y2 -> itemItemTally(AxisItem.total(), y2));
    }

    /**
     * Gets tally for total X item and given Y-axis value.
     */
    private Optional<double[]> totalValueTally(@Nullable Y y) {
        // An empty Optional is cached too, so a value without an item is looked up only once.
        return totalValueTallies.computeIfAbsent(y, y2 -> yValueItem(y2).map(this::totalItemTally));
    }

    /**
     * Gets singleton tally of total-X, irrelevant-Y.
     */
    private Optional<double[]> totalIrrelevantTally() {
        return yAxis.getIrrelevantAxisItem().map(this::totalItemTally);
    }

    /**
     * Gets tally for given X axis item and total Y item.
     */
    private double[] itemTotalTally(AxisItem<X> x) {
        return itemTotalTallies.computeIfAbsent(x, x2 -> itemItemTally(x2, AxisItem.total()));
    }

    /**
     * Gets tally for given two axis items.
     */
    private double[] itemItemTally(AxisItem<X> x, AxisItem<Y> y) {
        // Each cell is created once. Every other map and cached field holds references to these
        // same arrays, never copies.
        return itemItemTallies.computeIfAbsent(x, x2 -> new HashMap<>())
                .computeIfAbsent(y, value -> newTally());
    }

    /**
     * Gets tally for X-axis value param and total Y item.
     */
    private Optional<double[]> valueTotalTally(@Nullable X x) {
        return valueTotalTallies.computeIfAbsent(x, value -> xValueItem(value).map(this::itemTotalTally));
    }

    /**
     * Gets tally for X-axis and Y-axis values parameters.
     */
    private Optional<double[]> valueValueTally(@Nullable X x, @Nullable Y y) {
        // The cell is empty when either value has no item. The empty result is cached per (x, y)
        // pair.
        return valueValueTallies.computeIfAbsent(x, x2 -> new HashMap<>())
                .computeIfAbsent(y, y2 ->
                        xValueItem(x)
                                .flatMap(xItem ->
                                        yValueItem(y).map(yItem ->
                                                itemItemTally(xItem, yItem))));
    }

    /**
     * Gets tally for X-axis value param and irrelevant Y item.
     */
    private Optional<double[]> valueIrrelevantTally(@Nullable X x) {
        return yAxis.getIrrelevantAxisItem().flatMap(yItem ->
                xValueItem(x).map(xItem ->
                        itemItemTally(xItem, yItem)));
    }

    /**
     * Gets tally for irrelevant X item and total Y item.
     */
    private Optional<double[]> irrelevantTotalTally() {
        return xAxis.getIrrelevantAxisItem().map(this::itemTotalTally);
    }

    /**
     * Gets tally for Y-axis value param and irrelevant X item.
     */
    private Optional<double[]> irrelevantValueTally(@Nullable Y y) {
        return xAxis.getIrrelevantAxisItem().flatMap(xItem ->
                yValueItem(y).map(yItem ->
                        itemItemTally(xItem, yItem)));
    }

    /**
     * Gets X-axis value param matching item.
     */
    private Optional<AxisItem<X>> xValueItem(@Nullable X x) {
        return xValueItems.computeIfAbsent(x, value -> {
            if (xAxisLimits) {
                // Sizes are read before the new value is stored, so they count only existing
                // values. With a limit of 100, the 101st distinct value throws. Values that map to
                // no item still count.
                if (xValueItems.size() >= axisItemsLimit) {
                    throw TallyLimitExceededException.cols(axisItemsLimit);
                }
                // With 10 X values and 20 Y values cached and a cell limit of 200, adding any new
                // X value throws.
                if (yAxisLimits && xValueItems.size() * yValueItems.size() >= totalCellsLimit) {
                    throw TallyLimitExceededException.vals(totalCellsLimit);
                }
            }
            // A null value stands for the empty term and maps to the axis's empty-term item, if
            // any.
            if (null == value) {
                return xAxis.getEmptyTermAxisItem();
            }
            return xAxis.getValueAxisItem(value);
        });
    }

    /**
     * Gets Y-axis value param matching item.
     */
    private Optional<AxisItem<Y>> yValueItem(@Nullable Y y) {
        // Mirrors xValueItem with rows and columns swapped. The cell check still multiplies both
        // cache sizes.
        return yValueItems.computeIfAbsent(y, value -> {
            if (yAxisLimits) {
                if (yValueItems.size() >= axisItemsLimit) {
                    throw TallyLimitExceededException.rows(axisItemsLimit);
                }
                if (xAxisLimits && xValueItems.size() * yValueItems.size() >= totalCellsLimit) {
                    throw TallyLimitExceededException.vals(totalCellsLimit);
                }
            }
            if (null == value) {
                return yAxis.getEmptyTermAxisItem();
            }
            return yAxis.getValueAxisItem(value);
        });
    }

    @Override
    protected void tallyLimitExceeded(TallyKey key, int value) {
        super.tallyLimitExceeded(key, value);
        // Every cached item and tally is dropped, so no array counted before the limit is reused
        // or reported afterwards.
        xValueItems.clear();
        yValueItems.clear();
        itemItemTallies.clear();
        itemTotalTallies.clear();
        totalItemTallies.clear();
        valueTotalTallies.clear();
        totalValueTallies.clear();
        valueValueTallies.clear();
        // These fields hold references into the cleared maps and must be nulled so they are
        // rebuilt with fresh arrays.
        noValuesSet = null;
        bothIrrelevantSet = null;
        totalTotalTally = null;
    }

    /**
     * Gets cleared list for temporary use.
     */
    private List<double[]> list() {
        // One list is reused for every document to avoid an allocation per call. Callers get a
        // cleared list and must finish with it before the next call.
        List<double[]> list = cachedList;
        list.clear();
        return list;
    }

    /**
     * Creates a new set from the list, asserting that the list has no duplicates.
     */
    private static Set<double[]> set(List<double[]> list) {
        // Arrays use identity equality, so the assertion only catches the same tally array added
        // twice for one document.
        Set<double[]> set = new HashSet<>(list);
        assert set.size() == list.size() : list;
        return set;
    }

    @Override
    public final List<@NonNull AxisItem<X>> getColumns() {
        // After the limit was hit, the counts are incomplete, so no columns are reported.
        if (wasTallyLimitExceeded()) {
            return Collections.emptyList();
        }
        List<@NonNull AxisItem<X>> items = new ArrayList<>();
        // Columns follow the mapper's value order. Values without an item are skipped.
        for (X value : xMapper.getMappedValues()) {
            xValueItem(value).ifPresent(items::add);
        }

        // The irrelevant column appears only if some document was counted there. Every path that
        // counts irrelevant-X also creates its item-total tally.
        xAxis.getIrrelevantAxisItem()
                .filter(itemTotalTallies::containsKey)
                .ifPresent(items::add);
        // The total column appears only once at least one document was counted.
        if (null != totalTotalTally) {
            items.add(AxisItem.total());
        }
        return items;
    }

    @Override
    public final List<@NonNull AxisItem<Y>> getRows() {
        if (wasTallyLimitExceeded()) {
            return Collections.emptyList();
        }
        List<@NonNull AxisItem<Y>> items = new ArrayList<>();
        for (Y value : yMapper.getMappedValues()) {
            yValueItem(value).ifPresent(items::add);
        }

        yAxis.getIrrelevantAxisItem()
                .filter(totalItemTallies::containsKey)
                .ifPresent(items::add);
        if (null != totalTotalTally) {
            items.add(AxisItem.total());
        }
        return items;
    }

    @Override
    public Optional<double[]> getTally(AxisItem<X> x, AxisItem<Y> y) {
        // Unlike getColumns and getRows, which return empty lists, this throws, because cells from
        // a cleared tally set would be wrong.
        if (wasTallyLimitExceeded()) {
            throw new IllegalStateException("Tally limit exceeded");
        }
        return Optional.ofNullable(getItemsTally(x, y));
    }

    private double @Nullable [] getItemsTally(AxisItem<X> x, AxisItem<Y> y) {
        // Null means the cell was never counted, not that it was counted zero times.
        Map<AxisItem<Y>, double[]> yMap = itemItemTallies.get(x);
        if (null == yMap) {
            return null;
        }
        return yMap.get(y);
    }
}
