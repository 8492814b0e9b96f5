/*
 * Number filter over a worklog attribute: the filter key is derived from the attribute key, and
 * the attribute's name feeds the default display name from WorklogAttrFilterHandler.
 * getSplitClause parses the query strings through DynamicFilterNumberHandler.makeClause under the
 * stored clause name and wraps the result as a worklog clause. The constructor takes the clause
 * name before the search type, which is the reverse of the issue-field handler's order.
 */
package com.ixderix.rf.filters.number;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.WorklogAttrFilterHandler;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

public class WorklogAttrNumberFilterHandler extends ReflectionToString implements DynamicFilterNumberHandler,
        WorklogAttrFilterHandler {
    private final DynamicFilterKey filterKey;
    private final WorklogAttrKey attrKey;
    private final Msg attrName;
    private final NumberSearchType numberSearchType;
    private final String wqlClauseName;

    public WorklogAttrNumberFilterHandler(
            WorklogAttrKey attrKey, Msg attrName, String wqlClauseName, NumberSearchType numberSearchType) {
        this.filterKey = DynamicFilterKey.of(attrKey);
        this.attrKey = attrKey;
        this.attrName = attrName;
        this.numberSearchType = numberSearchType;
        this.wqlClauseName = wqlClauseName;
    }

    @Override
    public DynamicFilterKey getKey() {
        return filterKey;
    }

    @Override
    public WorklogAttrKey getWorklogAttrKey() {
        return attrKey;
    }

    @Override
    public Msg getWorklogAttrName() {
        return attrName;
    }

    @Override
    public NumberSearchType getNumberSearchType() {
        return numberSearchType;
    }

    @Override
    public @Nullable WorklogClause getSplitClause(List<String> queries, I18nHelper i18n) {
        Clause clause = DynamicFilterNumberHandler.makeClause(wqlClauseName, queries, numberSearchType, i18n);
        // Null when no query survives parsing, so the caller gets no worklog clause at all instead
        // of an empty one.
        if (null != clause) {
            return new WorklogClause(clause);
        } else {
            return null;
        }
    }
}
