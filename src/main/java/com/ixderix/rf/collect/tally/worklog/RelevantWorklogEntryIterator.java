/*
 * Gates another worklog entry iterator with a per-document predicate. For issue docs the predicate
 * rejects, the inner iterator is not moved and hasEntry reports false. Reader changes go to both
 * the inner iterator and the predicate, so both resolve the same reader-local doc ids. Once a doc
 * is relevant, ids, terms and advancing all come from the inner iterator.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.util.ReflectionToString;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault( { DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE } )
public final class RelevantWorklogEntryIterator
		extends ReflectionToString
		implements WorklogEntryIterator {

	private final WorklogEntryIterator unfiltered;

	private final LuceneDocPredicate docPredicate;

	private long docBase = Long.MIN_VALUE;

	// Whether the current doc passed the predicate; reset to false on every reader or doc change.
	private boolean isRelevant;

	public RelevantWorklogEntryIterator( final WorklogEntryIterator unfiltered,
			final LuceneDocPredicate docPredicate ) {

		this.unfiltered = unfiltered;
		this.docPredicate = docPredicate;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#getTermsSupplier(java.lang.String)
	 */
	@Override
	public Supplier< @NonNull String @Nullable [] > getTermsSupplier(
			final String luceneField ) {
		final Supplier< @NonNull String @Nullable [] > unfilteredTerms = this.unfiltered.getTermsSupplier( luceneField );
		// The check matters here: after a rejected doc the inner iterator may still sit on an
		// earlier doc's entries.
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
		this.docPredicate.setNextReader( ctx );

		this.docBase = ctx.docBase;
		this.isRelevant = false;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#clearReader()
	 */
	@Override
	public void clearReader() {
		this.unfiltered.clearReader();
		this.docPredicate.clearReader();

		this.docBase = Long.MIN_VALUE;
		this.isRelevant = false;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#setNextDocId(int)
	 */
	@Override
	public void setNextDocId( final int readerDocId ) throws IOException {
		// A rejected doc leaves the inner iterator where it was; isRelevant hides that stale state
		// from hasEntry.
		if ( this.docPredicate.relevantForDoc( readerDocId ) ) {
			this.isRelevant = true;
			this.unfiltered.setNextDocId( readerDocId );
		} else {
			this.isRelevant = false;
		}
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#clearDocId()
	 */
	@Override
	public void clearDocId() {
		this.unfiltered.clearDocId();
		this.isRelevant = false;
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#hasEntry()
	 */
	@Override
	public boolean hasEntry() {
		// Both must hold: the doc was relevant and the inner iterator still has an entry.
		return this.isRelevant && this.unfiltered.hasEntry();
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#worklogId()
	 */
	@Override
	public long worklogId() throws IOException {
		assert this.hasEntry();
		return this.unfiltered.worklogId();
	}

	@Override
	public void advanceNext() throws IOException {
		assert this.hasEntry();

		// The inner iterator may run out here; hasEntry then turns false while isRelevant stays
		// true.
		this.unfiltered.advanceNext();
	}

}
