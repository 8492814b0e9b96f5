/*
 * A Lucene collector that writes the issue behind each collected document as a row of a
 * ResultsSheet. Subclasses implement getIssue to turn a segment-relative document id into an
 * Issue. The collector remembers the current segment from setNextReader and counts the rows
 * written. setNextReader must come before collect for each segment, because collect requires the
 * stored context to be non-null.
 */
package com.ixderix.rf.collect.export.results;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.collect.lucene.LuceneCollector;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Collector for filter results sheet rows. */
public abstract class ResultsRowsCollector
extends ReflectionToString
implements LuceneCollector {
	
	/** Sheet to which issue rows are collected. */
	private final ResultsSheet sheet;
	
	private @Nullable LeafReaderContext context;
	
	/** Count of records added to sheet. */
	private long hitCount;
	
	
	public ResultsRowsCollector(ResultsSheet sheet) {
		this.sheet = sheet;
	}


	@Override
	public final void setNextReader(@NonNull LeafReaderContext ctx) {
		this.context = ctx;
	}
	
	@Override
	public final void collect(int readerDocId) throws IOException {
		// readerDocId is relative to the segment set by the most recent setNextReader.
		this.sheet.collectIssueRow(this.getIssue(Utils.nn(this.context), readerDocId));
		
		// Incremented only after the row is written, so a failing row is not counted.
		hitCount++;
	}
	
	/**
	 * docId is relative to the given segment context, not an index-wide id.
	 */
	protected abstract Issue getIssue(@NonNull LeafReaderContext context, int docId)
			throws IOException;
	
	/**
	 * Once the context is cleared, any further collect call needs a new setNextReader first.
	 */
	@Override
	public final void endCollection() {
		// release reference to leaf ctx
		this.context = null;
	}
	
	public long hitCount() { return this.hitCount; }
	
}
