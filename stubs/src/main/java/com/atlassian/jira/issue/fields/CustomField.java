// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import java.util.ArrayList;
import java.util.List;

/** A custom field of the data file: id {@code customfield_<n>}, JQL names {@code cf[<n>]} and its name. */
public class CustomField extends NavigableField {
    private final Long idAsLong;
    private final CustomFieldType<?, ?> customFieldType;
    private final CustomFieldSearcher customFieldSearcher;
    private final FieldConfig fieldConfig;
    /** Projects the field applies to; empty for all. */
    public final List<Long> projectIds = new ArrayList<>();
    /** The top-level options of a select, multi-select or cascading field. */
    public final List<Option> options = new ArrayList<>();

    public CustomField(long idAsLong, String name, CustomFieldType<?, ?> type, CustomFieldSearcher searcher) {
        super("customfield_" + idAsLong, name, "customfield_" + idAsLong, null);
        this.idAsLong = idAsLong;
        this.customFieldType = type;
        this.customFieldSearcher = searcher;
        this.fieldConfig = new FieldConfig(idAsLong, getId());
    }

    public Long getIdAsLong() { return idAsLong; }

    public String getFieldName() { return getName(); }

    public CustomFieldType<?, ?> getCustomFieldType() { return customFieldType; }

    public CustomFieldSearcher getCustomFieldSearcher() { return customFieldSearcher; }

    /** The field's configuration where it applies to the context's project, else null. */
    public FieldConfig getRelevantConfig(IssueContext context) {
        return context == null || projectIds.isEmpty() || projectIds.contains(context.getProjectId()) ? fieldConfig : null;
    }

    public ClauseNames getClauseNames() { return new ClauseNames("cf[" + idAsLong + "]", getName()); }

    public boolean isRelevantForIssueContext(Issue issue) { return getRelevantConfig(issue) != null; }

    /** The searcher's sorter, when the searcher sorts. */
    @Override
    public LuceneFieldSorter<?> getSorter() {
        return customFieldSearcher instanceof SortableCustomFieldSearcher
                ? ((SortableCustomFieldSearcher) customFieldSearcher).getSorter(this) : null;
    }

    @Override
    public Object getValue(Issue issue) { return issue.getCustomFieldValue(this); }
}
