/*
 * Narrows an unfiltered worklog entry iterator to the entries whose worklog ids are set in a
 * filter's worklog-id bitset, and only for issues whose global doc id is set in the filter's issue
 * bitset. The global doc id is the reader's docBase plus the reader-local doc id, so setNextReader
 * must come before setNextDocId. The filtered ids and the issue's entries are walked in step as a
 * merge: each side skips ahead to the other's id until both agree. Only the current match is kept,
 * and -1 means there is none.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.bitset.PeekableBitsIterator;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault( { DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE } )
public final class FilteredWorklogEntryIterator
		extends ReflectionToString
		implements WorklogEntryIterator {

	private final UnfilteredWorklogEntryIterator unfiltered;

	private final WorklogEntriesFilter.FilteredWorklogEntries worklogEntries;

	// Long.MIN_VALUE while no reader is set.
	private long docBase = Long.MIN_VALUE;

	// The currently matched worklog id, or -1 when there is no match.
	private long currentFilteredWorklogId;

	// Filtered ids that remain after the current match; null once they run out, or while no issue
	// is active.
	private @Nullable PeekableBitsIterator filteredWorklogIdsIterator;

	public FilteredWorklogEntryIterator( final UnfilteredWorklogEntryIterator unfiltered,
			final WorklogEntriesFilter.FilteredWorklogEntries filteredWorklogEntries ) {

		this.unfiltered = unfiltered;
		this.worklogEntries = filteredWorklogEntries;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#getTermsSupplier(java.lang.String)
	 */
	@Override
	public Supplier< @NonNull String @Nullable [] > getTermsSupplier(
			final String luceneField ) {
		final Supplier< @NonNull String @Nullable [] > unfilteredTerms = unfiltered.getTermsSupplier( luceneField );
		// Checks for a valid match before reading; while a match exists, the unfiltered iterator
		// stands on that same entry, so its terms belong to it.
		return () -> {
			assert this.hasEntry() : luceneField;
			return unfilteredTerms.get();
		};
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#setNextReader(org.apache.lucene.index.LeafReaderContext)
	 */
	@Override
	public void setNextReader( @NonNull final LeafReaderContext ctx ) {
		this.unfiltered.setNextReader( ctx );

		this.docBase = ctx.docBase;
		this.currentFilteredWorklogId = -1;
		this.filteredWorklogIdsIterator = null;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#clearReader()
	 */
	@Override
	public void clearReader() {
		this.unfiltered.clearReader();

		this.docBase = Long.MIN_VALUE;
		this.currentFilteredWorklogId = -1;
		this.filteredWorklogIdsIterator = null;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#setNextDocId(int)
	 */
	@Override
	public void setNextDocId( final int readerDocId ) throws IOException {
		// Turns the reader-local doc id into the index-wide id that the issue bitset is keyed by.
		final long issueGlobalDocId = this.docBase + readerDocId;
		if ( this.worklogEntries.getIssueDocumentIds()
				.get( issueGlobalDocId ) ) {
			this.unfiltered.setNextDocId( readerDocId );

			if ( this.unfiltered.hasEntry() ) {
				// Every accepted issue starts a fresh iterator over the filtered worklog ids,
				// which the merge below then moves forward.
				final PeekableBitsIterator filteredIdsIterator = this.worklogEntries.getWorklogIds()
						.bitsIterator();
				assert filteredIdsIterator.hasNext();
				this.advanceNext( filteredIdsIterator );

				return;
			}
		}

		// Reached when the issue is filtered out or has no entries; in the filtered-out case the
		// unfiltered iterator is not moved.
		this.currentFilteredWorklogId = -1;
		this.filteredWorklogIdsIterator = null;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#clearDocId()
	 */
	@Override
	public void clearDocId() {
		this.unfiltered.clearDocId();

		this.currentFilteredWorklogId = -1;
		this.filteredWorklogIdsIterator = null;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#hasEntry()
	 */
	@Override
	public boolean hasEntry() {
		// Only a positive id counts as a match, so -1 reads as no entry.
		return this.currentFilteredWorklogId > 0;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#worklogId()
	 */
	@Override
	public long worklogId() {
		assert this.hasEntry();
		return this.currentFilteredWorklogId;
	}

	@Override
	public void advanceNext() throws IOException {
		assert this.hasEntry();

		// Resumes the merge after the last match; a null iterator means no filtered ids remain,
		// and the entry is cleared.
		this.advanceNext( this.filteredWorklogIdsIterator );
	}

	// Merge step: peek the smallest remaining filtered id and move the unfiltered entries to it.
	// If both ids are equal, consume the id and record the match; if not, skip the filtered ids up
	// to the unfiltered id and try again. Example: filtered {3, 7, 9} and entries {5, 9}. Peek 3
	// and the entries land on 5, so the filtered ids skip to 7. Peek 7 and the entries land on 9,
	// so the filtered ids skip to 9. Peek 9, equal, match 9.
	private void advanceNext( final @Nullable PeekableBitsIterator iterator ) throws IOException {
		if ( null != iterator ) {
			assert this.unfiltered.hasEntry() : this;
			assert iterator.hasNext();

			do {
				final long minWorklogId = iterator.peekNext();
				this.unfiltered.advanceTo( minWorklogId );
				if ( !this.unfiltered.hasEntry() ) {
					break;
				}

				final long entryWorklogId = this.unfiltered.worklogId();

				if ( entryWorklogId == minWorklogId ) {
					// next() must return the id that was just peeked; anything else breaks the
					// iterator's peek contract.
					if ( minWorklogId != iterator.next() ) {
						throw new AssertionError();
					}
					this.currentFilteredWorklogId = entryWorklogId;
					// The iterator is kept only if ids remain, so a later advanceNext with none
					// left goes straight to clearing.
					this.filteredWorklogIdsIterator = iterator.hasNext() ? iterator : null;

					return;
				}
				assert entryWorklogId > minWorklogId;

				iterator.advanceIfNeeded( entryWorklogId );
			}
			while ( iterator.hasNext() && this.unfiltered.hasEntry() );
		}

		// Reached when either the filtered ids or the issue's entries run out before a match.
		this.currentFilteredWorklogId = -1;
		this.filteredWorklogIdsIterator = null;
	}

}
