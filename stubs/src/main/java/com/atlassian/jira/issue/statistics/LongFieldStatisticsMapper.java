// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.lucenelegacy.NumericUtils;

import java.util.Comparator;

/** Whole-number system field values (time tracking seconds, votes, watchers), indexed as prefix-coded longs. */
public class LongFieldStatisticsMapper implements StatisticsMapper<Long> {
    private final String clauseName;
    private final String documentConstant;

    public LongFieldStatisticsMapper(String clauseName, String documentConstant) {
        this.clauseName = clauseName;
        this.documentConstant = documentConstant;
    }

    @Override
    public String getDocumentConstant() {
        return documentConstant;
    }

    @Override
    public Long getValueFromLuceneField(String documentValue) {
        if (documentValue == null || documentValue.isEmpty()) return null;
        try {
            return NumericUtils.prefixCodedToLong(documentValue);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public Comparator<Long> getComparator() {
        return Comparator.nullsLast(Comparator.naturalOrder());
    }

    @Override
    public boolean isValidValue(Long value) {
        return true;
    }

    @Override
    public boolean isFieldAlwaysPartOfAnIssue() {
        return false;
    }

    @Override
    public SearchRequest getSearchUrlSuffix(Long value, SearchRequest searchRequest) {
        return SystemStatisticsMapper.appendClause(searchRequest, clauseName, value == null ? null : value.toString());
    }
}
