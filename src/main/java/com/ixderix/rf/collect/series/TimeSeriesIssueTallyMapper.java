/*
 * Sorts each matched issue into a time interval and hands back the tally arrays that the issue
 * should be added to. For each document, getCountedTallies reads its one term through the
 * RelevantTermsReader and maps it to an interval index with the IntervalMapper. A negative index
 * selects the "before" set, and an index from 0 up to the interval count minus one selects that
 * interval's set. Subclasses build those sets from arrays obtained through total(), before() and
 * indexed(index), which are created on first use and shared between sets. setNextReader must be
 * called before the documents of each segment are read. After mapping, getValue, getOriginValue
 * and getTotalValue expose the filled arrays.
 */
package com.ixderix.rf.collect.series;

import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.AbstractIssueTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Tallying strategy:
 * Create an appropriately sized array, PLUS one double[] before, PLUS ONE double[] total
 * Construct a Set of tally arrays for each before and/or index.
 *	For each issue, add only into the before/indexed set containing the single double[]
 */
public abstract class TimeSeriesIssueTallyMapper extends AbstractIssueTallyMapper implements TimeSeriesTallyMapper {

	// ----------------------------------------------------------------------------------------------------------------
	// Instance Fields

	// Parameters
	private final IntervalMapper mapper;
	/**
	 * collectOrigins decides whether issues before the first interval are tallied and whether
	 * getOriginValue may be called; collectTotals is handed to the set factories and decides
	 * whether getTotalValue may be called.
	 */
	private final boolean collectOrigins, collectTotals;
	private final RelevantTermsReader reader;

	// Computed on mapping
	private @Nullable Set<double[]> beforeSet;
	/**
	 * Holds one lazily built set per interval, created by indexedSet; it is a raw array because
	 * Java cannot instantiate generic arrays.
	 */
	private final Set<double[]>[] indexedSets;
	private double @Nullable [] total;

	// Computed on completing the mapping
	private double @Nullable [] before;
	/**
	 * A slot stays null until indexed(index) is first called for it, and getValue reports such an
	 * interval as empty rather than zero.
	 */
	private final double[][] indexed;

	// Number of hits mapped to an interval or to the origin
	private int mappedHitCount;

	// ----------------------------------------------------------------------------------------------------------------
	// API with subclasses

	public TimeSeriesIssueTallyMapper(TallySource tallySource,
			IntervalMapper mapper, RelevantTermsReader termsReader,
			boolean collectOrigins, boolean collectTotals) {

		super(tallySource);
		this.mapper = mapper;
		this.collectOrigins = collectOrigins;
		this.collectTotals = collectTotals;
		this.reader = termsReader;
		this.indexedSets = new Set[mapper.intervalsCount];
		this.indexed = new double[mapper.intervalsCount][];
	}

	@Override
	public final void setNextReader(@NonNull LeafReaderContext ctx) {
		reader.setNextReader(ctx);
	}

	@Override
	public final void clearReader() {
		reader.clearReader();
	}

	@Override
	public final Set<double[]> getCountedTallies(int readerDocId) throws IOException {
		List<String> terms = reader.getTerms(readerDocId);
		if (null == terms || terms.isEmpty())
			return NO_TALLIES;
		// Each document is expected to carry exactly one term for the mapped field; when
		// assertions are disabled, only the first term is used.
		assert terms.size() == 1 : terms + " @ " + readerDocId;
		final String term = terms.get(0);
		final OptionalInt interval = mapper.getTermInterval(term);
		if (!interval.isPresent())
			return NO_TALLIES;
		final int index = interval.getAsInt();
		// An index equal to the interval count lies past the last interval, so the hit is dropped
		// and is not counted in mappedHitCount.
		if (index == indexedSets.length)
			return NO_TALLIES;
		// Negative indexes fall before the first interval; these hits are counted and tallied only
		// when origins are collected.
		if (index < 0) {
			if (collectOrigins) {
				mappedHitCount++;
				return beforeSet();
			}
			return NO_TALLIES;
		}
		mappedHitCount++;
		return indexedSet(index);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// API implementation

	private final Set<double[]> indexedSet(int index) {
		final Set<double[]> set = indexedSets[index];
		if (null != set)
			return set;
		// The set is cached so that every later hit in the same interval reuses the same set and
		// the same arrays.
		return indexedSets[index] = makeIndexedSet(index, collectTotals);
	}

	private final Set<double[]> beforeSet() {
		if (null != beforeSet)
			return beforeSet;
		return beforeSet = makeBeforeSet(collectTotals);
	}

	protected abstract Set<double[]> makeIndexedSet(int index, boolean collectTotals);

	protected abstract Set<double[]> makeBeforeSet(boolean collectTotals);

	protected final double[] total() {
		if (null != total)
			return total;
		// Subclasses may request the total array only when totals are collected, and before() only
		// when origins are collected.
		assert collectTotals;
		return total = newTally();
	}

	protected final double[] before() {
		if (null != before)
			return before;
		assert collectOrigins;
		return before = newTally();
	}

	protected final double[] indexed(int index) {
		final double[] tally = indexed[index];
		if (null != tally)
			return tally;
		return indexed[index] = newTally();
	}

	// ================================================================================================================
	// --- MapAndTally

	@Override
	public final Optional<double[]> getValue(int index) {
		return Optional.ofNullable(indexed[index]);
	}

	@Override
	public final Optional<double[]> getTotalValue() {
		// When totals are collected but no array was ever created, the result is empty; when
		// totals are not collected, the call throws.
		if (collectTotals)
			return Optional.ofNullable(total);
		throw new IllegalStateException("Total value not collected.");
	}

	@Override
	public final Optional<double[]> getOriginValue() {
		if (collectOrigins)
			return Optional.ofNullable(before);
		throw new IllegalStateException("Before value not collected.");
	}

	@Override
	public final int getMappedHitCount() {
		return mappedHitCount;
	}
}
