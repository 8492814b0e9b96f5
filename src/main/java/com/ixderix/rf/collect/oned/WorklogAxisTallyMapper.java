/*
 * Tallies the worklog entries of each document along a one-dimensional terms axis. For each entry,
 * or for a document with no entries, it hands the superclass a set of tally arrays. Each entry's
 * terms are mapped to axis values, and every returned set holds the shared total tally plus the
 * tally array of each value's axis item. Tally arrays, item lookups and returned sets are cached,
 * so repeated values reuse the same instances, and all of this state is dropped together when the
 * tally limit is exceeded. After collection, getItems and getTally expose the items that were
 * tallied and their arrays.
 */
package com.ixderix.rf.collect.oned;

import com.ixderix.rf.collect.common.TallyKey;
import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.tally.AbstractWorklogTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.WorklogTermsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class WorklogAxisTallyMapper<T> extends AbstractWorklogTallyMapper implements OneAxisTallyMapper<T> {
    private final WorklogTermsStatAxis<T> axis;
    private final StatTermsMapper<T> mapper;
    /**
     * Set by attach and read on every getEntryTallies call, so attach must run before any entry is
     * tallied; it supplies the current entry's raw terms for the axis field.
     */
    private Supplier<String[]> termsSupplier = null;
    /**
     * When null, every document without entries counts as one where worklogs are relevant.
     */
    private final @Nullable LuceneDocPredicate wRelevant;
    /**
     * Document id within the current reader, used only to query wRelevant; Integer.MIN_VALUE marks
     * that no document is set.
     */
    private int readerDocId = Integer.MIN_VALUE;

    /**
     * Lazily created array for the total item; null before first use and after the limit reset,
     * which is how getItems decides whether to list the total.
     */
    private double @Nullable [] totalTally;
    /**
     * Per mapped value, its item's tally array, or empty when the axis has no item for it; the
     * null key stands for an empty term.
     */
    private final Map<@Nullable T, @NonNull Optional<double[]>> valueTallies = new HashMap<>();
    /**
     * Per value, the set returned for an entry that maps to that value alone, so such entries
     * share one set instance.
     */
    private final Map<@Nullable T, @NonNull Set<double[]>> singletonSets = new HashMap<>();
    /**
     * Cached sets for documents with irrelevant worklogs, documents without entries and entries
     * without values; each is rebuilt on first use after a reset.
     */
    private @Nullable Set<double[]> irrelevantSet;
    private @Nullable Set<double[]> noWorklogsSet;
    private @Nullable Set<double[]> noValuesSet;

    private final Map<@Nullable T, @NonNull Optional<AxisItem<T>>> valueItems = new HashMap<>();
    /**
     * Keyed by axis item, so different values that resolve to an equal item share one array; the
     * keys are exactly the items that were tallied.
     */
    private final Map<@NonNull AxisItem<T>, double @NonNull []> itemTallies = new HashMap<>();

    /**
     * Scratch list reused by multipleSet, which leaves it empty between calls.
     */
    private final List<double @NonNull []> cachedList = new ArrayList<>();
    /**
     * Only options axes are subject to the axis items limit.
     */
    private final boolean axisLimits;
    /**
     * Becomes true once an entry maps to several values, because such an entry is counted in
     * several items and item sums can then exceed the total.
     */
    private boolean hasOverlap = false;

    public WorklogAxisTallyMapper(final TallySource tallySource, final WorklogTermsStatAxis<T> axis,
            final LuceneReaderHelper luceneHelper, final PluginConfigHelper configHelper) {
        super(tallySource, configHelper);
        this.axis = axis;
        this.wRelevant = luceneHelper.docPredicates().worklogsRelevantDocs();
        this.mapper = axis.getTermsMapper(luceneHelper);
        this.axisLimits = (axis instanceof OptionsStatAxis);
    }

    @Override
    protected void initTerms(final Consumer<@NonNull String> luceneFieldConsumer) {
        // Reports the single Lucene field this axis reads from worklog entries.
        luceneFieldConsumer.accept(axis.getWorklogEntryLuceneField());
    }

    @Override
    protected void attach(final WorklogEntryIterator entryIterator) {
        this.termsSupplier = entryIterator.getTermsSupplier(axis.getWorklogEntryLuceneField());
    }

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) throws IOException {
        super.setNextReader(ctx);
        // The predicate follows the same leaf as the superclass, so relevantForDoc sees matching
        // document ids.
        if (null != wRelevant)
            wRelevant.setNextReader(ctx);
    }

    @Override
    public void clearReader() {
        super.clearReader();
        if (null != wRelevant)
            wRelevant.clearReader();
    }

    @Override
    protected void setReaderDocId(int readerDocId) {
        this.readerDocId = readerDocId;
    }

    @Override
    protected void clearReaderDocId() {
        this.readerDocId = Integer.MIN_VALUE;
    }

    @Override
    protected Set<double[]> getEntryTallies(final long worklogId) {
        // Terms mapping to no value give the total-only set, one value gives the total plus that
        // value's item, and several values go through multipleSet.
        final String[] terms = termsSupplier.get();
        final StatValues<? extends T> values = mapper.mapWorklogAttrTerms(terms);
        if (values.isEmpty()) {
            return noValuesSet();
        }
        if (values.isUnique()) {
            return singletonSet(values.unique());
        }
        hasOverlap = true;
        return multipleSet(values);
    }

    @Override
    protected Set<double[]> getNoEntryTallies() throws IOException {
        final boolean worklogsRelevant;
        // Relevance is checked for the document set through setReaderDocId, so that call must come
        // first.
        if (null != wRelevant) {
            worklogsRelevant = wRelevant.relevantForDoc(readerDocId);
        } else {
            worklogsRelevant = true;
        }
        // Relevant documents go to the no-worklogs item and the rest go to the irrelevant item;
        // either uses the total-only set as its fallback when the axis offers no such item.
        if (worklogsRelevant) {
            return noWorklogsSet();
        }
        return irrelevantSet();
    }

    private Set<double[]> noValuesSet() {
        if (null != noValuesSet) {
            return noValuesSet;
        }
        // An entry with no values still counts in the total.
        return noValuesSet = Collections.singleton(totalTally());
    }

    private Set<double[]> noWorklogsSet() {
        if (null != noWorklogsSet) {
            return noWorklogsSet;
        }
        return noWorklogsSet = Utils.ifEmptyGet(axis.getNoWorklogsAxisItem().map(this::itemTally).map(this::tallySet),
                this::noValuesSet);
    }

    private Set<double[]> irrelevantSet() {
        if (null != irrelevantSet) {
            return irrelevantSet;
        }
        return irrelevantSet = Utils.ifEmptyGet(axis.getIrrelevantAxisItem().map(this::itemTally).map(this::tallySet),
                this::noValuesSet);
    }

    private Set<double[]> singletonSet(final @Nullable T fieldValue) {
        // A value without an axis item gets the total-only set, so it still counts in the total.
        return singletonSets.computeIfAbsent(fieldValue,
                v -> Utils.ifEmptyGet(valueTally(v).map(this::tallySet), this::noValuesSet));
    }

    private Set<double[]> multipleSet(final StatValues<? extends T> values) {
        final List<double @NonNull []> list = cachedList;
        assert list.isEmpty() : list;
        // Values without an axis item are skipped; if none of them has one, the total-only set is
        // returned.
        for (final T term : values) {
            valueTally(term).ifPresent(list::add);
        }
        if (list.isEmpty()) {
            return noValuesSet();
        }
        // The total is added once, after the values, so a multi-valued entry counts once in the
        // total but in several items.
        list.add(totalTally());
        final Set<double[]> set = Immutable.immutableSetCopy(list);
        // Arrays compare by identity, so the sizes match only when every collected array is a
        // distinct instance.
        assert set.size() == list.size() : list + " -> " + set;
        // Cleared so the next call finds the scratch list empty.
        list.clear();
        return set;
    }

    private Set<double[]> tallySet(final double[] itemTally) {
        return Immutable.immutableSet(totalTally(), itemTally);
    }

    private Optional<AxisItem<T>> valueItem(final @Nullable T value) {
        return valueItems.computeIfAbsent(value, v -> {
            // The check runs before the new key is stored. With a limit of 2 and two values
            // already cached, a third distinct value throws. Values that have no axis item also
            // count toward the limit.
            if (axisLimits && valueItems.size() >= axisItemsLimit) {
                throw TallyLimitExceededException.rows(axisItemsLimit);
            }
            // A null value stands for an empty term and uses the axis's empty-term item.
            if (null == v) {
                return axis.getEmptyTermAxisItem();
            }
            return axis.getValueAxisItem(v);
        });
    }

    private Optional<double[]> valueTally(final @Nullable T value) {
        // Chains the two cached lookups: value to optional item, then item to its shared array.
        return valueTallies.computeIfAbsent(value, v -> valueItem(v).map(this::itemTally));
    }

    private double[] itemTally(final AxisItem<T> axisItem) {
        return itemTallies.computeIfAbsent(axisItem, item -> newTally());
    }

    private double[] totalTally() {
        if (null != totalTally) {
            return totalTally;
        }
        // The total is an ordinary item tally keyed by the total item, so getTally returns it like
        // any other item.
        return totalTally = itemTally(AxisItem.<T>total());
    }

    @Override
    protected void tallyLimitExceeded(final TallyKey key, final int value) {
        // Every cache is dropped so that no stale array or set survives; setting totalTally to
        // null also keeps getItems from listing the total.
        super.tallyLimitExceeded(key, value);
        totalTally = null;
        valueTallies.clear();
        singletonSets.clear();
        irrelevantSet = null;
        noWorklogsSet = null;
        noValuesSet = null;
        valueItems.clear();
        itemTallies.clear();
        cachedList.clear();
    }

    @Override
    public List<@NonNull AxisItem<T>> getItems() {
        // Once the limit has been exceeded, no items are reported.
        if (wasTallyLimitExceeded()) {
            return Collections.emptyList();
        }
        final List<@NonNull AxisItem<T>> items = new ArrayList<>();
        // Items follow the mapper's value order. valueItem may create items here for values that
        // no entry used; such items have no tally array and can still raise the limit exception.
        for (final T value : mapper.getMappedValues()) {
            valueItem(value).ifPresent(items::add);
        }
        // The no-worklogs and irrelevant items are listed only when some document actually reached
        // them.
        axis.getNoWorklogsAxisItem().filter(itemTallies::containsKey).ifPresent(items::add);
        axis.getIrrelevantAxisItem().filter(itemTallies::containsKey).ifPresent(items::add);
        if (null != totalTally) {
            items.add(AxisItem.total());
        }
        return items;
    }

    @Override
    public Optional<double[]> getTally(final AxisItem<T> item) {
        // Empty for items that never received a tally, such as values that were listed but never
        // met.
        return Optional.ofNullable(itemTallies.get(item));
    }

    @Override
    public boolean hasOverlap() {
        return hasOverlap;
    }
}
