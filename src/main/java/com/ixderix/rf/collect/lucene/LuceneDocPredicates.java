package com.ixderix.rf.collect.lucene;

import com.atlassian.jira.issue.fields.Field;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Factory of document relevancy predicates
 */
public interface LuceneDocPredicates {
    /** Source of {@link #anyDoc()} */
    LuceneDocPredicateSrc ANY_DOC = LuceneDocPredicates::anyDoc;

    /**
     * @param relevantField Field
     * @return Source of {@link #fieldRelevantDocs(Field)} for this field
     */
    static LuceneDocPredicateSrc fieldRelevant(final Field relevantField) {
        return predicates -> predicates.fieldRelevantDocs(relevantField);
    }

    /** @return Predicate of documents where worklogs are relevant */
    LuceneDocPredicate worklogsRelevantDocs();

    /**
     * @param relevantField Field, <code>null</code> for any document
     * @return Predicate of documents where the field is relevant
     */
    LuceneDocPredicate fieldRelevantDocs(@Nullable Field relevantField);

    /** @return Predicate of no documents */
    LuceneDocPredicate noDocs();

    /** @return Predicate of all documents */
    LuceneDocPredicate anyDoc();
}
