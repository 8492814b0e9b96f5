/*
 * Dynamic filter backed by a Jira issue field, whose display name is built from that field by
 * default.
 */
package com.ixderix.rf.filters.handler;

import com.atlassian.jira.issue.fields.Field;
import com.ixderix.rf.util.i18n.Msg;

public interface IssueFieldFilterHandler extends DynamicFilterHandler {
    Field getJiraField();

    @Override
    default Msg getDisplayName() {
        return Msg.fieldName(getJiraField());
    }
}
