/*
 * Walks, one Lucene document at a time, the terms of a single field that look like key:value.
 * Adjacent terms that share the same key prefix form one worklog entry, whose index comes from the
 * entry index parser. Callers set a reader with setNextReader, pick a document with setNextDocId,
 * move forward with advanceToIndex, then read entryIndex and terms. The document's terms are read
 * on the first advance and cached, and clearDocId resets every cursor field together so one
 * instance can be reused across documents.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.collect.lucene.TermsReader;
import com.ixderix.rf.util.ReflectionToString;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Mutable to allow reusing across all documents. A list of attributes.
 */
public final class WorklogAttrIterator extends ReflectionToString {
	private final String luceneField;
	private final WorklogEntryIndexParser entryIndexParser;
	private final TermsReader termsReader;

	private int issueReaderDocId;

	@Nullable
	private List<String> cachedIssueTerms;
	private int issueTermsCount;

	// worklog entry index
	private int currentEntryIndex;

	/**
	 * Start of the current entry's term range and the position of ':' in its first term; that one
	 * separator position is reused for the whole group because every term in the group shares the
	 * prefix up to and including it.
	 */
	private int currentTermIndex;
	private int currentSeparatorIndex;

	/**
	 * Value array for the current entry, built on demand by terms() and dropped whenever the
	 * cursor moves or the document changes.
	 */
	private @NonNull String @Nullable [] currentAttrTerms;

	/**
	 * Exclusive end of the current entry's range in cachedIssueTerms; advanceEntry resumes
	 * scanning from here.
	 */
	private int nextTermIndex;

	public WorklogAttrIterator(String luceneField, WorklogEntryIndexParser entryIndexParser, TermReadersFactory readersFactory) {
		this.luceneField = luceneField;
		this.entryIndexParser = entryIndexParser;
		this.termsReader = readersFactory.luceneTerms(luceneField);
		clearDocId();
	}

	public final String getLuceneField() {
		return this.luceneField;
	}

	public final void setNextReader(@NonNull LeafReaderContext ctx) {
		termsReader.setNextReader(ctx);
		clearDocId();
	}

	public final void clearReader() {
		termsReader.clearReader();
		clearDocId();
	}

	public final void setNextDocId(int newIssueReaderDocId) {
		// Setting the same document twice in a row fails the assertion; any other id resets every
		// cursor field before it is stored.
		assert newIssueReaderDocId != this.issueReaderDocId : newIssueReaderDocId;
		clearDocId();
		this.issueReaderDocId = newIssueReaderDocId;
	}

	/**
	 * Returns to the not-yet-loaded state: -1 marks an unset document and cursor, and a null term
	 * cache makes the next advanceToIndex read the document's terms.
	 */
	public final void clearDocId() {
		// lazy load issue terms and attributes

		this.issueReaderDocId = -1;

		this.cachedIssueTerms = null;
		this.issueTermsCount = -1;

		// current worklog entry index

		this.currentEntryIndex = -1;

		this.currentTermIndex = -1;
		this.currentSeparatorIndex = -1;

		this.currentAttrTerms = null;

		this.nextTermIndex = -1;
	}

	/**
	 * Worklog entry index, 0-based.
	 */
	public final int entryIndex() {
		// Returns -1 before the first advance and once no entry at or after the requested index
		// remains.
		return this.currentEntryIndex;
	}

	/**
	 * Values of the current entry's terms, with the key prefix removed.
	 */
	public final @NonNull String[] terms() {
		// Callers must first check that entryIndex() is non-negative, because the range fields
		// only describe a found entry.
		assert currentEntryIndex >= 0;

		if (null != currentAttrTerms) {
			return currentAttrTerms;
		}

		final List<String> issueTerms = this.cachedIssueTerms;
		final int startIndex = this.currentTermIndex;
		final int endIndex = this.nextTermIndex;
		final int sepIndex = this.currentSeparatorIndex;
		assert (null != issueTerms) : this;
		assert (startIndex >= 0) : this;
		assert (endIndex > startIndex) : this;
		assert (sepIndex > 0) : this;
		assert (endIndex <= issueTerms.size()) : this;

		// Example: for the term "a:x" the separator is at 1, so the value starts at 2 and the
		// element is "x".
		final int valueIndex = sepIndex + 1;
		final int termsCount = this.nextTermIndex - this.currentTermIndex;
		final @NonNull String[] terms = new @NonNull String[termsCount];
		for (int i = 0, t = startIndex; i < termsCount; i++, t++) {
			String issueTerm = issueTerms.get(t);
			assert (issueTerm.length() >= valueIndex) : t + " @ " + this;
			terms[i] = issueTerm.substring(valueIndex);
		}
		this.currentAttrTerms = terms;
		return terms;
	}

