package com.ixderix.rf.collect.controller;

import static com.ixderix.rf.util.Utils.nn;

import com.atlassian.jira.issue.search.SearchException;
import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.collect.common.SegmentBatchCollector;
import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.filters.options.DynamicOptionsLuceneHandler;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.bitset.BatchIntBitsIterator;
import com.ixderix.rf.util.bitset.IntBitset;
import com.ixderix.rf.util.bitset.IntBitsetView;
import com.ixderix.rf.util.bitset.MutableIntBitset;
import com.ixderix.rf.util.bitset.PeekableIntBitsIterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * Gathers the set of distinct terms of the matched documents for each Lucene field of a list of
 * dynamic option handlers.
 *
 * <p>After collection, {@link #getTermsByLuceneField()} returns the distinct terms for each Lucene
 * field given to the constructor whose number of terms did not exceed the limit. A {@code null}
 * term stands for matched documents without terms that count as an empty value.
 */
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
        DefaultLocation.RETURN_TYPE})
public final class OptionTermsCollector extends SegmentBatchCollector {
    // A field's term set is dropped once it holds more distinct values than maxTermsPerField, and
    // the field is left out of the result.
    private static final Logger log = Utils.getLogger(OptionTermsCollector.class);


    /**
     * limit of distinct values per field.
     */
    private final int maxTermsPerField;

    /**
     * the distinct Lucene fields of the option handlers, sorted by name
     */
    protected final @NonNull String[] luceneFields;
    /** field number in {@link #luceneFields} -> true once too many terms were encountered */
    protected final boolean[] fieldNotCollected;
    /** field number in {@link #luceneFields} -> predicate for docs without terms that count as empty value */
    protected final @NonNull LuceneDocPredicate[] noTermsMeansEmptyValue;
    /** field number in {@link #luceneFields} -> term strings */
    protected final @Nullable Set<@Nullable String>[] collectedTermSets;

    /** null unless assigned in {@link #endCollection()} -- use {@link #getTermsByLuceneField()} */
    private @Nullable ImmutableMap<@NonNull String, @NonNull Set<@Nullable String>> termsByLuceneField;

    private int hitCount;

