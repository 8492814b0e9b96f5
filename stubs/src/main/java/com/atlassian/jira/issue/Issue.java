// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An issue of the data file; {@code standin.data.JiraData} fills the public fields. Custom field values are
 * kept by custom field id, typed as the host hands them out: Option (select), List of Option (multi-select),
 * Map of null/"1" to the parent/child Option (cascading select), Double (number), Timestamp (date, date-time),
 * String (text), ApplicationUser (user picker).
 */
public class Issue implements IssueContext {
    public Long id;
    public String key;
    public Project project;
    public IssueType issueType;
    public Status status;
    public Priority priority;
    public Resolution resolution;
    public String summary;
    public String description;
    public String environment;
    public ApplicationUser reporter;
    public ApplicationUser assignee;
    public ApplicationUser creator;
    public Timestamp created;
    public Timestamp updated;
    public Timestamp dueDate;
    public Timestamp resolutionDate;
    public Long originalEstimate;
    public Long estimate;
    public Long timeSpent;
    public Long votes = 0L;
    public Long watches = 0L;
    public Issue parent;
    public final List<Issue> subTasks = new ArrayList<>();
    public final List<ProjectComponent> components = new ArrayList<>();
    public final List<Version> affectedVersions = new ArrayList<>();
    public final List<Version> fixVersions = new ArrayList<>();
    public final Set<Label> labels = new LinkedHashSet<>();
    public final Map<String, Object> customFieldValues = new HashMap<>();
    public final List<Comment> comments = new ArrayList<>();

    public Long getId() { return id; }

    public String getKey() { return key; }

    /**
     * In this stub the number is parsed from the text after the last hyphen of the key, so ABC-12
     * gives 12 and a null key or non-numeric suffix throws, unlike the host, which returns the
     * issue's stored number.
     */
    public Long getNumber() { return Long.valueOf(key.substring(key.lastIndexOf('-') + 1)); }

    public Project getProjectObject() { return project; }

    @Override
    public Long getProjectId() { return project.getId(); }

    public IssueType getIssueType() { return issueType; }

    @Override
    public String getIssueTypeId() { return issueType.getId(); }

    public Status getStatus() { return status; }

    public Priority getPriority() { return priority; }

    public Resolution getResolution() { return resolution; }

    public String getSummary() { return summary; }

    public String getDescription() { return description; }

    public String getEnvironment() { return environment; }

    public ApplicationUser getReporter() { return reporter; }

    public ApplicationUser getAssignee() { return assignee; }

    public ApplicationUser getCreator() { return creator; }

    public String getReporterId() { return reporter == null ? null : reporter.getKey(); }

    public String getAssigneeId() { return assignee == null ? null : assignee.getKey(); }

    public String getCreatorId() { return creator == null ? null : creator.getKey(); }

    public Timestamp getCreated() { return created; }

    public Timestamp getUpdated() { return updated; }

    public Timestamp getDueDate() { return dueDate; }

    public Timestamp getResolutionDate() { return resolutionDate; }

    public Long getOriginalEstimate() { return originalEstimate; }

    public Long getEstimate() { return estimate; }

    public Long getTimeSpent() { return timeSpent; }

    public Long getVotes() { return votes; }

    public Long getWatches() { return watches; }

    /** The sample has no issue security. */
    public Long getSecurityLevelId() { return null; }

    public Issue getParentObject() { return parent; }

    public List<Issue> getSubTaskObjects() { return subTasks; }

    public List<ProjectComponent> getComponents() { return components; }

    public List<Version> getAffectedVersions() { return affectedVersions; }

    public List<Version> getFixVersions() { return fixVersions; }

    public Set<Label> getLabels() { return labels; }

    /**
     * In this stub the value is read straight from customFieldValues by field id, null when none
     * is set, unlike the host, which asks the custom field for its value.
     */
    public Object getCustomFieldValue(CustomField field) { return customFieldValues.get(field.getId()); }

    @Override
    public String toString() { return key; }
}
