/*
 * Walks the values of a multi-valued worklog ID field for one document at a time within one index
 * segment. Callers use setNextReader for a segment and setNextDocId for a document. They then use
 * hasEntry, worklogId, entryIndex, advanceNext or advanceTo, and finally clearReader. A document's
 * terms are read lazily on the first hasEntry or advanceTo call, then parsed one at a time by the
 * WorklogIdParser, which skips terms it cannot parse. A value of -1 in the state fields means no
 * document or nothing loaded yet.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.collect.lucene.TermsReader;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 *	Iterates worklog IDs of a Jira issue Lucene documents one by one.
 * 	<p>
 *	"Lucene documents" argument is used in a loose fashion here: the worklog ID field is multi-valued, i.e. for each document
 * 	there are {@linkplain #hasEntry() zero or more} index entries.
 */
@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class WorklogIdIterator extends ReflectionToString {
	/*== Instance Variables ===============================================================================================*/

	private final String luceneField;
	private final WorklogIdParser worklogIdParser;
	private final TermsReader termsReader;

	// -1 means no document. clearDocId resets this field and all the fields below whenever the
	// document or segment changes.
	private int issueReaderDocId;
	private @Nullable List<String> cachedIssueWorklogIdTerms;
	private int cachedIssueWorklogIdTermsCount;
	private int currentEntryIndex;
	private long currentWorklogId;
	// Position where the next scan starts; it equals the term count once the terms are used up.
	private int nextEntryIndex;

	/*== Constructors =====================================================================================================*/

	public WorklogIdIterator( final String luceneField, final WorklogIdParser worklogIdParser, final TermReadersFactory readerFactory ) {
		super();

		this.luceneField = luceneField;
		this.worklogIdParser = worklogIdParser;
		this.termsReader = readerFactory.luceneTerms( luceneField );
		clearDocId();
	}

	/*== Getters and Setters ==============================================================================================*/

	public final String getLuceneField() {
		return luceneField;
	}

	/*== Lifecycle ========================================================================================================*/

	public void setNextReader( final @NonNull LeafReaderContext ctx ) {
		clearDocId();
		termsReader.setNextReader( ctx );
	}

	public void clearReader() {
		clearDocId();
		termsReader.clearReader();
	}

	/*== Iteration ========================================================================================================*/

	public final void setNextDocId( final int newIssueReaderDocId ) {
		// Setting the same doc ID twice in a row fails this assertion; a clearDocId call in
		// between makes it valid again.
		assert newIssueReaderDocId != this.issueReaderDocId: newIssueReaderDocId;

		clearDocId();
		this.issueReaderDocId = newIssueReaderDocId;
	}

	public final void clearDocId() {
		issueReaderDocId = -1;

		cachedIssueWorklogIdTerms = null;
		cachedIssueWorklogIdTermsCount = -1;
		currentEntryIndex = -1;
		currentWorklogId = -1;
		nextEntryIndex = -1;
	}

	public final boolean hasEntry() throws IOException {
		assert issueReaderDocId >= 0: this;

		// The first call on a document loads its terms with no lower bound, passing 0.
		if( null == cachedIssueWorklogIdTerms )
			lazyInitEntry( 0 );

		assert cachedIssueWorklogIdTermsCount >= 0: this;
		assert currentEntryIndex >= 0: this;

		// Returns false for a document with no terms, or once the scan has passed the last term.
		return cachedIssueWorklogIdTermsCount > 0 && currentEntryIndex < cachedIssueWorklogIdTermsCount;
	}

	public final int entryIndex() throws IOException {
		assert hasEntry(): this;

		return currentEntryIndex;
	}

	// With assertions off nothing gets loaded here, so callers must call hasEntry or advanceTo
	// first, or they get the -1 set by clearDocId.
	public final long worklogId() throws IOException {
		assert hasEntry(): this;

		return currentWorklogId;
	}

	public final void advanceNext() throws IOException {
		assert hasEntry(): this;

		// A bound of -1 means no lower bound, so the next parsable term after the current one is
		// taken whatever its value.
		advanceEntry( -1 );
	}

	public final void advanceTo( long minWorklogId ) throws IOException {
		assert minWorklogId >= 0: minWorklogId + " @ " + this;
		assert issueReaderDocId >= 0: this;

		// Moves only forward. An iterator already at or above minWorklogId stays where it is, and
		// an exhausted one stays exhausted.
		if( null == cachedIssueWorklogIdTerms )
			lazyInitEntry( minWorklogId );
		else
			if( hasEntry() && currentWorklogId < minWorklogId )
				advanceEntry( minWorklogId );
	}

	/*== Implementation ===================================================================================================*/

	private final List<@NonNull String> readIssueWorklogIdTerms( final int issueReaderDocId ) throws IOException {
		// A null term list from the reader is treated as an empty list.
		return Utils.defaultIfNull( termsReader.getTerms( issueReaderDocId ), Collections.emptyList() );
	}

	private final void lazyInitEntry( final long minWorklogId ) throws IOException {
		assert null == cachedIssueWorklogIdTerms;
		assert currentEntryIndex < 0;

		final List<String> worklogIdTerms = cachedIssueWorklogIdTerms = readIssueWorklogIdTerms( issueReaderDocId );
		cachedIssueWorklogIdTermsCount = worklogIdTerms.size();

		if( cachedIssueWorklogIdTermsCount > 0 ) {
			nextEntryIndex = 0;
			advanceEntry( minWorklogId );
		}
		else {
			// An empty document still sets currentEntryIndex to 0, so the assertions in hasEntry
			// pass and hasEntry returns false.
			nextEntryIndex = 0;
			currentEntryIndex = 0;
		}
	}

	private final void advanceEntry( final long minWorklogId ) {
		final List<String> worklogIdTerms = cachedIssueWorklogIdTerms;
		final int termsCount = cachedIssueWorklogIdTermsCount;

		assert null != worklogIdTerms: this;
		assert termsCount > 0: this;

		// Example: terms parsing to 5, null and 12 with advanceTo(10) on a fresh document. The
		// scan skips index 0 (5 < 10) and index 1 (unparsable) and stops at index 2 with worklogId
		// 12 and nextEntryIndex 3. A later advanceNext then finds nothing.
		for( int nextIndex = nextEntryIndex, i = nextIndex; i < termsCount; i++ ) {
			final String worklogIdTerm = worklogIdTerms.get( i );
			final Long worklogId = worklogIdParser.parse( worklogIdTerm );

			if( null != worklogId )
				if( minWorklogId <= 0 || minWorklogId <= worklogId ) {
					currentEntryIndex = i;
					nextEntryIndex = i + 1;
					currentWorklogId = worklogId;

					return;
				}
		}

		// No match: both indexes move to the end, so hasEntry becomes false and later scans do
		// nothing.
		nextEntryIndex = termsCount;
		currentEntryIndex = termsCount;
		currentWorklogId = -1;
	}
}
