// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.user.ApplicationUser;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;
import standin.data.JiraData;

/** The system fields and custom fields of {@link JiraData}; no field is hidden. */
public class FieldManager {
    private final JiraData data;

    public FieldManager(JiraData data) { this.data = data; }

    public Field getField(String id) {
        return Stream.concat(data.systemFields.stream(), data.customFields.stream()).filter(f -> f.getId().equals(id))
                .findFirst().orElse(null);
    }

    public NavigableField getNavigableField(String id) {
        Field f = getField(id);
        return f instanceof NavigableField ? (NavigableField) f : null;
    }

    public boolean isNavigableField(String id) { return getNavigableField(id) != null; }

    public CustomField getCustomField(String id) {
        Field f = getField(id);
        return f instanceof CustomField ? (CustomField) f : null;
    }

    public boolean isFieldHidden(ApplicationUser user, Field field) { return false; }

    public Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) throws FieldException {
        Set<NavigableField> fields = new LinkedHashSet<>();
        data.systemFields.stream().filter(f -> f instanceof NavigableField).forEach(f -> fields.add((NavigableField) f));
        fields.addAll(data.customFields);
        return fields;
    }
}
