// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.Comparator;
import java.util.function.Function;

/**
 * Statistics over a system field's index terms: each term decodes to the object it stands for (the empty
 * term to null), and a value narrows a search request by {@code clause = id} ({@code clause is EMPTY} for null).
 */
public class SystemStatisticsMapper<T> implements StatisticsMapper<T> {
    private final String clauseName;
    private final String documentConstant;
    private final String emptyValue;
    private final Function<String, T> decoder;
    private final Function<T, String> idOf;
    private final Comparator<T> comparator;

    public SystemStatisticsMapper(String clauseName, String documentConstant, String emptyValue,
            Function<String, T> decoder, Function<T, String> idOf, Comparator<T> comparator) {
        this.clauseName = clauseName;
        this.documentConstant = documentConstant;
        this.emptyValue = emptyValue;
        this.decoder = decoder;
        this.idOf = idOf;
        this.comparator = comparator;
    }

    @Override
    public String getDocumentConstant() {
        return documentConstant;
    }

    @Override
    public T getValueFromLuceneField(String documentValue) {
        return documentValue == null || documentValue.equals(emptyValue) ? null : decoder.apply(documentValue);
    }

    @Override
    public Comparator<T> getComparator() {
        return comparator;
    }

    @Override
    public boolean isValidValue(T value) {
        return true;
    }

    @Override
    public SearchRequest getSearchUrlSuffix(T value, SearchRequest searchRequest) {
        return appendClause(searchRequest, clauseName, value == null ? null : idOf.apply(value));
    }

    /** A copy of the request whose where clause also requires {@code clauseName = value} (or is EMPTY). */
    static SearchRequest appendClause(SearchRequest searchRequest, String clauseName, String value) {
        if (searchRequest == null) return null;
        JqlClauseBuilder b = JqlQueryBuilder.newClauseBuilder(searchRequest.getQuery()).defaultAnd();
        if (value == null) {
            b.addCondition(clauseName, Operator.IS, EmptyOperand.EMPTY);
        } else {
            b.addCondition(clauseName, Operator.EQUALS, new SingleValueOperand(value));
        }
        Clause where = b.buildClause();
        SearchRequest copy = new SearchRequest(new QueryImpl(where, searchRequest.getQuery() == null ? null
                : searchRequest.getQuery().getOrderByClause(), null));
        return copy;
    }
}
