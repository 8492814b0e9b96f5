/*
 * For each segment, reads the issue id term of every buffered document and keeps it only if it is
 * in the filter set. Kept terms are parsed as long issue ids, and those bits are set in the
 * caller's bitset. SegmentBatchCollector does the per-segment buffering and calls collectSegment
 * once for each segment, so this class never sees single collect calls.
 */
package com.ixderix.rf.collect.common;

import com.ixderix.rf.collect.lucene.MandatoryTermReader;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.util.bitset.BatchIntBitsIterator;
import com.ixderix.rf.util.bitset.IntBitset;
import com.ixderix.rf.util.bitset.MutableBitset;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault({
		DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE,
		DefaultLocation.TYPE_ARGUMENT
})
public final class FilteredIssueIdTermsCollector extends SegmentBatchCollector {

	// Batch capacity for the bit iterator. The array is reused for every batch of every segment.
	private static final int BATCH_BUFFER_SIZE = 20;

	private final MutableBitset issueIds;
	private final Set<String> issueIdTermsFilter;
	private final MandatoryTermReader issueIdsReader;
	private final int[] batchBuffer;

	public FilteredIssueIdTermsCollector(final MutableBitset issueIds, final Set<@NonNull String> issueIdTermsFilter,
			final TermReadersFactory termReaders) {

		this.issueIdsReader = termReaders.issueIdTerms();
		this.issueIds = issueIds;
		this.issueIdTermsFilter = issueIdTermsFilter;

		this.batchBuffer = new int[BATCH_BUFFER_SIZE];
	}

	@Override
	protected void collectSegment(final @NonNull LeafReaderContext ctx, final IntBitset readerDocs) throws IOException {
		final int docsCount = readerDocs.cardinality();
		// A segment with no collected documents returns before the term reader is bound to it.
		if (0 == docsCount) {
			return;
		}

		this.issueIdsReader.setNextReader(ctx);
		try {
			final BatchIntBitsIterator iterator = readerDocs.batchIterator();
			final int[] buffer = this.batchBuffer;

			while (iterator.hasNext()) {
				final int count = iterator.nextBatch(buffer);
				for (int i = 0; i < count; i++) {
					final int readerDocId = buffer[i];

					final String docIssueIdTerm = this.issueIdsReader.getTerm(readerDocId);
					if (this.issueIdTermsFilter.contains(docIssueIdTerm)) {
						// Bits are set by issue id value, not by document id. For example, term
						// "10234" sets bit 10234. A term that does not parse as a long throws
						// NumberFormatException out of the segment.
						this.issueIds.set(Long.parseLong(docIssueIdTerm));
					}
				}
			}
		} finally {
			// Unbinding in finally releases the segment reader even when reading a term or parsing
			// one fails.
			this.issueIdsReader.clearReader();
		}
	}
}
