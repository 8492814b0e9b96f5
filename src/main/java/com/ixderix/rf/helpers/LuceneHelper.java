/*
 * Builds and wraps Lucene queries for the issue and worklog indexes, and decodes stored term
 * values for the collection code. Raw Lucene Query objects are paired with an index name, "issues"
 * or "worklog", inside IssueLuceneQuery or WorklogLuceneQuery. The match-all wrappers are built
 * once in the constructor and shared by every caller. Numeric terms are decoded from Jira's legacy
 * prefix coding, and the prefix-coded decoders return null instead of throwing. The injected doc
 * predicates and term reader factory are stored and handed out to callers.
 */
package com.ixderix.rf.helpers;

import com.atlassian.jira.lucenelegacy.NumericUtils;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.lucene.LuceneDocPredicates;
import com.ixderix.rf.collect.lucene.LuceneQueryHelper;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.query.IssueLuceneQuery;
import com.ixderix.rf.query.WorklogLuceneQuery;
import com.ixderix.rf.util.Utils;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile(value = {"jira"})
@NonNullByDefault({ DefaultLocation.FIELD, DefaultLocation.PARAMETER,
		DefaultLocation.RETURN_TYPE })
public final class LuceneHelper
		implements LuceneTermsHelper, LuceneQueryHelper, LuceneReaderHelper {

	/** Global queries. */
	private static final Query MATCH_ALL_DOCS = new MatchAllDocsQuery();
	private static final Query MATCH_NO_DOCS = new MatchNoDocsQuery();

	/** Lucene index to use. */
	private static final String ISSUE_INDEX = "issues";
	private static final String WORKLOG_INDEX = "worklog";

	public static final String ISSUE_ID_FIELD = "issue_id";
	public static final String WORKLOG_ID_FIELD = "worklog_id";

	/** Helper objects. */
	private final LuceneDocPredicates docPredicates;
	private final TermReadersFactory relevantTermReaders;

	/** Pre-defined static queries. */
	private final IssueLuceneQuery matchAllIssues;
	private final WorklogLuceneQuery matchAllWorklogs;

	@Autowired
	public LuceneHelper(final LuceneDocPredicates _docPredicates,
			final TermReadersFactory _relevantTermReaders) {
		this.docPredicates = _docPredicates;
		this.relevantTermReaders = _relevantTermReaders;

		// Pre-defined static queries.
		this.matchAllIssues = this.matchIssues(this.matchAllDocs());
		this.matchAllWorklogs = this.matchWorklogs(this.matchAllDocs());
	}

	// Decodes a term written with Jira's legacy numeric prefix coding. Any RuntimeException raised
	// by malformed input becomes null, so callers can skip the term.
	@Override
	public @Nullable Long tryPrefixCodedToLong(final String encodedTerm) {
		try {
			return NumericUtils.prefixCodedToLong(encodedTerm);
		} catch (final RuntimeException e) {
			return null;
		}
	}

	// Works in two steps: the term is first decoded as a sortable long, then Lucene maps those
	// sortable bits back to the double they encode. A null from the first step returns null at
	// once.
	@Override
	public @Nullable Double tryPrefixCodedToDouble(final String encodedTerm) {
		try {
			final @Nullable Long sortableLong = this.tryPrefixCodedToLong(encodedTerm);
			if (null == sortableLong) {
				return null;
			}
			return org.apache.lucene.util.NumericUtils
					.sortableLongToDouble(sortableLong);
		} catch (final RuntimeException e) {
			return null;
		}
	}

	// Date terms are read as plain long numbers through Utils.tryParseLong, not as prefix-coded
	// values; tryParseSlaDateTerm below does the same.
	@Override
	public @Nullable Long tryParseJiraDateTime(final String encodedTerm) {
		return Utils.tryParseLong(encodedTerm);
	}

	@Override
	public @Nullable Long tryParseSlaDateTerm(final String encodedTerm) {
		return Utils.tryParseLong(encodedTerm);
	}

	@Override
	public LuceneDocPredicates docPredicates() {
		return this.docPredicates;
	}

	@Override
	public TermReadersFactory termReaders() {
		return this.relevantTermReaders;
	}

	@Override
	public final IssueLuceneQuery allIssues() {
		return this.matchAllIssues;
	}

	@Override
	public final IssueLuceneQuery matchIssues(
			@NonNull Query _issueLuceneQuery) {
		// FIXME: Add validation that field is in lucene fields or a
		// documentConstant!
		return new IssueLuceneQuery(_issueLuceneQuery,
				this.getIssuesIndex());
	}

	// Accepts a raw Query, which is wrapped for the issues index. It also accepts an existing
	// IssueLuceneQuery whose inner object is a Query, which is returned unchanged; when assertions
	// are enabled, the assertion checks that it targets the issues index. Anything else, including
	// null, gives null. The raw Query test runs first, so any object that is a Query is always
	// wrapped afresh.
	@Override
	public final @Nullable IssueLuceneQuery tryCastForIssue(
			final Object shouldBeLuceneQuery) {
		@Nullable
		final Query rawLuceneQuery = this
				.tryCastLuceneQuery(shouldBeLuceneQuery);
		if (null != rawLuceneQuery) {
			return new IssueLuceneQuery(rawLuceneQuery,
					this.getIssuesIndex());
		}
		if (shouldBeLuceneQuery instanceof IssueLuceneQuery) {
			final IssueLuceneQuery issueQuery = (IssueLuceneQuery) shouldBeLuceneQuery;
			@Nullable
			final Query baseLuceneQuery = this
					.tryCastLuceneQuery(issueQuery.getLuceneQuery());
			if (null != baseLuceneQuery) {
				assert this.getIssuesIndex()
						.equals(issueQuery.getLuceneIndex()) : issueQuery;
				return issueQuery;
			}
		}
		return null;
	}

	@Override
	public final WorklogLuceneQuery allWorklogs() {
		return this.matchAllWorklogs;
	}

	@Override
	public final WorklogLuceneQuery matchWorklogs(
			@NonNull Query _worklogLuceneQuery) {
		// FIXME: Add validation that field is in lucene fields or a
		// documentConstant!
		return new WorklogLuceneQuery(_worklogLuceneQuery,
				this.getWorklogsIndex());
	}

	// Uses the same decision order as tryCastForIssue, but for the worklog index and
	// WorklogLuceneQuery.
	@Override
	public final @Nullable WorklogLuceneQuery tryCastForWorklog(
			final Object shouldBeLuceneQuery) {
		@Nullable
		final Query rawLuceneQuery = this
				.tryCastLuceneQuery(shouldBeLuceneQuery);
		if (null != rawLuceneQuery) {
			return new WorklogLuceneQuery(rawLuceneQuery,
					this.getWorklogsIndex());
		}
		if (shouldBeLuceneQuery instanceof WorklogLuceneQuery) {
			final WorklogLuceneQuery worklogQuery = (WorklogLuceneQuery) shouldBeLuceneQuery;
			@Nullable
			final Query baseLuceneQuery = this
					.tryCastLuceneQuery(worklogQuery.getLuceneQuery());
			if (null != baseLuceneQuery) {
				assert this.getWorklogsIndex()
						.equals(worklogQuery.getLuceneIndex()) : worklogQuery;
				return worklogQuery;
			}
		}
		return null;
	}

	@Override
	public Query matchAllDocs() {
		return MATCH_ALL_DOCS;
	}

	@Override
	public @NonNull Query matchNoDocs() {
		return MATCH_NO_DOCS;
	}

	// This is Lucene's global BooleanQuery limit. A boolean query built with more clauses than
	// this makes Lucene throw TooManyClauses.
	@Override
	public int getMaxBoolQueryClauseCount() {
		return BooleanQuery.getMaxClauseCount();
	}

	// A plain instanceof check: null or any object that is not a Query gives null, and both
	// tryCast methods depend on that.
	@Override
	public @Nullable Query tryCastLuceneQuery(
			final Object maybeLuceneQuery) {
		if (maybeLuceneQuery instanceof Query) {
			return (Query) maybeLuceneQuery;
		}
		return null;
	}

	@Override
	public String getIssuesIndex() {
		return ISSUE_INDEX;
	}

	@Override
	public String getWorklogsIndex() {
		return WORKLOG_INDEX;
	}

	@Override
	public Query boostedQuery(final Query baseQuery,
			final float boost) {
		return new BoostQuery(baseQuery, boost);
	}

	@Override
	public Query fieldTermQuery(final String luceneFieldName,
			final String termValue) {
		return new TermQuery(new Term(luceneFieldName, termValue));
	}

	@Override
	public PrefixQuery prefixTerms(final String luceneFieldName,
			final String termValue) {
		return new PrefixQuery(new Term(luceneFieldName, termValue));
	}

	// Constant-score rewrite gives every matching document the same score. It also turns the
	// expanded terms into a filter instead of one boolean clause per term, so a prefix that
	// matches many terms does not run into the clause limit.
	@Override
	public Query prefixTermsConstantScore(final String luceneFieldName,
			final String termValue) {
		final PrefixQuery prefixQuery = this.prefixTerms(luceneFieldName,
				termValue);
		prefixQuery.setRewriteMethod(MultiTermQuery.CONSTANT_SCORE_REWRITE);
		return prefixQuery;
	}

}
