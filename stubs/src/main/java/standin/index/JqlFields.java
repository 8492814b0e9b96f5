// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.data.JiraData;
import standin.data.User;

/** The JQL fields the stand-in searches: clause names, index field, value kind and how values map to terms. */
final class JqlFields {
    enum Kind { EXACT, USER, DATE_MILLIS, DATE_DAYS, NUMBER_DOUBLE, NUMBER_LONG, DURATION, TEXT, CASCADE, SEARCHER }

    /** One searchable field. {@code resolve} maps a typed value to index terms (none: the value does not exist). */
    static final class Def {
        final List<String> names;
        final String fieldId;
        final String index;
        final Kind kind;
        final String empty;
        final Function<String, List<String>> resolve;
        final List<String> textFields;

        Def(List<String> names, String fieldId, String index, Kind kind, String empty, Function<String, List<String>> resolve,
                List<String> textFields) {
            this.names = names;
            this.fieldId = fieldId;
            this.index = index;
            this.kind = kind;
            this.empty = empty;
            this.resolve = resolve;
            this.textFields = textFields;
        }

        boolean strict() {
            return resolve != null;
        }
    }

    private final JiraData data;
    /**
     * Holds fewer system clauses than Jira's JQL, which also knows names such as workratio,
     * lastViewed, level, attachments, voter and watcher; none of these has an entry here, so find
     * passes them on to custom field clause names instead of treating them as system fields.
     */
    private final List<Def> system = new ArrayList<>();
    private boolean worklogIndex;

    JqlFields(JiraData data) {
        this.data = data;
        exact(List.of("project"), "project", "projid", null, v -> ids(data.projects.stream()
                .filter(p -> is(v, p.getId()) || v.equalsIgnoreCase(p.getKey()) || v.equalsIgnoreCase(p.getName())), Project::getId));
        exact(List.of("category"), null, "projid", null, v -> ids(data.projects.stream().filter(p -> p.getProjectCategory() != null
                && (is(v, p.getProjectCategory().getId()) || v.equalsIgnoreCase(p.getProjectCategory().getName()))), Project::getId));
        exact(List.of("issuetype", "type"), "issuetype", "type", null, v -> constants(data.issueTypes, v));
        exact(List.of("status"), "status", "status", null, v -> constants(data.statuses, v));
        exact(List.of("statusCategory"), null, "statuscategory", null, v -> ids(data.statusCategories.stream()
                .filter(c -> is(v, c.getId()) || v.equalsIgnoreCase(c.getKey()) || v.equalsIgnoreCase(c.getName())), c -> c.getKey()));
        exact(List.of("priority"), "priority", "priority", IssueIndexes.EMPTY, v -> constants(data.priorities, v));
        exact(List.of("resolution"), "resolution", "resolution", IssueIndexes.EMPTY, v -> "unresolved".equalsIgnoreCase(v)
                ? List.of(IssueIndexes.EMPTY) : constants(data.resolutions, v));
        exact(List.of("component"), "components", "component", IssueIndexes.EMPTY, v -> projectConstants(p -> p.components, v));
        exact(List.of("affectedVersion"), "versions", "version", IssueIndexes.EMPTY, v -> projectConstants(p -> p.versions, v));
        exact(List.of("fixVersion"), "fixVersions", "fixfor", IssueIndexes.EMPTY, v -> projectConstants(p -> p.versions, v));
        exact(List.of("labels"), "labels", "labels", null, null);
        exact(List.of("issuekey", "key", "issue", "id"), "issuekey", "issue_id", null, this::issueIds);
        exact(List.of("parent"), null, "issue_parenttask", null, this::issueIds);
        for (String[] u : new String[][] {{"assignee", "issue_assignee"}, {"reporter", "issue_author"}, {"creator", "issue_creator"}}) {
            system.add(new Def(List.of(u[0]), u[0], u[1], Kind.USER, IssueIndexes.EMPTY, this::userKeys, null));
        }
        date(List.of("created", "createdDate"), "created", "created", Kind.DATE_MILLIS);
        date(List.of("updated", "updatedDate"), "updated", "updated", Kind.DATE_MILLIS);
        date(List.of("resolved", "resolutiondate"), "resolutiondate", "resolutiondate", Kind.DATE_MILLIS);
        date(List.of("due", "duedate"), "duedate", "duedate", Kind.DATE_DAYS);
        for (String[] t : new String[][] {{"timeSpent", "timespent"}, {"originalEstimate", "timeoriginalestimate"},
                {"remainingEstimate", "timeestimate"}}) {
            system.add(new Def(List.of(t), t[1], t[1], Kind.DURATION, null, null, null));
        }
        system.add(new Def(List.of("votes"), "votes", "votes", Kind.NUMBER_LONG, null, null, null));
        system.add(new Def(List.of("watchers"), "watches", "watches", Kind.NUMBER_LONG, null, null, null));
        text(List.of("summary"), "summary", List.of("summary"));
        text(List.of("description"), "description", List.of("description"));
        text(List.of("environment"), "environment", List.of("environment"));
        text(List.of("comment"), "comment", List.of("body"));
        List<String> all = new ArrayList<>(List.of("summary", "description", "environment", "body"));
        data.customFields.stream().filter(cf -> IssueIndexes.kind(cf).startsWith("text")).forEach(cf -> all.add(cf.getId()));
        text(List.of("text"), null, all);
    }

