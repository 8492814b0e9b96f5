// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.jql.ClauseInformation;

import java.util.List;
import java.util.Set;

/** The system fields' clause names, index fields and field ids. */
public final class SystemSearchConstants {
    private static final JiraDataType NUMBER = () -> Set.of(Number.class.getName());
    private static final JiraDataType DATE = () -> Set.of(java.util.Date.class.getName());

    private static final IssueIdConstants ISSUE_ID = new IssueIdConstants("issue_id", new ClauseNames("id"));
    private static final IssueKeyConstants ISSUE_KEY = new IssueKeyConstants("key", new ClauseNames("issuekey", "key", "issue", "id"));
    private static final SimpleFieldSearchConstants PROJECT = simple("projid", "project", "project", "com.atlassian.jira.project.Project");
    private static final SimpleFieldSearchConstants PROJECT_CATEGORY = new SimpleFieldSearchConstants("projcat",
            new ClauseNames("category"), null, JiraDataTypes.PROJECT_CATEGORY);
    private static final SimpleFieldSearchConstants ISSUE_TYPE = new SimpleFieldSearchConstants("type",
            new ClauseNames("issuetype", "type"), "issuetype", () -> Set.of("com.atlassian.jira.issue.issuetype.IssueType"));
    private static final SimpleFieldSearchConstants STATUS = simple("status", "status", "status", "com.atlassian.jira.issue.status.Status");
    private static final SimpleFieldSearchConstants STATUS_CATEGORY = simple("statuscategory", "statusCategory", null,
            "com.atlassian.jira.issue.status.category.StatusCategory");
    private static final SimpleFieldSearchConstants RESOLUTION = simple("resolution", "resolution", "resolution",
            "com.atlassian.jira.issue.resolution.Resolution");
    private static final SimpleFieldSearchConstants PRIORITY = simple("priority", "priority", "priority",
            "com.atlassian.jira.issue.priority.Priority");
    private static final SimpleFieldSearchConstantsWithEmpty AFFECTED_VERSION = withEmpty("version",
            new ClauseNames("affectedVersion"), "versions", "com.atlassian.jira.project.version.Version");
    private static final SimpleFieldSearchConstantsWithEmpty FIX_VERSION = withEmpty("fixfor",
            new ClauseNames("fixVersion"), "fixVersions", "com.atlassian.jira.project.version.Version");
    private static final SimpleFieldSearchConstantsWithEmpty COMPONENT = withEmpty("component",
            new ClauseNames("component"), "components", "com.atlassian.jira.bc.project.component.ProjectComponent");
    private static final SimpleFieldSearchConstantsWithEmpty LABELS = withEmpty("labels", new ClauseNames("labels"),
            "labels", "com.atlassian.jira.issue.label.Label");
    private static final UserFieldSearchConstantsWithEmpty ASSIGNEE = new UserFieldSearchConstantsWithEmpty("issue_assignee",
            new ClauseNames("assignee"), "assignee");
    private static final UserFieldSearchConstantsWithEmpty REPORTER = new UserFieldSearchConstantsWithEmpty("issue_author",
            new ClauseNames("reporter"), "reporter");
    private static final UserFieldSearchConstantsWithEmpty CREATOR = new UserFieldSearchConstantsWithEmpty("issue_creator",
            new ClauseNames("creator"), "creator");
    private static final SimpleFieldSearchConstants CREATED = new SimpleFieldSearchConstants("created",
            new ClauseNames("created", "createdDate"), "created", DATE);
    private static final SimpleFieldSearchConstants UPDATED = new SimpleFieldSearchConstants("updated",
            new ClauseNames("updated", "updatedDate"), "updated", DATE);
    private static final SimpleFieldSearchConstants DUE_DATE = new SimpleFieldSearchConstants("duedate",
            new ClauseNames("due", "duedate"), "duedate", DATE);
    private static final SimpleFieldSearchConstants RESOLUTION_DATE = new SimpleFieldSearchConstants("resolutiondate",
            new ClauseNames("resolved", "resolutiondate"), "resolutiondate", DATE);
    private static final SimpleFieldSearchConstants SUMMARY = new SimpleFieldSearchConstants("summary",
            new ClauseNames("summary"), "summary", JiraDataTypes.TEXT);
    private static final SimpleFieldSearchConstants DESCRIPTION = new SimpleFieldSearchConstants("description",
            new ClauseNames("description"), "description", JiraDataTypes.TEXT);
    private static final SimpleFieldSearchConstants ENVIRONMENT = new SimpleFieldSearchConstants("environment",
            new ClauseNames("environment"), "environment", JiraDataTypes.TEXT);
    private static final SimpleFieldSearchConstants COMMENTS = new SimpleFieldSearchConstants("body",
            new ClauseNames("comment"), "comment", JiraDataTypes.TEXT);
    private static final SimpleFieldSearchConstants ALL_TEXT = new SimpleFieldSearchConstants("alltext",
            new ClauseNames("text"), null, JiraDataTypes.TEXT);
    private static final SimpleFieldSearchConstants PARENT = new SimpleFieldSearchConstants("issue_parenttask",
            new ClauseNames("parent"), null, () -> Set.of("com.atlassian.jira.issue.Issue"));
    private static final SimpleFieldSearchConstants TIME_SPENT = new SimpleFieldSearchConstants("timespent",
            new ClauseNames("timespent"), "timespent", NUMBER);
    private static final SimpleFieldSearchConstants VOTES = new SimpleFieldSearchConstants("votes",
            new ClauseNames("votes"), "votes", NUMBER);
    private static final SimpleFieldSearchConstants WATCHES = new SimpleFieldSearchConstants("watches",
            new ClauseNames("watchers"), "watches", NUMBER);
    private static final SimpleFieldSearchConstants ORIGINAL_ESTIMATE = new SimpleFieldSearchConstants("timeoriginalestimate",
            new ClauseNames("originalEstimate", "timeoriginalestimate"), "timeoriginalestimate", NUMBER);
    private static final SimpleFieldSearchConstants REMAINING_ESTIMATE = new SimpleFieldSearchConstants("timeestimate",
            new ClauseNames("remainingEstimate", "timeestimate"), "timeestimate", NUMBER);

