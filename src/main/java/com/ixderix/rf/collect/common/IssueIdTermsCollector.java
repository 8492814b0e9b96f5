/*
 * Gathers the issue id term of every collected document into a stream builder, segment by segment,
 * keeping duplicates and order. The terms can be read only after endCollection. That call lets the
 * superclass flush the last buffered segment before the collection is marked as ended.
 */
package com.ixderix.rf.collect.common;

import com.atlassian.jira.issue.search.SearchException;
import com.ixderix.rf.collect.lucene.MandatoryTermReader;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.util.bitset.BatchIntBitsIterator;
import com.ixderix.rf.util.bitset.IntBitset;

import java.io.IOException;
import java.util.stream.Stream;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

public final class IssueIdTermsCollector extends SegmentBatchCollector {

	private static final int BATCH_BUFFER_SIZE = 20;

	private final MandatoryTermReader issueIdsReader;
	private final Stream.Builder<String> issueIdTerms;
	private final int[] batchBuffer;

	/**
	 * Set only after super.endCollection returns normally. If flushing the last segment throws,
	 * getIssueIdTerms keeps refusing.
	 */
	private boolean collectionEnded;

	public IssueIdTermsCollector(final TermReadersFactory termReaders) {
		this.issueIdsReader = termReaders.issueIdTerms();
		this.issueIdTerms = Stream.builder();
		this.batchBuffer = new int[BATCH_BUFFER_SIZE];
	}

	public static IssueIdTermsCollector create(final TermReadersFactory termReaders) {
		return new IssueIdTermsCollector(termReaders);
	}

	@Override
	protected void collectSegment(final @NonNull LeafReaderContext ctx, final IntBitset readerDocs) throws IOException {
		final int docsCount = readerDocs.cardinality();
		// An empty segment returns before the reader is bound.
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
					this.issueIdTerms.accept(docIssueIdTerm);
				}
			}
		} finally {
			// The reader is unbound in finally, so an exception while reading terms still releases
			// it.
			this.issueIdsReader.clearReader();
		}
	}

	@Override
	public void endCollection() throws SearchException {
		super.endCollection();
		// Must come after the super call, because that call is what adds the final segment's
		// terms.
		this.collectionEnded = true;
	}

	public Stream<String> getIssueIdTerms() throws IllegalStateException {
		if (!this.collectionEnded) {
			throw new IllegalStateException("Collection not ended yet");
		}
		// Stream.Builder.build may be called only once. A second call to this method throws
		// IllegalStateException from the builder.
		return this.issueIdTerms.build();
	}
}
