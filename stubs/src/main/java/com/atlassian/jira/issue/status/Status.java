// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.util.I18nHelper;

public class Status extends IssueConstant {
    private final StatusCategory statusCategory;

    public Status(String id, String name, String description, long sequence, String iconUrl, StatusCategory statusCategory) {
        super(id, name, description, sequence, iconUrl);
        this.statusCategory = statusCategory;
    }

    public StatusCategory getStatusCategory() { return statusCategory; }

    public SimpleStatus getSimpleStatus(I18nHelper i18n) {
        return new SimpleStatus(getId(), getNameTranslation(i18n), getDescTranslation(i18n), statusCategory);
    }
}
