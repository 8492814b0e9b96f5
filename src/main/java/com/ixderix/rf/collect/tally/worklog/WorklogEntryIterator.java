/*
 * Declares a cursor over worklog entries in a Lucene index. A caller selects a leaf reader and
 * then a document id, and walks that document's entries through hasEntry, worklogId and
 * advanceNext. The clear methods drop the current reader or document.
 */
package com.ixderix.rf.collect.tally.worklog;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface WorklogEntryIterator {

	/**
	 * The returned supplier may yield a null array, as its type annotation allows.
	 */
	public Supplier<@NonNull String @Nullable []> getTermsSupplier(String field);

	public void setNextReader(@NonNull LeafReaderContext reader);

	public void clearReader();

	public void setNextDocId(int docId) throws IOException;

	/**
	 * Set a null document as the current set.
	 */
	public void clearDocId();

	public boolean hasEntry();

	public long worklogId() throws IOException;

	public void advanceNext() throws IOException;

}
