// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.apache.lucene.search.SortField;
import standin.data.JiraData;

/**
 * A field that can be a column of the issue table. Its value on an issue comes from {@code value}; its
 * sorter (also its statistics mapper) is set by {@code standin.data.JiraData}, null when not sortable.
 */
public class NavigableField extends Field implements RestAwareField {
    private final String hiddenFieldId;
    private final Function<Issue, Object> value;
    public LuceneFieldSorter<?> sorter;

    public NavigableField(String id, String name, String hiddenFieldId, Function<Issue, Object> value) {
        super(id, name);
        this.hiddenFieldId = hiddenFieldId;
        this.value = value;
    }

    public String getColumnHeadingKey() { return getNameKey(); }

    public String getHiddenFieldId() { return hiddenFieldId; }

    public String getDefaultSortOrder() { return "ASC"; }

    public LuceneFieldSorter<?> getSorter() { return sorter; }

    public List<SortField> getSortFields(boolean sortOrder) {
        return sorter == null ? Collections.emptyList()
                : List.of(new SortField(sorter.getDocumentConstant(), SortField.Type.STRING, sortOrder));
    }

    public Object getValue(Issue issue) { return value.apply(issue); }

    public String getColumnViewHtml(FieldLayoutItem item, Map<String, Object> displayParams, Issue issue) {
        return JiraData.html(getValue(issue));
    }

    /** The value as REST data; a field without a value has no data. */
    @Override
    public FieldJsonRepresentation getJsonFromIssue(Issue issue, boolean renderedVersionRequired, FieldLayoutItem item) {
        Object v = getValue(issue);
        return new FieldJsonRepresentation(v == null ? null : new JsonData(v));
    }
}
