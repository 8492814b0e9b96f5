package com.ixderix.rf.collect.lucene;

/**
 * Deferred choice of a document predicate, resolved when reading
 */
@FunctionalInterface
public interface LuceneDocPredicateSrc {
    /**
     * @param predicates Predicates factory
     * @return Document predicate
     */
    LuceneDocPredicate get(LuceneDocPredicates predicates);
}
