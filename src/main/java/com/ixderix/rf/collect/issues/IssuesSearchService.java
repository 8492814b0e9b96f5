/*
 * Backs the issue picker with two searches that both return IssuePickerIssue lists. getIssues
 * looks issues up by key. searchIssues applies the caller's JQL, sorts by issue key, and narrows
 * the hits with a Lucene query built from the typed picker text. That query ORs an exact key
 * match, an exact key-number match, prefix matches on key and keynumpart, summary prefix matches,
 * and summary terms produced by Jira's search analyzer. Both searches load only FIELDS_TO_LOAD,
 * and the analyzer is fetched once at construction.
 */
package com.ixderix.rf.collect.issues;

import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.order.SortOrder;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.lucene.LuceneQueryBuilder;
import com.ixderix.rf.collect.lucene.LuceneQueryHelper;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/** Searches issues for the issue picker. */
@JiraComponent
@Profile("jira")
public final class IssuesSearchService
{
    /**
     * The only index fields loaded for each hit; they match what IssuePickerIssue reads from the
     * issue.
     */
    private static final Set<String> FIELDS_TO_LOAD = Immutable.immutableSet(
        "issue_id",
        "key",
        "summary"
    );

    /* *************************************************************************
     * Spring
     **************************************************************************/

    private final SearchHelper searchHelper;
    private final LuceneQueryHelper queryHelper;

    /**
     * Used by getSearchTokens to split picker text into summary terms the same way Jira's
     * search-time analysis does.
     */
    private final Analyzer searchAnalyzer;

    @Autowired
    public IssuesSearchService(@JiraImport IssueIndexManager issueIndexManager, SearchHelper searchHelper, LuceneQueryHelper queryHelper)
    {
        this.searchHelper = searchHelper;
        this.queryHelper = queryHelper;
        this.searchAnalyzer = Utils.nn(issueIndexManager.getAnalyzerForSearching());
    }

    /* *************************************************************************
     * public
     **************************************************************************/

    /** Get the issues by their keys, in no particular order. */
    public final List<IssuePickerIssue> getIssues(String[] issueKeys, @Nullable ApplicationUser user) throws SearchException {
        // An empty key array returns an empty list at once, without building a JQL issue clause or
        // running a search.
        if (issueKeys.length == 0)
            return Collections.emptyList();
        final JqlQuery jiraQuery = JqlQuery.of(Utils.nn(JqlQueryBuilder.newClauseBuilder().issue(issueKeys)));
        // Starts at offset 0 with Integer.MAX_VALUE as the limit, so every matching issue comes
        // back, in the order of the search results.
        return
            searchHelper
                .searchIssues(jiraQuery, 0, Integer.MAX_VALUE, FIELDS_TO_LOAD, user)
                .streamResults()
                .map(IssuePickerIssue::new)
                .collect(Collectors.toList());
    }

    /** Search given JQL for the picker query, combining the key and summary sub-queries by "OR" with exact key matches boosted */
    public final List<IssuePickerIssue> searchIssues(JqlQuery jiraQuery, @Nullable String pickerQuery, int maxResults, @Nullable ApplicationUser user)
        throws SearchException
    {
        // Replace any ORDER BY with issue key order
        final JqlQuery baseQuery = jiraQuery.getWhereClause() != null ? jiraQuery : JqlQuery.ALL_ISSUES;
        // A query without a WHERE clause falls back to JqlQuery.ALL_ISSUES before its ordering is
        // replaced.
        final JqlOrderByBuilder jqlBuilder = JqlQueryBuilder.newBuilder(baseQuery).orderBy().clear().issueKey(SortOrder.ASC);
        final JqlQuery jqlQuery = JqlQuery.of(Utils.nn(jqlBuilder));
        // Blank or null picker text gives a null filter, so only the JQL restricts the results.
        final @Nullable Query filterQuery = makeFilterQuery(StringUtils.trimToNull(pickerQuery));

        // Returns at most maxResults issues, starting from the first.
        return searchHelper.searchIssues(jqlQuery, filterQuery, 0, maxResults, FIELDS_TO_LOAD, user)
            .streamResults()
            .map(IssuePickerIssue::new)
            .collect(Collectors.toList());
    }