    /**
     * Creates a new collector that drops a field from {@link #getTermsByLuceneField()} once it has
     * more than {@code maxTermsPerField} distinct values.
     * @param optionHandlers the dynamic filters to collect values for
     * @param luceneHelper used to obtain each handler's predicate for documents without terms
     * @param maxTermsPerField limits fields to hold at most this many options
     */
    public OptionTermsCollector(final @NonNull List<@NonNull DynamicOptionsLuceneHandler> optionHandlers,
            final @NonNull LuceneReaderHelper luceneHelper,
            final int maxTermsPerField) {
        // These checks run only with assertions enabled; an empty handler list gives an empty
        // result map.
        assert !optionHandlers.isEmpty();
        assert maxTermsPerField > 0 : maxTermsPerField;
        this.maxTermsPerField = maxTermsPerField;

        final Map<@NonNull String, @NonNull DynamicOptionsLuceneHandler> indexedHandlers = new HashMap<>();
        for (final DynamicOptionsLuceneHandler handler : optionHandlers) {
            /* handlers sharing a Lucene field must agree on their no-terms predicate */
            indexedHandlers.compute(handler.getLuceneField(), (String field, @Nullable DynamicOptionsLuceneHandler existing) -> {
                if (null == existing) {
                    return handler;
                }
                final LuceneDocPredicate existingFilter = existing.getNoTermsMeansEmptyValuePredicate(luceneHelper);
                final LuceneDocPredicate handlerFilter = handler.getNoTermsMeansEmptyValuePredicate(luceneHelper);

                // This throws AssertionError directly, so a conflict fails even with assertions
                // disabled.
                if (ObjectUtils.<LuceneDocPredicate>notEqual(existingFilter, handlerFilter)) {
                    throw new AssertionError(existingFilter + " != " + handlerFilter + " @ " + existing + " != " + handler);
                }
                return existing;
            });
        }
        /* The indexedHandlers map is keyed by Lucene field name; fields are ordered by name. */
        this.luceneFields = indexedHandlers.keySet().stream().sorted().toArray(String[]::new);
        fieldNotCollected = new boolean[luceneFields.length];
        // Index f in this array, fieldNotCollected and collectedTermSets always refers to
        // luceneFields[f].
        @NonNull LuceneDocPredicate @NonNull [] uncheckedPred = Arrays.stream(luceneFields)
                .map(indexedHandlers::get)
                .map(optionHandler -> nn(optionHandler).getNoTermsMeansEmptyValuePredicate(luceneHelper))
                .toArray(LuceneDocPredicate[]::new);
        this.noTermsMeansEmptyValue = uncheckedPred;
        // Java cannot create a generic array, so a raw Set array is cast.
        @SuppressWarnings("unchecked")
        @Nullable Set<@Nullable String> @NonNull [] uncheckedSets =
                new Set[luceneFields.length];
        collectedTermSets = uncheckedSets;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void collectSegment(final @NonNull LeafReaderContext context,
            final IntBitset matchedDocs) throws IOException {
        // Counted before any early return, so empty segments and dropped fields do not change the
        // hit count.
        hitCount += matchedDocs.cardinality();
        if (log.isDebugEnabled()) {
            log.debug("collectSegment({}, {})", context, matchedDocs);
        }
        final LeafReader termsReader = context.reader();
        if (termsReader.maxDoc() <= 0) {
            /* nothing to do with an empty segment */
            // still counted in hitCount
            return;
        }
        if (matchedDocs.isEmpty()) {
            return;
        }
        for (int f = 0; f < luceneFields.length; f++) {
            if (fieldNotCollected[f]) {
                continue;
            }
            final String luceneField = nn(luceneFields[f]);
            final LuceneDocPredicate docFilter = nn(noTermsMeansEmptyValue[f]);

            final @Nullable Terms terms = termsReader.terms(luceneField);

            // Sets are created lazily, so a field is only allocated once a segment with matched
            // docs reaches it.
            Set<@Nullable String> termsSet = collectedTermSets[f];
            if (null == termsSet) {
                termsSet = collectedTermSets[f] = new HashSet<>();
            }

            final boolean tooManyTermsEncountered;
            // NO_DOCS means a doc without terms never counts as empty. Once null is in the set,
            // the costlier missing-value scan is skipped for later segments.
            if (LuceneDocPredicate.NO_DOCS != docFilter && !termsSet.contains(null)) {
                tooManyTermsEncountered =
                        collectPossiblyMissingTermValues(matchedDocs, terms, termsSet, docFilter, context);
            } else {
                // the empty value is irrelevant or already collected
                tooManyTermsEncountered = collectExistingTermValues(matchedDocs, terms, termsSet);
            }
            // The set is released and never recreated, so later segments skip this field and
            // endCollection omits it.
            if (tooManyTermsEncountered) {
                fieldNotCollected[f] = true;
                collectedTermSets[f] =  null;
            }
        }
    }

    @Override
    public final void endCollection() throws SearchException {
        // Runs first, because the map below is built from the state that collectSegment leaves
        // behind.
        super.endCollection();
        final ImmutableMap.Builder<@NonNull String,@NonNull Set<@Nullable String>> builder = ImmutableMap.builder();
        for (int f = 0; f < luceneFields.length; f++) {
            if (fieldNotCollected[f]) {
                continue;
            }
            final String field = luceneFields[f];
            final Set<@Nullable String> collectedTerms = collectedTermSets[f];
            final Set<@Nullable String> stringTerms;
            // A field whose set was never created, or is empty, maps to an empty set rather than
            // being omitted.
            if (null != collectedTerms && !collectedTerms.isEmpty()) {
                stringTerms = collectedTermSets[f] = Collections.unmodifiableSet(collectedTerms);
            } else {
                stringTerms = collectedTermSets[f] = Collections.emptySet();
            }
            builder.put(field, stringTerms);
        }
        this.termsByLuceneField = builder.build();
    }

    private boolean collectExistingTermValues(
            final IntBitset matchedDocs,
            final @Nullable Terms terms,
            final Set<String> termsSet) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("collectExistingTermValues(@{})", matchedDocs);
        }
        assert matchedDocs.isNotEmpty();
        if (null == terms) {
            return false;
        }
        final TermsEnum termEnum = terms.iterator();
        PostingsEnum postings = null;
        for (BytesRef fieldTerm = termEnum.next(); fieldTerm != null; fieldTerm = termEnum.next()) {
            // A zero-length term is skipped once null is present, so the empty value is not
            // counted again as an empty string.
            if (0 == fieldTerm.length && termsSet.contains(null)) {
                /* empty value already collected */
                continue;
            }
            // The previous postings enum is passed back in for reuse across terms.
            postings = nn(termEnum.postings(postings, 24));
            if (hasMatchingDoc(postings, matchedDocs)) {
                // Only a newly added term can push the size over the limit. For example, with a
                // limit of 3 the fourth distinct term returns true, while terms repeated from
                // earlier segments never do.
                final boolean addedTerm = termsSet.add(nn(fieldTerm.utf8ToString()));
                if (addedTerm && termsSet.size() > maxTermsPerField) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Collects distinct terms of the matched documents, and adds {@code null} when a matched document
     * without terms passes {@code docFilter}.
     *
     * @return true if more than {@code maxTermsPerField} values were collected
     * @throws IOException
     */
    private boolean collectPossiblyMissingTermValues(
            final IntBitset matchedDocs,
            final @Nullable Terms terms,
            final Set<@Nullable String> termsSet,
            final LuceneDocPredicate docFilter,
            final LeafReaderContext readerContext) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("collectPossiblyMissingTermValues(@{})", matchedDocs);
        }
        assert matchedDocs.isNotEmpty();
        assert docFilter != LuceneDocPredicate.NO_DOCS;

        if (null == terms) {
            if (LuceneDocPredicate.ANY_DOC == docFilter) {
                /* no terms present- all docs considered missing */
                final boolean addedTerm = termsSet.add(null);
                // With ANY_DOC and no terms in the field, every matched doc lacks a value, so the
                // predicate is not consulted.
                return addedTerm && termsSet.size() > maxTermsPerField;
            }
            // The predicate must be bound to this segment before relevantForDoc is called.
            docFilter.setNextReader(readerContext);
            if (anyDocMatchesFilter(matchedDocs, docFilter)) {
                /* no terms present- all docs considered missing */
                final boolean addedTerm = termsSet.add(null);
                if (addedTerm && termsSet.size() > maxTermsPerField) {
                    return true;
                }
            }
            docFilter.clearReader();
            return false;
        }

        // Records every matched doc that has at least one term in this field.
        final MutableIntBitset docsWithTerms = MutableIntBitset.create();
        final TermsEnum termEnum = terms.iterator();
        PostingsEnum postings = null;
        for (BytesRef fieldTerm = termEnum.next(); fieldTerm != null; fieldTerm = termEnum.next()) {
            postings = nn(termEnum.postings(postings, 24));
            // A fresh iterator is needed for each term, because findMatchingDoc consumes it.
            final PeekableIntBitsIterator matchedDocsIterator = matchedDocs.bitsIterator();
            int firstMatchingDoc = findMatchingDoc(postings, matchedDocsIterator);
            if (firstMatchingDoc != Integer.MAX_VALUE) {
                final boolean addedTerm = termsSet.add(fieldTerm.utf8ToString());
                if (addedTerm && termsSet.size() > maxTermsPerField) {
                    return true;
                }
                // Continues with the same postings and iterator, so each matched doc of this term
                // is visited once, in increasing order.
                for (int nextMatchingDoc = firstMatchingDoc; nextMatchingDoc != Integer.MAX_VALUE; nextMatchingDoc = findMatchingDoc(postings, matchedDocsIterator)) {
                    docsWithTerms.set(nextMatchingDoc);
                }
            }
        }
        if (docFilter == LuceneDocPredicate.ANY_DOC) {
            // With ANY_DOC, any matched doc not seen under some term is a missing value.
            final boolean allDocsHaveTerms = docsWithTerms.containsAll(matchedDocs);
            if (!allDocsHaveTerms) {
                final boolean addedTerm = termsSet.add(null);
                if (addedTerm && termsSet.size() > maxTermsPerField) {
                    return true;
                }
            }
            return false;
        }

        // Example: matched docs {1, 4, 7} with terms only in doc 4 leave {1, 7} to test against
        // the predicate.
        final IntBitsetView noTermsDocIds = IntBitsetView.andNot(matchedDocs, docsWithTerms);

        docFilter.setNextReader(readerContext);
        if (anyDocMatchesFilter(noTermsDocIds, docFilter)) {
            /* no terms present- one or more docs considered missing */
            final boolean addedTerm = termsSet.add(null);
            if (addedTerm && termsSet.size() > maxTermsPerField) {
                return true;
            }
        }
        docFilter.clearReader();
        return false;
    }