    /** The fields of the "worklog" index by the clause names given (clause name -> index field). */
    JqlFields(JiraData data, Map<String, String> worklogFields) {
        this.data = data;
        this.worklogIndex = true;
        worklogFields.forEach((name, index) -> system.add("worklog_author".equals(index)
                ? new Def(List.of(name), null, index, Kind.USER, null, this::userKeys, null)
                : new Def(List.of(name), null, index, "worklog_started".equals(index) ? Kind.DATE_MILLIS
                        : "worklog_timespent".equals(index) ? Kind.DURATION : Kind.EXACT, null, null, null)));
    }

    /** The fields the clause name stands for (a custom field name may name several); empty if unknown. */
    List<Def> find(String clauseName) {
        for (Def d : system) {
            if (d.names.stream().anyMatch(clauseName::equalsIgnoreCase)) return List.of(d);
        }
        if (worklogIndex) return List.of();
        return data.customFields.stream().filter(cf -> cf.getClauseNames().contains(clauseName)).map(this::custom)
                .collect(Collectors.toList());
    }

    private Def custom(CustomField cf) {
        String id = cf.getId();
        List<String> names = new ArrayList<>(cf.getClauseNames().getJqlFieldNames());
        if (cf.getCustomFieldSearcher() instanceof ClauseSearcher) return new Def(names, id, id, Kind.SEARCHER, null, null, null);
        switch (IssueIndexes.kind(cf)) {
            case "select": case "multiselect": case "radiobuttons": case "multicheckboxes":
                return new Def(names, id, id, Kind.EXACT, null, v -> options(cf, v), null);
            case "cascadingselect":
                return new Def(names, id, id, Kind.CASCADE, null, v -> options(cf, v), null);
            case "float":
                return new Def(names, id, id, Kind.NUMBER_DOUBLE, null, null, null);
            case "datepicker":
                return new Def(names, id, id, Kind.DATE_DAYS, null, null, null);
            case "datetime":
                return new Def(names, id, id, Kind.DATE_MILLIS, null, null, null);
            case "userpicker": case "multiuserpicker":
                return new Def(names, id, id, Kind.USER, null, this::userKeys, null);
            case "textfield": case "textarea": case "url":
                return new Def(names, id, id, Kind.TEXT, null, null, List.of(id));
            default:
                return new Def(names, id, id, Kind.EXACT, null, null, null);
        }
    }

    List<String> userKeys(String v) {
        return data.users.stream().filter(u -> v.equalsIgnoreCase(u.getKey()) || v.equalsIgnoreCase(u.getUsername())
                || v.equalsIgnoreCase(u.getDisplayName()) || v.equalsIgnoreCase(u.getEmailAddress()))
                .map(User::getKey).distinct().collect(Collectors.toList());
    }

    List<String> subTaskIssueTypes() {
        return data.issueTypes.stream().filter(t -> t.isSubTask()).map(IssueConstant::getId).collect(Collectors.toList());
    }

    List<String> statusesOfCategory(String key) {
        return data.statuses.stream().filter(s -> s.getStatusCategory().getKey().equals(key)).map(Status::getId)
                .collect(Collectors.toList());
    }

    /** Top-level options of the field (the parents of a cascading field) with the id or value. */
    List<String> options(CustomField cf, String v) {
        return optionIds(cf.options.stream(), v);
    }

    /** Child options of the given parent options with the id or value. */
    List<String> childOptions(CustomField cf, List<String> parentIds, String v) {
        return optionIds(cf.options.stream().filter(o -> parentIds.contains(o.getOptionId().toString()))
                .flatMap(o -> o.getChildOptions().stream()), v);
    }

    private static List<String> optionIds(Stream<Option> options, String v) {
        return ids(options.filter(o -> is(v, o.getOptionId()) || v.equalsIgnoreCase(o.getValue())), Option::getOptionId);
    }

    CustomField customField(String id) {
        return data.customFields.stream().filter(cf -> cf.getId().equals(id)).findFirst().orElse(null);
    }

    private List<String> issueIds(String v) {
        return ids(data.issues.stream().filter(i -> is(v, i.getId()) || v.equalsIgnoreCase(i.getKey())), i -> i.getId());
    }

    private static boolean is(String v, Object id) {
        return v.equals(String.valueOf(id));
    }

    private static <T> List<String> ids(Stream<T> matches, Function<T, Object> id) {
        return matches.map(id).map(String::valueOf).distinct().collect(Collectors.toList());
    }

    private static List<String> constants(List<? extends IssueConstant> all, String v) {
        return ids(all.stream().filter(c -> is(v, c.getId()) || v.equalsIgnoreCase(c.getName())), IssueConstant::getId);
    }

    private List<String> projectConstants(Function<Project, Collection<? extends ProjectConstant>> of, String v) {
        return ids(data.projects.stream().flatMap(p -> of.apply(p).stream())
                .filter(c -> is(v, c.getId()) || v.equalsIgnoreCase(c.getName())), ProjectConstant::getId);
    }

    private void exact(List<String> names, String fieldId, String index, String empty, Function<String, List<String>> resolve) {
        system.add(new Def(names, fieldId, index, Kind.EXACT, empty, resolve, null));
    }

    private void date(List<String> names, String fieldId, String index, Kind kind) {
        system.add(new Def(names, fieldId, index, kind, null, null, null));
    }

    private void text(List<String> names, String fieldId, List<String> fields) {
        system.add(new Def(names, fieldId, Objects.requireNonNullElse(fieldId, "text"), Kind.TEXT, null, null, fields));
    }

    /** Every clause name, system fields first. */
    List<String> allNames() {
        List<String> names = system.stream().map(d -> d.names.get(0)).collect(Collectors.toList());
        data.customFields.forEach(cf -> names.add(cf.getName()));
        return names;
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
