package com.ixderix.rf.collect.lucene;

import com.ixderix.rf.query.IssueLuceneQuery;
import com.ixderix.rf.query.WorklogLuceneQuery;

import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Builds Lucene queries for the issues and worklogs indexes
 */
public interface LuceneQueryHelper {
    /** @return Query for all issues */
    IssueLuceneQuery allIssues();

    /**
     * @param issueLuceneQuery Lucene query over the issues index
     * @return Query for the matching issues
     */
    IssueLuceneQuery matchIssues(@NonNull Query issueLuceneQuery);

    /**
     * @param shouldBeLuceneQuery Lucene query or issue query
     * @return Issue query, <code>null</code> if the object is neither
     */
    @Nullable
    IssueLuceneQuery tryCastForIssue(Object shouldBeLuceneQuery);

    /** @return Query for all worklogs */
    WorklogLuceneQuery allWorklogs();

    /**
     * @param worklogLuceneQuery Lucene query over the worklogs index
     * @return Query for the matching worklogs
     */
    WorklogLuceneQuery matchWorklogs(@NonNull Query worklogLuceneQuery);

    /**
     * @param shouldBeLuceneQuery Lucene query or worklog query
     * @return Worklog query, <code>null</code> if the object is neither
     */
    @Nullable
    WorklogLuceneQuery tryCastForWorklog(Object shouldBeLuceneQuery);

    /** @return Query matching all documents */
    Query matchAllDocs();

    /** @return Query matching no documents */
    @NonNull
    Query matchNoDocs();

    /** @return Most clauses a boolean query may have */
    int getMaxBoolQueryClauseCount();

    /**
     * @param maybeLuceneQuery Any object
     * @return The object if it is a Lucene query, otherwise <code>null</code>
     */
    @Nullable
    Query tryCastLuceneQuery(Object maybeLuceneQuery);

    /** @return Name of the issues index */
    String getIssuesIndex();

    /** @return Name of the worklogs index */
    String getWorklogsIndex();

    /**
     * @param baseQuery Query to boost
     * @param boost Score multiplier
     * @return Boosted query
     */
    Query boostedQuery(Query baseQuery, float boost);

    /**
     * @param luceneFieldName Lucene field name
     * @param termValue Term
     * @return Query matching documents having this term
     */
    Query fieldTermQuery(String luceneFieldName, String termValue);

    /**
     * @param luceneFieldName Lucene field name
     * @param termValue Term prefix
     * @return Query matching documents having a term with this prefix
     */
    Query prefixTerms(String luceneFieldName, String termValue);

    /**
     * @param luceneFieldName Lucene field name
     * @param termValue Term prefix
     * @return Constant-score query matching documents having a term with this prefix
     */
    Query prefixTermsConstantScore(String luceneFieldName, String termValue);
}
