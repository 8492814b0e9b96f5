/*
 * Builds a two-dimensional tally of worklog entries: each column comes from the terms of an
 * issue's Lucene document, and each row comes from the terms of one worklog entry of that issue.
 * For each leaf reader, setNextReader and clearReader bracket the work. For each document,
 * setReaderDocId maps the column terms and collects the tallies that every entry of that document
 * shares. Then getEntryTallies (once per worklog entry) or getNoEntryTallies returns the set of
 * tally arrays the entry counts into. Tally arrays are created lazily in nested maps and cached
 * per axis item and per raw value. Exceeding the axis limits discards all data, and getColumns,
 * getRows and getTally read the result.
 */
package com.ixderix.rf.collect.twod;

import com.ixderix.rf.collect.common.TallyKey;
import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.AbstractWorklogTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.WorklogTermsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Tally collector taking the column values from the issue terms of the Lucene
 * index documents and the row values from the worklog entry terms.
 *
 * @param <X>
 *            Type of mapped values on the X coordinate (column) axis
 * @param <Y>
 *            Type of mapped values on the Y coordinate (row) axis
 */
final class MixedTermsWorklogAxesTallyMapper<X, Y> extends AbstractWorklogTallyMapper implements TwoAxesTallyMapper<X, Y> {

    private final IssueTermsStatAxis<X> xAxis;
    private final RelevantTermsReader xReader;
    private final StatTermsMapper<X> xMapper;
    private final WorklogTermsStatAxis<Y> yAxis;
    private final StatTermsMapper<Y> yMapper;
    /**
     * Set by attach and read by getEntryTallies without a null check, so attach has to run before
     * any worklog entry is tallied.
     */
    private Supplier<String[]> yTermsSupplier = null;
    /**
     * When null, every issue is treated as having relevant worklogs, so an issue without entries
     * always lands in the "no worklogs" row.
     */
    private final @Nullable LuceneDocPredicate yRelevant;
    /**
     * The item and cell limits are enforced only for axes that are OptionsStatAxis instances; the
     * cell limit needs both axes to be such instances.
     */
    private final boolean xAxisLimits;
    private final boolean yAxisLimits;

    // Axis items allocated for the mapped values
    private final Map<@Nullable X, @NonNull Optional<AxisItem<X>>> xValueItems = new HashMap<>();
    /**
     * A cached Optional.empty records a value that has no axis item, so it is not looked up again.
     * It still counts toward the map size that the limit checks use. The key may be null, which
     * stands for an empty term.
     */
    private final Map<@Nullable Y, @NonNull Optional<AxisItem<Y>>> yValueItems = new HashMap<>();

    // The tallies data
    private final Map<@NonNull AxisItem<X>, @NonNull Map<@NonNull AxisItem<Y>, double @NonNull []>> itemItemTallies = new HashMap<>();
    /**
     * Both maps hold the same arrays as itemItemTallies, because they are filled through
     * itemItemTally with the total item on one side. Their keys also tell getColumns and getRows
     * which special items received tallies.
     */
    private final Map<@NonNull AxisItem<X>, double @NonNull []> itemTotalTallies = new HashMap<>();
    private final Map<@NonNull AxisItem<Y>, double @NonNull []> totalItemTallies = new HashMap<>();
    /**
     * Grand total cell, created with the first document. Its nullness decides whether getColumns
     * and getRows add the total item.
     */
    private double @Nullable [] totalTotalTally;
    /**
     * Caches from raw mapped values straight to tally arrays, skipping the axis item lookup on
     * repeated values.
     */
    private final Map<@Nullable X, @NonNull Optional<double[]>> valueTotalTallies = new HashMap<>();
    private final Map<@Nullable Y, @NonNull Optional<double[]>> totalValueTallies = new HashMap<>();
    private final Map<@Nullable X, @NonNull Map<@Nullable Y, @NonNull Optional<double[]>>> valueValueTallies = new HashMap<>();

    // The current Lucene index reader document and terms
    private int readerDocId = Integer.MIN_VALUE;
    private @Nullable StatValues<X> xValues;
    /**
     * Tallies common to all worklog entries of the current document, rebuilt by each
     * setReaderDocId call.
     */
    private final List<double[]> termsTotalTallies = new ArrayList<>();

    public MixedTermsWorklogAxesTallyMapper(TallySource tallySource, IssueTermsStatAxis<X> xAxis, WorklogTermsStatAxis<Y> wAxis,
            LuceneReaderHelper luceneHelper, PluginConfigHelper configHelper) {
        super(tallySource, configHelper);
        this.xAxis = xAxis;
        xMapper = xAxis.getTermsMapper(luceneHelper);
        xReader = xAxis.getTermsReader(luceneHelper);
        this.yAxis = wAxis;
        yMapper = wAxis.getTermsMapper(luceneHelper);
        yRelevant = luceneHelper.docPredicates().worklogsRelevantDocs();
        xAxisLimits = xAxis instanceof OptionsStatAxis;
        yAxisLimits = yAxis instanceof OptionsStatAxis;
    }

