/*
 * Presents a two-axes tally mapper with its columns and rows exchanged. Column queries read the
 * source's rows, row queries read its columns, and getTally passes its two arguments to the source
 * in swapped order. Row and column limit errors are relabelled to match the swap. Reader lifecycle
 * calls, per-document tallies and hit counts go straight to the source. Instances are meant to
 * come from of(), which unwraps an existing mirror and keeps the worklog-entry interface when the
 * source has it.
 */
package com.ixderix.rf.collect.twod;

import com.ixderix.rf.collect.common.ResultError;
import com.ixderix.rf.collect.common.ResultErrorKey;
import com.ixderix.rf.collect.tally.impl.OffsetEntryCollector;
import com.ixderix.rf.collect.tally.mapper.WorklogEntryTallyMapper;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.stats.axis.item.AxisItem;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Mirrors a tally of mapper swapping <code>X</code> and <code>Y</code> axes
 * positions. E.g. Calling source's <code>getTally[cols=Person][rows=Component]</code>
 * is same as calling Mirrored mapper <code>getTally[cols=Component][rows=Person]</code>
 */
class MirroredAxesTallyMapper<X,Y> implements TwoAxesTallyMapper<X,Y> {

	/**
	 * Variant for sources that also take part in worklog term and entry setup; both setup calls go
	 * to the same source object that the parent holds.
	 */
	public static final class MirroredAxesEntryTallyMapper<X,Y> extends MirroredAxesTallyMapper<X,Y>
								implements TwoAxesTallyMapper<X, Y>, WorklogEntryTallyMapper
	{
		private final WorklogEntryTallyMapper entrySrc;

		public MirroredAxesEntryTallyMapper(final TwoAxesTallyMapper<Y,X> source) {
			super(source);
			// guaranteed !
			assert (source instanceof WorklogEntryTallyMapper) : source;
			this.entrySrc = (WorklogEntryTallyMapper) source;
		}

		@Override
		public final void initTerms(
				final Consumer<@NonNull String> luceneFieldConsumer,
				final @Nullable OffsetEntryCollector worklogCollector)
		{
			entrySrc.initTerms(luceneFieldConsumer, worklogCollector);
		}

		@Override
		public final void initEntries(final WorklogEntryIterator entryIterator)
		{
			entrySrc.initEntries(entryIterator);
		}
	}

	public static <X,Y> TwoAxesTallyMapper<X,Y> of(final TwoAxesTallyMapper<Y, X> source) {
		// Mirroring a mirror returns its source rather than nesting wrappers, so of(of(m)) is m
		// itself. Otherwise the subclass is chosen whenever the source is a
		// WorklogEntryTallyMapper, which is what that subclass's constructor assertion relies on.
		return (source instanceof MirroredAxesTallyMapper)
			   ? ((MirroredAxesTallyMapper<Y,X>) source).src
			   : ((source instanceof WorklogEntryTallyMapper)
					   ? new MirroredAxesEntryTallyMapper<X,Y>(source)
					   : new MirroredAxesTallyMapper<X,Y>(source));
	}
	private final TwoAxesTallyMapper<Y, X> src;

	public MirroredAxesTallyMapper(final TwoAxesTallyMapper<Y, X> source) {
		this.src = source;
	}

	public void setNextReader(@NonNull final LeafReaderContext ctx) throws IOException {
		this.src.setNextReader(ctx);
	}

	public final void clearReader() {
		this.src.clearReader();
	}

	/**
	 * The tally arrays are returned as the source produced them; only axis lookups are swapped.
	 */
	public final Set<double[]> getTallies(final int readerDocId) throws IOException {
		return this.src.getTallies(readerDocId);
	}

	public final long getHitCount() {
		return this.src.getHitCount();
	}

	@Override
	public Optional<ResultError> optResultError() {
		// A row limit hit in the source is reported as a column limit here, and a column limit as
		// a row limit, with the same parameters; other errors pass through unchanged.
		return src.optResultError().map(err -> {
			switch (err.key) {
			case ROWS_LIMIT_EXCEEDED:
				return new ResultError(ResultErrorKey.COLS_LIMIT_EXCEEDED, err.params);
			case COLS_LIMIT_EXCEEDED:
				return new ResultError(ResultErrorKey.ROWS_LIMIT_EXCEEDED, err.params);
			default:
				// return as is
				return err;
			}
		});
	}

	@Override
	public final List<@NonNull AxisItem<X>> getColumns() {
		return src.getRows();
	}

	@Override
	public final boolean hasColumnsOverlap() {
		return src.hasRowsOverlap();
	}

	@Override
	public final List<@NonNull AxisItem<Y>> getRows() {
		return src.getColumns();
	}

	@Override
	public final boolean hasRowsOverlap() {
		return src.hasColumnsOverlap();
	}

	@Override
	public final Optional<double[]> getTally(final AxisItem<X> x, final AxisItem<Y> y) {
		return this.src.getTally(y, x);
	}

}
