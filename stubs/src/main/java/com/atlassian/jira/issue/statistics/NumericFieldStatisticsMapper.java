// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.lucenelegacy.NumericUtils;

import java.util.Comparator;

/** Number field values, indexed as prefix-coded doubles. */
public class NumericFieldStatisticsMapper implements StatisticsMapper<Double> {
    private final String clauseName;
    private final String documentConstant;

    public NumericFieldStatisticsMapper(String clauseName, String documentConstant) {
        this.clauseName = clauseName;
        this.documentConstant = documentConstant;
    }

    @Override
    public String getDocumentConstant() {
        return documentConstant;
    }

    @Override
    public Double getValueFromLuceneField(String documentValue) {
        if (documentValue == null || documentValue.isEmpty()) return null;
        try {
            double d = NumericUtils.prefixCodedToDouble(documentValue);
            return d == Double.MAX_VALUE ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public Comparator<Double> getComparator() {
        return Comparator.nullsLast(Comparator.naturalOrder());
    }

    @Override
    public boolean isValidValue(Double value) {
        return true;
    }

    @Override
    public SearchRequest getSearchUrlSuffix(Double value, SearchRequest searchRequest) {
        return SystemStatisticsMapper.appendClause(searchRequest, clauseName,
                value == null ? null : value == Math.rint(value) ? String.valueOf(value.longValue()) : value.toString());
    }
}
