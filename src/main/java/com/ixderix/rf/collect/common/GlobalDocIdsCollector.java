/*
 * Records every collected document as a global doc id in a bitset. The id is the segment doc base
 * plus the reader-local id. create makes a fresh bitset, while into writes into one the caller
 * supplies and keeps reading. setNextReader must precede collect for each segment.
 */
package com.ixderix.rf.collect.common;

import com.ixderix.rf.collect.lucene.LuceneCollector;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.bitset.MutableBitset;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

public final class GlobalDocIdsCollector extends ReflectionToString implements LuceneCollector {
	private final MutableBitset docIdsBitset;
	/**
	 * Long.MIN_VALUE marks that no segment is active. endCollection restores it.
	 */
	private long docBase = Long.MIN_VALUE;

	private GlobalDocIdsCollector(final MutableBitset targetBitset) {
		this.docIdsBitset = targetBitset;
	}

	public static GlobalDocIdsCollector create() {
		return new GlobalDocIdsCollector(new MutableBitset());
	}

	public static GlobalDocIdsCollector into(final MutableBitset targetBitset) {
		return new GlobalDocIdsCollector(targetBitset);
	}

	@Override
	public void setNextReader(final @NonNull LeafReaderContext ctx) {
		this.docBase = ctx.docBase;
	}

	@Override
	public void collect(final int readerDocId) {
		// For example, doc base 2000 plus reader id 3 sets bit 2003.
		this.docIdsBitset.set(this.docBase + readerDocId);
	}

	public MutableBitset getBitset() {
		return this.docIdsBitset;
	}

	@Override
	public void endCollection() {
		this.docBase = Long.MIN_VALUE;
	}
}