    /** Every clause the stand-in host knows, in the order lookups try them. */
    public static final List<SimpleFieldSearchConstants> ALL = List.of(ISSUE_KEY, PROJECT, PROJECT_CATEGORY, ISSUE_TYPE,
            STATUS, STATUS_CATEGORY, RESOLUTION, PRIORITY, AFFECTED_VERSION, FIX_VERSION, COMPONENT, LABELS, ASSIGNEE,
            REPORTER, CREATOR, CREATED, UPDATED, DUE_DATE, RESOLUTION_DATE, SUMMARY, DESCRIPTION, ENVIRONMENT, COMMENTS, ALL_TEXT, PARENT, TIME_SPENT,
            VOTES, WATCHES, ORIGINAL_ESTIMATE, REMAINING_ESTIMATE);

    private SystemSearchConstants() {
    }

    private static SimpleFieldSearchConstants simple(String index, String name, String fieldId, String type) {
        return new SimpleFieldSearchConstants(index, new ClauseNames(name), fieldId, () -> Set.of(type));
    }

    private static SimpleFieldSearchConstantsWithEmpty withEmpty(String index, ClauseNames names, String fieldId, String type) {
        return new SimpleFieldSearchConstantsWithEmpty(index, names, fieldId, () -> Set.of(type));
    }

    public static IssueIdConstants forIssueId() { return ISSUE_ID; }
    public static IssueKeyConstants forIssueKey() { return ISSUE_KEY; }
    public static SimpleFieldSearchConstants forProject() { return PROJECT; }
    public static SimpleFieldSearchConstants forProjectCategory() { return PROJECT_CATEGORY; }
    public static SimpleFieldSearchConstants forIssueType() { return ISSUE_TYPE; }
    public static SimpleFieldSearchConstants forStatus() { return STATUS; }
    public static SimpleFieldSearchConstants forResolution() { return RESOLUTION; }
    public static SimpleFieldSearchConstants forPriority() { return PRIORITY; }
    public static SimpleFieldSearchConstantsWithEmpty forAffectedVersion() { return AFFECTED_VERSION; }
    public static SimpleFieldSearchConstantsWithEmpty forFixForVersion() { return FIX_VERSION; }
    public static SimpleFieldSearchConstantsWithEmpty forComponent() { return COMPONENT; }
    public static SimpleFieldSearchConstantsWithEmpty forLabels() { return LABELS; }
    public static UserFieldSearchConstantsWithEmpty forAssignee() { return ASSIGNEE; }
    public static UserFieldSearchConstantsWithEmpty forReporter() { return REPORTER; }
    public static UserFieldSearchConstantsWithEmpty forCreator() { return CREATOR; }
    public static SimpleFieldSearchConstants forCreatedDate() { return CREATED; }
    public static SimpleFieldSearchConstants forUpdatedDate() { return UPDATED; }
    public static SimpleFieldSearchConstants forDueDate() { return DUE_DATE; }
    public static SimpleFieldSearchConstants forResolutionDate() { return RESOLUTION_DATE; }
    public static SimpleFieldSearchConstants forComments() { return COMMENTS; }
    public static SimpleFieldSearchConstants forAllText() { return ALL_TEXT; }

    /** The constants whose field id is the given one, or null. */
    public static ClauseInformation getClauseInformationById(String fieldId) {
        return ALL.stream().filter(c -> fieldId != null && fieldId.equals(c.getFieldId())).findFirst().orElse(null);
    }

    /** The constants one of whose clause names is the given one (any case), or null. */
    public static SimpleFieldSearchConstants forClauseName(String clauseName) {
        // Only fields listed in ALL are found, so a clause name Jira knows for another system
        // field, such as the security level's "level", gives null in this stub.
        return ALL.stream().filter(c -> c.getJqlClauseNames().contains(clauseName)).findFirst().orElse(null);
    }
}
