/*
 * Collects, segment by segment, the worklog IDs of the documents it is given into a
 * caller-supplied bitset, and their issue ID terms into a caller-supplied set. For each segment,
 * collectSegment points both term readers at the segment and walks the doc IDs in batches of up to
 * 100. It reads each document's worklog ID term and, when one is present, its issue ID term, then
 * detaches both readers in a finally block.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.collect.common.SegmentBatchCollector;
import com.ixderix.rf.collect.lucene.MandatoryTermReader;
import com.ixderix.rf.collect.lucene.TermReader;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.util.bitset.BatchIntBitsIterator;
import com.ixderix.rf.util.bitset.IntBitset;
import com.ixderix.rf.util.bitset.MutableBitset;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

/**
 *	A doc ids collector that populates one bitset containing all worklog IDs of all documents collected, and a set containing the
 *	corresponding issue ID terms of those worklogs, by reading the given worklog ID field together with the issue ID field of each
 *	document.
 */
final public class WorklogIdIssueIdTermsCollector extends SegmentBatchCollector {
	/*== Constants ========================================================================================================================*/

	private final static int BATCH_BUFFER_SIZE = 100;

	/*== Instance variables ===============================================================================================================*/

	private final MutableBitset collectedWorklogIds;
	private final Set<String> collectedIssueIdTerms;
	private final MandatoryTermReader issueIdsReader;
	private final TermReader worklogIdsReader;
	/**
	 * A single buffer is reused for every batch of every segment, so one instance must not run
	 * collectSegment on two segments at the same time.
	 */
	private final int[] batchBuffer = new int[BATCH_BUFFER_SIZE];

	/*== Constructors =====================================================================================================================*/

	public WorklogIdIssueIdTermsCollector( final String worklogIdField, MutableBitset worklogIds, Set<String> issueIdTerms,
			final TermReadersFactory termReaders )
	{ super();
		// The fields keep the references the caller passed, so the caller's bitset and set are
		// filled in place.
		collectedWorklogIds = worklogIds;
		collectedIssueIdTerms = issueIdTerms;
		issueIdsReader = termReaders.issueIdTerms();
		worklogIdsReader = termReaders.luceneTerm( worklogIdField );
	}

	/*== Collection =======================================================================================================================*/

	/*
	 * @see com.ixderix.rf.collect.common.SegmentBatchCollector#collectSegment(org.apache.lucene.index.LeafReaderContext
	 * 		,com.ixderix.rf.util.bitset.IntBitset)
	 */
	@Override
	@SuppressWarnings("null")
	protected void collectSegment( final @NonNull LeafReaderContext ctx, final IntBitset readerDocs ) throws IOException {
		final int docsCount = readerDocs.cardinality();

		// A segment with no documents returns before either reader is touched.
		if( 0 == docsCount )
			return;

		try {
			// Both readers must be pointed at this segment before getTerm is called. The finally
			// block detaches them even when reading throws.
			issueIdsReader.setNextReader( ctx );
			worklogIdsReader.setNextReader( ctx );

			final BatchIntBitsIterator iterator = readerDocs.batchIterator();
			final int[] buffer = batchBuffer;

			while( iterator.hasNext() ) {
				// Only the first count entries of buffer are valid for this batch.
				final int count = iterator.nextBatch( buffer );

				for( int i = 0; i < count; i++ ) {
					final int readerDocId = buffer[i];
					final String worklogIdTerm = worklogIdsReader.getTerm( readerDocId );

					// Documents without a worklog ID term are skipped.
					if( null != worklogIdTerm )
						try {
							final String issueIdTerm = issueIdsReader.getTerm( readerDocId );
							// A term such as "123" gives 123. A term that is not an unsigned
							// decimal number throws NumberFormatException, and because that
							// happens before set and add, the document is skipped with neither
							// collection changed.
							final long worklogId = Long.parseUnsignedLong( worklogIdTerm );

							collectedWorklogIds.set( worklogId );
							collectedIssueIdTerms.add( issueIdTerm );
						} catch( final RuntimeException e ) {
							// Just skip such records
						}
				}
			}
		} finally {
			issueIdsReader.clearReader();
			worklogIdsReader.clearReader();
		}
	}
}
