// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.Named;

/** Issue types, statuses, priorities and resolutions: a fixed id, name and order from the data file. */
public abstract class IssueConstant implements Named {
    private final String id;
    private final String name;
    private final String description;
    private final Long sequence;
    private final String iconUrl;

    protected IssueConstant(String id, String name, String description, long sequence, String iconUrl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.sequence = sequence;
        this.iconUrl = iconUrl;
    }

    public String getId() { return id; }

    @Override
    public String getName() { return name; }

    public Long getSequence() { return sequence; }

    public String getIconUrl() { return iconUrl; }

    /** The data file holds one language, so the translation is the name itself. */
    public String getNameTranslation(I18nHelper i18n) { return name; }

    public String getDescTranslation(I18nHelper i18n) { return description; }

    @Override
    public String toString() { return name; }
}