    @Override
    protected void initTerms(Consumer<@NonNull String> luceneFieldConsumer) {
        // Registers the worklog entry field so that the entry iterator can later supply its terms
        // through attach.
        luceneFieldConsumer.accept(yAxis.getWorklogEntryLuceneField());
    }

    @Override
    protected void attach(WorklogEntryIterator entryIterator) {
        yTermsSupplier = entryIterator.getTermsSupplier(yAxis.getWorklogEntryLuceneField());
    }

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) throws IOException {
        // The superclass, the column reader and the relevance predicate all have to be positioned
        // on the same leaf before any document id is used.
        super.setNextReader(ctx);
        xReader.setNextReader(ctx);
        if (null != yRelevant) {
            yRelevant.setNextReader(ctx);
        }
    }

    @Override
    public void clearReader() {
        super.clearReader();
        xReader.clearReader();
        if (null != yRelevant) {
            yRelevant.clearReader();
        }
    }

    @Override
    protected void setReaderDocId(int readerDocId) throws IOException {
        // A null term list means the document has no relevant column terms, which routes its
        // tallies to the irrelevant column.
        List<String> xTerms = xReader.getTerms(readerDocId);
        this.readerDocId = readerDocId;
        StatValues<X> xValues = this.xValues = null == xTerms ? null : xMapper.mapIssueFieldTerms(xTerms);
        // Collect the tallies shared by all the worklog entries of the document
        termsTotalTallies.clear();
        // The grand total is always the first shared tally. The column-total arrays for the
        // document's values follow, so each entry of the document counts into every one of them.
        termsTotalTallies.add(totalTotalTally());
        if (xValues == null) {
            irrelevantTotalTally().ifPresent(termsTotalTallies::add);
        } else {
            for (@Nullable X x : xValues) {
                valueTotalTally(x).ifPresent(termsTotalTallies::add);
            }
        }
    }

    @Override
    protected void clearReaderDocId() {
        this.readerDocId = Integer.MIN_VALUE;
        this.xValues = null;
    }

    @Override
    protected Set<double[]> getEntryTallies(long worklogId) {
        // Requires setReaderDocId to have run for the current document.
        assert readerDocId >= 0 : this;
        StatValues<X> xValues = this.xValues;
        StatValues<Y> wValues = yMapper.mapWorklogAttrTerms(yTermsSupplier.get());
        // Return combination of the document level tallies and the worklog entry value tallies
        Set<double[]> tallies = new HashSet<>(termsTotalTallies);
        // Each worklog value adds its row total. It then adds either its cell in the irrelevant
        // column (when the document had no column terms) or one cell per column value.
        for (@Nullable Y w : wValues) {
            totalValueTally(w).ifPresent(tallies::add);
            if (xValues == null) {
                irrelevantValueTally(w).ifPresent(tallies::add);
                continue;
            }
            for (@Nullable X x : xValues) {
                valueValueTally(x, w).ifPresent(tallies::add);
            }
        }
        return tallies;
    }

    @Override
    protected Set<double[]> getNoEntryTallies() throws IOException {
        // Distinguishes an issue with no worklogs at all from one whose worklogs are all outside
        // the tally's relevance filter.
        boolean worklogsRelevant;
        if (null != yRelevant) {
            // Verify whether the issue has worklogs relevant for the tally (otherwise meaning totally irrelevant)
            worklogsRelevant = yRelevant.relevantForDoc(readerDocId);
        } else {
            // The simplest case - all of the issues checked have worklogs relevant
            worklogsRelevant = true;
        }
        if (worklogsRelevant) {
            // The axis items would have the "no worklogs" axis items
            return getNoWorklogTallies();
        }
        return getIrrelevantWorklogTallies();
    }

    /**
     * Adds the shared document tallies plus the "no worklogs" row cells. These are empty when the
     * row axis offers no such item.
     */
    private Set<double[]> getNoWorklogTallies() {
        StatValues<X> xValues = this.xValues;
        // The terms tallies, the "no worklogs" total tally and the "no worklogs" x tallies
        Set<double[]> tallies = new HashSet<>(termsTotalTallies);
        totalNoWorklogsTally().ifPresent(tallies::add);
        if (xValues == null) {
            irrelevantNoWorklogsTally().ifPresent(tallies::add);
        } else
            for (@Nullable
            X x : xValues) {
                valueNoWorklogsTally(x).ifPresent(tallies::add);
            }
        return tallies;
    }

    /**
     * Same shape as getNoWorklogTallies, but targets the row axis's irrelevant item;
     * bothIrrelevantTally handles the case where the column side is irrelevant too.
     */
    private Set<double[]> getIrrelevantWorklogTallies() {
        StatValues<X> xValues = this.xValues;
        // The terms tallies, the irrelevant total tally and the irrelevant x tallies
        Set<double[]> tallies = new HashSet<>(termsTotalTallies);
        totalIrrelevantTally().ifPresent(tallies::add);
        if (xValues == null) {
            bothIrrelevantTally().ifPresent(tallies::add);
        } else {
            for (@Nullable X x : xValues) {
                valueIrrelevantTally(x).ifPresent(tallies::add);
            }
        }
        return tallies;
    }

    // Utility getters to structured tally values

    private double[] totalTotalTally() {
        // Created once and reused, so every document adds into the same grand total array.
        if (null != totalTotalTally) {
            return totalTotalTally;
        }
        return totalTotalTally = itemItemTally(AxisItem.total(), AxisItem.total());
    }

    private double[] totalItemTally(AxisItem<Y> yItem) {
        return totalItemTallies.computeIfAbsent(yItem, item -> itemItemTally(AxisItem.total(), item));
    }

    private Optional<double[]> totalValueTally(@Nullable Y y) {
        return totalValueTallies.computeIfAbsent(y, v -> yValueItem(v).map(this::totalItemTally));
    }

    private Optional<double[]> totalNoWorklogsTally() {
        return yAxis.getNoWorklogsAxisItem().map(this::totalItemTally);
    }

    private Optional<double[]> totalIrrelevantTally() {
        return yAxis.getIrrelevantAxisItem().map(this::totalItemTally);
    }

    private double[] itemTotalTally(AxisItem<X> xItem) {
        return itemTotalTallies.computeIfAbsent(xItem, item -> itemItemTally(item, AxisItem.total()));
    }

    private double[] itemItemTally(AxisItem<X> xItem, AxisItem<Y> yItem) {
        // Every cell array, including the totals, is created here, so a given pair of axis items
        // always yields one shared array.
        return itemItemTallies.computeIfAbsent(xItem, v -> new HashMap<>()).computeIfAbsent(yItem, v -> newTally());
    }

    private Optional<double[]> valueTotalTally(@Nullable X x) {
        return valueTotalTallies.computeIfAbsent(x, v -> xValueItem(v).map(this::itemTotalTally));
    }

    @SuppressWarnings("null")
    private Optional<double[]> valueValueTally(@Nullable X x, @Nullable Y y) {
        // Caches per raw value pair; the Optional is empty when either value has no axis item.
        return valueValueTallies //
                .computeIfAbsent(x, vx -> new HashMap<>()) //
                .computeIfAbsent(y, vy -> xValueItem(x) //
                        .flatMap(xItem -> yValueItem(y) //
                                .map(yItem -> itemItemTally(xItem, yItem))));
    }

    private Optional<double[]> valueNoWorklogsTally(@Nullable X x) {
        return yAxis.getNoWorklogsAxisItem() //
                .flatMap(yItem -> xValueItem(x) //
                        .map(xItem -> itemItemTally(xItem, yItem)));
    }

    private Optional<double[]> valueIrrelevantTally(@Nullable X x) {
        return yAxis.getIrrelevantAxisItem() //
                .flatMap(yItem -> xValueItem(x) //
                        .map(xItem -> itemItemTally(xItem, yItem)));
    }

    private Optional<double[]> irrelevantTotalTally() {
        return xAxis.getIrrelevantAxisItem().map(this::itemTotalTally);
    }

    private Optional<double[]> irrelevantValueTally(@Nullable Y y) {
        return xAxis.getIrrelevantAxisItem() //
                .flatMap(xItem -> yValueItem(y) //
                        .map(yItem -> itemItemTally(xItem, yItem)));
    }

    private Optional<double[]> irrelevantNoWorklogsTally() {
        return xAxis.getIrrelevantAxisItem() //
                .flatMap(xItem -> yAxis.getNoWorklogsAxisItem() //
                        .map(yItem -> itemItemTally(xItem, yItem)));
    }

    private Optional<double[]> bothIrrelevantTally() {
        return xAxis.getIrrelevantAxisItem() //
                .flatMap(xItem -> yAxis.getIrrelevantAxisItem() //
                        .map(yItem -> itemItemTally(xItem, yItem)));
    }

    private Optional<AxisItem<X>> xValueItem(@Nullable X x) {
        // The size check runs before the new value is inserted. For example, with axisItemsLimit 3
        // and three values already cached, a fourth distinct value throws. If the mapping function
        // throws, HashMap records no entry for the value. The cell check multiplies the cached
        // counts: 10 columns by 20 rows with totalCellsLimit 200 rejects the next new column
        // value.
        return xValueItems.computeIfAbsent(x, value -> {
            if (xAxisLimits) {
                // Check the axis items limit excess
                if (xValueItems.size() >= axisItemsLimit) {
                    throw TallyLimitExceededException.cols(axisItemsLimit);
                }
                if (yAxisLimits && xValueItems.size() * yValueItems.size() >= totalCellsLimit) {
                    // Check the total limit excess
                    throw TallyLimitExceededException.vals(totalCellsLimit);
                }
            }
            // A null value stands for an empty term and gets the axis's empty-term item, if the
            // axis offers one.
            if (null == value) {
                return xAxis.getEmptyTermAxisItem();
            }
            return xAxis.getValueAxisItem(value);
        });
    }

    private Optional<AxisItem<Y>> yValueItem(@Nullable Y y) {
        // Mirror of xValueItem for rows, raising the rows variant of the item limit exception.
        return yValueItems.computeIfAbsent(y, value -> {
            if (yAxisLimits) {
                // Check the axis items limit excess
                if (yValueItems.size() >= axisItemsLimit) {
                    throw TallyLimitExceededException.rows(axisItemsLimit);
                }
                if (xAxisLimits && xValueItems.size() * yValueItems.size() >= totalCellsLimit) {
                    // Check the total limit excess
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
        // After the superclass records the excess, all cached items and tallies are dropped. From
        // then on getColumns and getRows return empty lists and getTally throws.
        super.tallyLimitExceeded(key, value);
        // Clear all the tallies data
        xValueItems.clear();
        yValueItems.clear();
        itemItemTallies.clear();
        itemTotalTallies.clear();
        totalItemTallies.clear();
        totalTotalTally = null;
        valueTotalTallies.clear();
        totalValueTallies.clear();
        valueValueTallies.clear();
    }

    // Interface implementation

    @Override
    public final List<@NonNull AxisItem<X>> getColumns() {
        // The flag is inherited, so an excess on either axis empties both the columns and the
        // rows.
        if (wasTallyLimitExceeded()) {
            // Meaning if any of the axis item value limits were exceeded
            return Collections.emptyList();
        }
        List<@NonNull AxisItem<X>> items = new ArrayList<>();
        // Iterate across all the values mapped and add the axis items computed
        for (X value : xMapper.getMappedValues()) {
            xValueItem(value).ifPresent(items::add);
        }
        // Add the irrelevant axis item if there are tallies for it
        xAxis.getIrrelevantAxisItem() //
                .filter(itemTotalTallies::containsKey) //
                .ifPresent(items::add);
        // Add the total column if there are tallies for it
        if (null != totalTotalTally) {
            items.add(AxisItem.total());
        }
        return items;
    }

    @Override
    public final List<@NonNull AxisItem<Y>> getRows() {
        if (wasTallyLimitExceeded()) {
            // Meaning if any of the axis item value limits were exceeded
            return Collections.emptyList();
        }
        List<@NonNull AxisItem<Y>> items = new ArrayList<>();
        // Iterate across all the values mapped and add the axis items computed
        for (Y value : yMapper.getMappedValues()) {
            yValueItem(value).ifPresent(items::add);
        }
        // Add the "no worklogs" axis item as the second priority if had any entries
        yAxis.getNoWorklogsAxisItem() //
                .filter(totalItemTallies::containsKey) //
                .ifPresent(items::add);
        // Add the "irrelevant" axis item as a lower priority
        yAxis.getIrrelevantAxisItem() //
                .filter(totalItemTallies::containsKey) //
                .ifPresent(items::add);
        // Add the total row if there are tallies for it
        if (null != totalTotalTally) {
            items.add(AxisItem.total());
        }
        return items;
    }

    @Override
    public Optional<double[]> getTally(AxisItem<X> x, AxisItem<Y> y) {
        // Cells are no longer available once the limits were exceeded, so asking for one is
        // treated as a misuse.
        if (wasTallyLimitExceeded()) {
            throw new IllegalStateException("Tally limit exceeded");
        }
        return Optional.ofNullable(getItemsTally(x, y));
    }

    private double @Nullable [] getItemsTally(AxisItem<X> x, AxisItem<Y> y) {
        // Returns null, and so an empty Optional from getTally, for any pair that never received a
        // tally.
        Map<AxisItem<Y>, double[]> map = itemItemTallies.get(x);
        if (null == map) {
            return null;
        }
        return map.get(y);
    }
}
