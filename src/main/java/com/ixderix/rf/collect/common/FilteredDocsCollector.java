/*
 * Wraps another collector so that it only receives documents whose global id, the segment doc base
 * plus the reader-local id, is set in a filter bitset. setNextReader must run before collect for
 * each segment, because collect adds the stored doc base to every id. endCollection hands off to
 * the wrapped collector and then resets the doc base to its sentinel.
 */
package com.ixderix.rf.collect.common;

import com.atlassian.jira.issue.search.SearchException;
import com.ixderix.rf.collect.lucene.LuceneCollector;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.bitset.Bitset;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public final class FilteredDocsCollector<F extends LuceneCollector> extends ReflectionToString implements LuceneCollector {

	private final Bitset filterBitset;
	private final F wrappedCollector;
	/**
	 * Long.MIN_VALUE means no segment is active. setNextReader replaces it and endCollection
	 * restores it.
	 */
	private long docBase = Long.MIN_VALUE;

	private FilteredDocsCollector(final Bitset filteredDocIds, final F filteredDocsCollector) {
		this.filterBitset = filteredDocIds;
		this.wrappedCollector = filteredDocsCollector;
	}

	public static <F extends LuceneCollector> FilteredDocsCollector<F> wrap(final Bitset filteredDocIds,
			final F filteredDocsCollector) {

		return new FilteredDocsCollector<>(filteredDocIds, filteredDocsCollector);
	}

	@Override
	public void setNextReader(final LeafReaderContext ctx) throws IOException {
		this.wrappedCollector.setNextReader(ctx);
		this.docBase = ctx.docBase;
	}

	@Override
	public void collect(final int readerDocId) throws IOException {
		// For example, doc base 1000 and reader id 5 give global id 1005. The wrapped collector
		// gets the local id 5 only if bit 1005 is set.
		final long globalDocID = this.docBase + readerDocId;
		if (this.filterBitset.get(globalDocID)) {
			this.wrappedCollector.collect(readerDocId);
		}
	}

	@Override
	public void endCollection() throws SearchException {
		this.wrappedCollector.endCollection();
		this.docBase = Long.MIN_VALUE;
	}

	public F getFilteredCollector() {
		return this.wrappedCollector;
	}
}