    /** @return A <i>boosted</i> query or null if pickerQuery is blank. */
    private final @Nullable Query makeFilterQuery(@Nullable String pickerQueryStr) {
        if (pickerQueryStr == null)
            return null;
        // String.trim returns the same instance when there is nothing to strip, so this identity
        // check confirms the caller already trimmed the text.
        assert pickerQueryStr == pickerQueryStr.trim() : ">>" + pickerQueryStr + "<<";
        final String pickerQueryUpper = pickerQueryStr.toUpperCase();
        final List<String> queryTermsUpper = getWhitespaceSeparatedTokens(pickerQueryUpper);
        // Can be empty even after trimming: text made only of no-break spaces survives trim but
        // splits into no tokens, and then no filter is built.
        if (queryTermsUpper.isEmpty())
            return null;

        // The key sub-queries use the upper-case terms, and the summary prefix sub-query uses
        // these lower-case ones.
        final String pickerQueryLower = pickerQueryUpper.toLowerCase();
        final List<String> queryTermsLower = getWhitespaceSeparatedTokens(pickerQueryLower);
        // Analyzer tokens come from the original text, not the case-converted copies.
        final List<String> searchTokens = getSearchTokens(pickerQueryStr);

        // Boost 2, the highest, applies when the whole upper-cased input equals a key, for example
        // "ABC-12".
        final Query exactKeyQuery = queryHelper.boostedQuery(queryHelper.fieldTermQuery("key", pickerQueryUpper), 2f);

        // Strip a leading '-' for the exact key number match
        final String strippedPickerQueryUpper;
        // For example, "-12" becomes "12". A lone "-" is kept because its length is 1.
        if (pickerQueryUpper.charAt(0) == '-' && pickerQueryUpper.length() > 1)
            strippedPickerQueryUpper = pickerQueryUpper.substring(1);
        else
            strippedPickerQueryUpper = pickerQueryUpper;
        // Boost 1.8, just below the exact key match.
        final Query exactKeyNumQuery = queryHelper.boostedQuery(queryHelper.fieldTermQuery("keynumpart", strippedPickerQueryUpper), 1.8f);

        // Prefix matches of each term against key, with constant scoring.
        final Query keyQueryOR = makeSubQuery("key", queryTermsUpper, queryHelper::prefixTermsConstantScore);
        // The same constant-score prefix matches against keynumpart, boosted by 1.5.
        final Query keyNumQueryOR = queryHelper.boostedQuery(makeSubQuery("keynumpart", queryTermsUpper, queryHelper::prefixTermsConstantScore), 1.5f);
        // Prefix matches of the lower-case terms against summary, using prefixTerms scoring.
        final Query summaryQueryOR = makeSubQuery("summary", queryTermsLower, queryHelper::prefixTerms);
        // Exact matches of the analyzer tokens against summary terms.
        final Query summaryTermQueryOR = makeSubQuery("summary", searchTokens, queryHelper::fieldTermQuery);
        // All six parts are should clauses, so a match on any of them qualifies. Ranking follows
        // the boosts 2, 1.8 and 1.5 on the key parts.
        return new LuceneQueryBuilder()
            .should(exactKeyQuery)
            .should(exactKeyNumQuery)
            .should(keyQueryOR)
            .should(keyNumQueryOR)
            .should(summaryQueryOR)
            .should(summaryTermQueryOR)
            .build();
    }

    /**
     * Builds one should clause per term. For example, terms [AB, 12] on field key become the
     * prefix queries key:AB OR key:12.
     */
    private final @NonNull Query makeSubQuery(String fieldName, List<String> terms, BiFunction<String,String,@NonNull Query> subQuerySupplier) {
        final LuceneQueryBuilder query = new LuceneQueryBuilder();
        for (String term : terms)
            query.should(subQuerySupplier.apply(fieldName, term));
        return Utils.nn(query.build());
    }

    /* *************************************************************************
     * private
     **************************************************************************/

    private static List<@NonNull String> getWhitespaceSeparatedTokens(String queryString) {
        // Splits on runs of whitespace, including vertical and horizontal whitespace classes. The
        // empty first element produced by a leading separator is removed by the isNotBlank filter.
        return
            Arrays.stream(queryString.split("[\\s\\v\\h]+"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    private List<String> getSearchTokens(String content) {
        final List<@NonNull String> result = new ArrayList<>();
        // Try-with-resources closes the stream. The order reset, then incrementToken in a loop,
        // then end follows the TokenStream contract.
        try (final TokenStream tokenStream = searchAnalyzer.tokenStream("summary", new StringReader(content))) {
            tokenStream.reset();
            final CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
            while (tokenStream.incrementToken())
                result.add(charTermAttribute.toString());
            tokenStream.end();
            return result;
        }
        catch (IOException e) {
            // Reading from a StringReader does no real I/O, so an IOException here is treated as
            // an impossible state.
            throw new AssertionError(e);
        }
    }
}
