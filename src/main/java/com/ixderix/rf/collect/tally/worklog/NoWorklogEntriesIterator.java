/*
 * Worklog entry iterator that never yields an entry: reader and doc changes do nothing, and
 * hasEntry is always false. Callers may read ids or terms, or advance, only while an entry exists,
 * so those operations throw AssertionError here even when assertions are disabled. It still holds
 * the expected Lucene field names, so getTermsSupplier can assert that the requested field is one
 * of them.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.util.ReflectionToString;

import java.util.Set;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class NoWorklogEntriesIterator
		extends ReflectionToString
		implements WorklogEntryIterator {

	/**
	 * Field names this iterator is set up for; getTermsSupplier asserts against them.
	 */
	private final Set< String > luceneFields;

	public NoWorklogEntriesIterator( final Set< String > luceneFields ) {
		super();

		this.luceneFields = luceneFields;
	}

	/** 
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#getTermsSupplier(java.lang.String)
	 */
	@Override
	public Supplier< @NonNull String @Nullable [] > getTermsSupplier( final String luceneField ) {
		assert this.luceneFields.contains( luceneField ) : luceneField + " !@ " + this.luceneFields;
		// The supplier itself can be built, but any call to it fails, because no entry is ever
		// current.
		return () -> {
			throw new AssertionError( luceneField + " @ " + this );
		};
	}

	/** 
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#setNextReader(org.apache.lucene.index.LeafReaderContext)
	 */
	@Override
	public void setNextReader( @NonNull final LeafReaderContext ctx ) {
		// nop

	}

	/** 
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#clearReader()
	 */
	@Override
	public void clearReader() {
		// nop
	}

	/** 
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#setNextDocId(int)
	 */
	@Override
	public void setNextDocId( final int issueReaderDocId ) {
		// nop
	}

	/** 
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#clearDocId()
	 */
	@Override
	public void clearDocId() {
		// nop
	}

	/** 
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#hasEntry()
	 */
	@Override
	public boolean hasEntry() {
		return false;
	}

	/** 
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#worklogId()
	 */
	@Override
	public long worklogId() {
		throw new AssertionError( this );
	}

	@Override
	public void advanceNext() {
		throw new AssertionError( this );
	}

}
