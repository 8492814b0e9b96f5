/*
 * For each segment, reads the issue id term of every buffered document. When the term is in the
 * filter set, it sets that document's global id in the caller's bitset. Unlike the issue-id
 * variant, the bit records where the matching document sits in the index, not the issue id itself.
 * SegmentBatchCollector calls collectSegment once per segment with that segment's reader-local
 * ids.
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
public final class FilteredIssueIdTermsDocCollector extends SegmentBatchCollector {

	// Batch capacity for the bit iterator. The array is reused across all batches and segments.
	private static final int BATCH_BUFFER_SIZE = 20;

	private final MutableBitset issueDocumentIds;
	private final Set<String> issueIdTermsFilter;
	private final MandatoryTermReader issueIdsReader;
	private final int[] batchBuffer;

	public FilteredIssueIdTermsDocCollector(final MutableBitset issueDocumentIds, final Set<@NonNull String> issueIdTermsFilter,
			final TermReadersFactory termReaders) {

		this.issueIdsReader = termReaders.issueIdTerms();
		this.issueDocumentIds = issueDocumentIds;
		this.issueIdTermsFilter = issueIdTermsFilter;

		this.batchBuffer = new int[BATCH_BUFFER_SIZE];
	}

	@Override
	protected void collectSegment(final @NonNull LeafReaderContext ctx, final IntBitset readerDocs) throws IOException {
		final int docsCount = readerDocs.cardinality();
		// An empty segment returns before the term reader is bound to it.
		if (0 == docsCount) {
			return;
		}

		// Held as a long so the sum with the int reader id is computed in long arithmetic.
		final long docBase = ctx.docBase;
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
						// For example, doc base 500 and reader id 7 set global bit 507, provided
						// the document's issue id term is in the filter.
						this.issueDocumentIds.set(docBase + readerDocId);
					}
				}
			}
		} finally {
			// The reader is unbound in finally, so a failure part-way through a segment still
			// releases it.
			this.issueIdsReader.clearReader();
		}
	}
}
