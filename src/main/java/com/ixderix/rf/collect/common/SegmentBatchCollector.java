/*
 * Buffers the reader-local ids collected for the current segment and hands them to collectSegment
 * as one batch. This happens when the next segment starts or when collection ends. Each segment is
 * processed only after all of its documents are collected, so processing runs one segment behind
 * setNextReader. The bitset is shared across segments and cleared after every flush.
 */
package com.ixderix.rf.collect.common;

import com.atlassian.jira.issue.search.SearchException;
import com.ixderix.rf.collect.lucene.LuceneCollector;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.bitset.IntBitset;
import com.ixderix.rf.util.bitset.MutableIntBitset;

import java.io.IOException;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class SegmentBatchCollector extends ReflectionToString implements LuceneCollector {

	private final MutableIntBitset contextDocs = MutableIntBitset.create();
	private @Nullable LeafReaderContext currentContext;

	@Override
	public final void setNextReader(final @NonNull LeafReaderContext ctx) throws IOException {

		final @Nullable LeafReaderContext previousContext = this.currentContext;
		// The first call has no earlier segment to flush.
		if (null != previousContext) {
			try {
				this.collectSegment(previousContext, this.contextDocs);
			} finally {
				// Cleared in finally so ids from a failed segment never carry into the next
				// segment.
				this.contextDocs.clearAll();
			}
		}

		this.currentContext = ctx;
	}

	@Override
	public final void collect(final int readerDocId) {
		this.contextDocs.set(readerDocId);
	}

	/**
	 * Subclasses <b>must</b> invoke super implementation - that is how last segment
	 * gets processed. <b>NB:</b> In case of any exception subclass implementation
	 * should still pass control to superclass.
	 *
	 */
	@Override
	@OverridingMethodsMustInvokeSuper
	public void endCollection() throws SearchException {
		final @Nullable LeafReaderContext finalContext = this.currentContext;
		if (null != finalContext) {
			try {
				this.collectSegment(finalContext, this.contextDocs);
			} catch (final IOException e) {
				// The IOException is wrapped because endCollection may only throw SearchException.
				throw new SearchException(e);
			} finally {
				this.contextDocs.clearAll();
				// Clearing the context makes any later endCollection call a no-op.
				this.currentContext = null;
			}
		}
	}

	protected abstract void collectSegment(@NonNull LeafReaderContext ctx, final IntBitset readerDocs) throws IOException;
}
