/*
 * Walks the worklog entries of one issue document by pairing a worklog-id iterator with one
 * attribute iterator per Lucene field. The id iterator drives the walk, and after each move its
 * entry index is pushed to every attribute iterator. An attribute's terms count as current only
 * when that iterator sits on the same index. Field names are kept sorted beside their iterators,
 * so getTermsSupplier can find a field once by binary search and return a cheap supplier. An entry
 * index of -1 means there is no entry.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class UnfilteredWorklogEntryIterator
		extends ReflectionToString
		implements WorklogEntryIterator {

	private final WorklogIdIterator idIterator;

	/**
	 * Sorted field names; position i matches attrIterators[i].
	 */
	private final @NonNull String @NonNull [] luceneFields;

	private final WorklogAttrIterator @NonNull [] attrIterators;

	/**
	 * Entry index taken from the id iterator, or -1 when there is no entry.
	 */
	private int currentEntryIndex = -1;

	public UnfilteredWorklogEntryIterator( final WorklogIdIterator idIterator,
			final Collection< WorklogAttrIterator > attrIterators ) {
		super();

		this.idIterator = idIterator;

		if ( attrIterators.isEmpty() ) {
			this.luceneFields = new @NonNull String @NonNull [ 0 ];
			this.attrIterators = new WorklogAttrIterator @NonNull [ 0 ];
		} else {
			// Keyed by each attribute iterator's Lucene field.
			final Map< @NonNull String, @NonNull WorklogAttrIterator > index = Utils.uniqueIndex( attrIterators, WorklogAttrIterator::getLuceneField );

			this.luceneFields = index.keySet()
					.toArray( new @NonNull String @NonNull [ 0 ] );
			// Sorting is what allows binary search in getTermsSupplier; the loop below puts the
			// iterators in the same order.
			Arrays.sort( this.luceneFields );

			this.attrIterators = new WorklogAttrIterator @NonNull [ this.luceneFields.length ];
			for ( int i = 0; i < this.luceneFields.length; i++ ) {
				this.attrIterators[ i ] = index.get( this.luceneFields[ i ] );
			}

		}
	}

	/**
	 * @see com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator#getTermsSupplier(java.lang.String)
	 */
	@Override
	public Supplier< @NonNull String @Nullable [] > getTermsSupplier(
			final String luceneField ) {

		// A field not given at construction yields a negative index; with assertions off, the
		// array access below then throws ArrayIndexOutOfBoundsException.
		final int attrIndex = Arrays.binarySearch( this.luceneFields, luceneField );
		assert attrIndex >= 0 : luceneField;

		final WorklogAttrIterator attrIterator = this.attrIterators[ attrIndex ];
		return () -> {
			assert this.hasEntry() : luceneField;

			// If the attribute iterator's index differs from the current entry index, it has no
			// value for this entry, so null is returned instead of another entry's terms.
			if ( attrIterator.entryIndex() == this.currentEntryIndex ) {
				return attrIterator.terms();
			}
			return null;
		};
	}

	@Override
	public void setNextReader( @NonNull final LeafReaderContext ctx ) {
		this.idIterator.setNextReader( ctx );

		for ( final WorklogAttrIterator attrIterator : this.attrIterators ) {
			attrIterator.setNextReader( ctx );
		}
	}

	@Override
	public void clearReader() {
		this.idIterator.clearReader();

		for ( final WorklogAttrIterator attrIterator : this.attrIterators ) {
			attrIterator.clearReader();
		}
	}

	@Override
	public void setNextDocId( final int issueReaderDocId ) throws IOException {
		this.idIterator.setNextDocId( issueReaderDocId );
		if ( this.idIterator.hasEntry() ) {
			// Each attribute iterator is positioned on the same doc and then moved to the id
			// iterator's first entry index.
			final int entryIndex = this.currentEntryIndex = this.idIterator.entryIndex();
			assert entryIndex >= 0;

			for ( final WorklogAttrIterator attrIterator : this.attrIterators ) {
				attrIterator.setNextDocId( issueReaderDocId );
				attrIterator.advanceToIndex( entryIndex );
			}
		} else {
			this.currentEntryIndex = -1;
		}
	}

	@Override
	public void clearDocId() {
		this.idIterator.clearDocId();

		for ( final WorklogAttrIterator attrIterator : this.attrIterators ) {
			attrIterator.clearDocId();
		}

		this.currentEntryIndex = -1;
	}

	@Override
	public boolean hasEntry() {
		return this.currentEntryIndex >= 0;
	}

	@Override
	public long worklogId() throws IOException {
		assert this.hasEntry() : this;

		return this.idIterator.worklogId();
	}

	@Override
	public void advanceNext() throws IOException {
		assert this.hasEntry();

		this.idIterator.advanceNext();
		if ( this.idIterator.hasEntry() ) {
			final int entryIndex = this.currentEntryIndex = this.idIterator.entryIndex();
			for ( final WorklogAttrIterator attrIterator : this.attrIterators ) {
				attrIterator.advanceToIndex( entryIndex );
			}
		} else {
			// Out of entries: the attribute iterators are cleared too, so none keeps a stale
			// position for this doc.
			this.currentEntryIndex = -1;
			for ( final WorklogAttrIterator attrIterator : this.attrIterators ) {
				attrIterator.clearDocId();
			}
		}
	}

	/**
	 * Skips the id iterator forward by worklog id, as the filtered merge needs, then syncs the
	 * attribute iterators the same way advanceNext does.
	 */
	public void advanceTo( final long minWorklogId ) throws IOException {
		this.idIterator.advanceTo( minWorklogId );
		if ( this.idIterator.hasEntry() ) {
			final int entryIndex = this.currentEntryIndex = this.idIterator.entryIndex();
			for ( final WorklogAttrIterator attrIterator : this.attrIterators ) {
				attrIterator.advanceToIndex( entryIndex );
			}
		} else {
			this.currentEntryIndex = -1;
			for ( final WorklogAttrIterator attrIterator : this.attrIterators ) {
				attrIterator.clearDocId();
			}
		}
	}

}