	public final void advanceToIndex(final int minWorklogEntryIndex) throws IOException {
		assert (minWorklogEntryIndex >= 0) : minWorklogEntryIndex + " @ " + this;
		assert (issueReaderDocId >= 0) : this;

		if (null == this.cachedIssueTerms) {
			lazyInitEntry(minWorklogEntryIndex);
			assert (null == currentAttrTerms);
		} else {
			// Once loaded, the cursor only moves forward: a request at or below the current entry
			// keeps it and its cached values. An empty document is skipped here because
			// advanceEntry requires at least one term.
			if (this.issueTermsCount > 0 && this.currentEntryIndex < minWorklogEntryIndex) {
				advanceEntry(minWorklogEntryIndex);
				currentAttrTerms = null;
			}
		}
	}

	private final void lazyInitEntry(final int minWorklogEntryIndex) throws IOException {
		assert (null == this.cachedIssueTerms);
		assert (this.currentTermIndex < 0);

		final List<String> issueTerms = readIssueTerms(issueReaderDocId);
		this.cachedIssueTerms = issueTerms;
		this.issueTermsCount = issueTerms.size();
		// With no terms, both indices stay at 0 and currentEntryIndex stays -1, so the document
		// reports no entry.
		if (issueTermsCount > 0) {
			this.nextTermIndex = 0;
			advanceEntry(minWorklogEntryIndex);
		} else {
			this.nextTermIndex = 0;
			this.currentTermIndex = 0;
		}
	}

	private final List<String> readIssueTerms(int issueDocId) throws IOException {
		List<String> terms = termsReader.getTerms(issueDocId);

		// A missing term list is treated like an empty one, so the rest of the class never sees
		// null.
		if (null == terms) {
			return Collections.emptyList();
		} else {
			return terms;
		}
	}

	private final void advanceEntry(int minWorklogEntryIndex) {
		final List<String> issueTerms = this.cachedIssueTerms;
		final int termsCount = this.issueTermsCount;

		assert (null != issueTerms) : this;
		assert (termsCount > 0) : this;

		final int nextIndex = this.nextTermIndex;
		for (int i = nextIndex; i < termsCount; i++) {
			String issueTerm = issueTerms.get(i);

			// Terms without ':', with it at position 0, or whose prefix the parser maps to a
			// negative index are skipped one at a time.
			final int sepIndex = issueTerm.indexOf(':');
			if (sepIndex > 0) {
				final int entryIndex = this.entryIndexParser.parse(issueTerm, sepIndex);
				if (entryIndex >= 0) {
					// Grouping needs one entry's terms to be adjacent in the list; the compared
					// prefix includes the ':' so a key like "a" does not match terms of "ab".
					int j;
					// Find the end of the terms sharing this entry's key prefix
					for (j = i + 1; j < termsCount && issueTerms.get(j).regionMatches(0, issueTerm, 0, sepIndex + 1); j++)
						;

					// A minimum of 0 or less accepts the first valid entry. Example: with terms
					// a:x, a:y, b:z, where the parser gives 0 for a and 2 for b, advanceToIndex(1)
					// skips the a group (i becomes 1, then 2) and selects b with range 2 to 3.
					if (minWorklogEntryIndex <= 0 || minWorklogEntryIndex <= entryIndex) {
						currentSeparatorIndex = sepIndex;
						currentTermIndex = i;
						nextTermIndex = j;
						currentEntryIndex = entryIndex;
						return;
					}

					// Skip all terms of this entry
					i = j - 1; // Because we will increment in for
				}
			}
		}

		// No matching entry, so point to after-the-end position
		currentTermIndex = nextTermIndex = issueTermsCount;
		// Placing both indices at the end keeps later advances from rescanning, and entryIndex()
		// then reports -1.
		currentSeparatorIndex = -1;
		currentEntryIndex = -1;
	}
}