    /**
     * Fetch the collected terms per Lucene field.
     *
     * @return the distinct terms for each Lucene field that had at most {@code maxTermsPerField} of them
     * @throws IllegalStateException if {@link #endCollection()} has not been called
     */
    public final Map<@NonNull String, @NonNull Set<@Nullable String>> getTermsByLuceneField() {
        log.trace("getTermsByLuceneField() -> {}", termsByLuceneField);
        // The map is only assigned in endCollection.
        if (termsByLuceneField == null) { throw new IllegalStateException("collection not completed"); }
        return nn(termsByLuceneField);
    }

    /** how many matched docs were passed to this collector?
     *
     * @return the number of matched documents over all collected segments
     */
    public final int getHitCount() { return hitCount; }

    // Callers handle NO_DOCS and ANY_DOC themselves, so only a real per-doc predicate arrives
    // here. The caller must already have called setNextReader.
    private static boolean anyDocMatchesFilter(
            final IntBitsetView readerDocIds,
            final LuceneDocPredicate docFilter) throws IOException {
        assert LuceneDocPredicate.NO_DOCS != docFilter;
        assert LuceneDocPredicate.ANY_DOC != docFilter;
        // Doc ids are read in batches of up to 100 and checked until the first doc that passes.
        final int[] buffer = new int[100];
        final BatchIntBitsIterator iterator = readerDocIds.batchIterator();
        while (iterator.hasNext()) {
            final int batchSize = iterator.nextBatch(buffer);
            assert batchSize <= buffer.length : batchSize + " > " + buffer.length;
            for (int i = 0; i < batchSize; i++) {
                final int doc = buffer[i];
                if (docFilter.relevantForDoc(doc)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasMatchingDoc(
            final PostingsEnum postings,
            final IntBitset matchedDocs) throws IOException {
        assert matchedDocs.isNotEmpty();
        // Uses a new iterator over matchedDocs, so each call starts from the first matched doc.
        final int firstMatch = findMatchingDoc(postings, matchedDocs.bitsIterator());
        assert firstMatch >= 0 : firstMatch + " @ " + postings + " / " + matchedDocs;
        return firstMatch != Integer.MAX_VALUE;
    }

    /** Returns the next doc present in both iterators, or {@link Integer#MAX_VALUE} if there is none. */
    private static int findMatchingDoc(final PostingsEnum postings,
            final PeekableIntBitsIterator readerDocs) throws IOException {
        log.trace("findMatchingDoc({}, {})", postings, readerDocs);
        if (readerDocs.noMoreValues()) {
            return Integer.MAX_VALUE;
        }
        // A reused postings enum may still sit on a doc that was returned earlier. The reader
        // iterator has already moved past that doc, so it is not returned twice.
        int postingDoc = postings.docID();
        // A negative docID means the postings enum has not been positioned yet.
        if (postingDoc < 0) {
            postingDoc = postings.nextDoc();
        }
        // Lucene's NO_MORE_DOCS equals Integer.MAX_VALUE, which doubles as the "no match" result.
        if (postingDoc == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        // Skips reader docs below the current posting, since they cannot match.
        readerDocs.advanceIfNeeded(postingDoc);

        /* next reader doc >= postingDoc, and no reader doc < postingDoc */
        while (readerDocs.hasNext()) {
            final int nextReaderDoc = readerDocs.next();
            if (nextReaderDoc == postingDoc) {
                assert postingDoc >= 0 : postingDoc;
                return postingDoc;
            }
            assert nextReaderDoc > postingDoc;
            // Leapfrog step: moves the postings to the first doc at or after the reader doc.
            postingDoc = postings.advance(nextReaderDoc);
            if (Integer.MAX_VALUE == postingDoc) {
                break;
            }
            if (postingDoc ==  nextReaderDoc) {
                return postingDoc;
            }
            /* postingDoc is now past nextReaderDoc */
            readerDocs.advanceIfNeeded(postingDoc);
        }
        /* no common doc left */
        return Integer.MAX_VALUE;
    }
}
