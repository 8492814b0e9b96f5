package com.ixderix.rf.collect.lucene;

import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Queries matching documents having any of many terms, not bound by the boolean query clause limit
 */
public final class FilterTermsQuery {

    private FilterTermsQuery() {}

    /**
     * @param luceneField Lucene field name
     * @param terms Terms to match
     * @return Query matching documents with any of the terms in this field
     */
    public static Query stringTermsInList(final String luceneField, final List<String> terms) {
        return termsIn(luceneField, terms);
    }

    /**
     * @param luceneField Lucene field name
     * @param terms Terms to match
     * @return Query matching documents with any of the terms in this field
     */
    public static Query stringTermsInSet(final String luceneField, final Set<String> terms) {
        return termsIn(luceneField, terms);
    }

    /**
     * @param luceneField Lucene field name
     * @param ids Numbers to match, as decimal terms
     * @return Query matching documents with any of the numbers in this field
     */
    public static Query longTermsInBitset(final String luceneField, final ImmutableBitset ids) {
        return termsIn(luceneField, ids.stream().mapToObj(Long::toString).collect(Collectors.toList()));
    }

    private static Query termsIn(final String luceneField, final Collection<String> terms) {
        return new TermInSetQuery(luceneField, terms.stream().map(BytesRef::new).collect(Collectors.toList()));
    }
}
