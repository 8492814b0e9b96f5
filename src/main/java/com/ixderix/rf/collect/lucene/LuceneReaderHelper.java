package com.ixderix.rf.collect.lucene;

/**
 * Makes per-document readers and predicates
 */
public interface LuceneReaderHelper extends LuceneTermsHelper {
    /** @return Document relevancy predicates */
    LuceneDocPredicates docPredicates();

    /** @return Term readers */
    TermReadersFactory termReaders();

    /**
     * @param src Reader source
     * @return Relevant terms reader of this source
     */
    default RelevantTermsReader relevantTermReader(final RelevantTermsReaderSrc src) {
        return src.get(termReaders());
    }

    /**
     * @param src Predicate source
     * @return Document predicate of this source
     */
    default LuceneDocPredicate docPredicate(final LuceneDocPredicateSrc src) {
        return src.get(docPredicates());
    }
}
