/*
 * Number filter over a Jira issue field: the constructor derives the filter key from the field and
 * stores the search type and the JQL clause name to search under. getSplitClause hands parsing and
 * clause building to DynamicFilterNumberHandler.makeClause and wraps the result as an issue
 * clause. The type and JSON info come from the number handler defaults, and the display name comes
 * from the issue-field default.
 */
package com.ixderix.rf.filters.number;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.IssueFieldFilterHandler;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

public class IssueFieldNumberFilterHandler extends ReflectionToString
    implements DynamicFilterNumberHandler, IssueFieldFilterHandler {
    private final DynamicFilterKey key;
    private final NavigableField field;
    private final NumberSearchType numberSearchType;
    private final String jqlClauseName;

    public IssueFieldNumberFilterHandler(NavigableField field, NumberSearchType numberSearchType, String jqlClauseName) {
        this.key = DynamicFilterKey.jiraField(field);
        this.field = field;
        this.numberSearchType = numberSearchType;
        this.jqlClauseName = jqlClauseName;
    }

    @Override
    public DynamicFilterKey getKey() {
        return key;
    }

    @Override
    public Field getJiraField() {
        return field;
    }

    @Override
    public NumberSearchType getNumberSearchType() {
        return numberSearchType;
    }

    @Override
    public @Nullable IssueClause getSplitClause(List<String> queries, I18nHelper i18n) {
        Clause clause = DynamicFilterNumberHandler.makeClause(jqlClauseName, queries, numberSearchType, i18n);
        // When no query parses there is no clause, and null is returned instead of an IssueClause.
        if (null != clause) {
            return new IssueClause(clause);
        } else {
            return null;
        }
    }
}
