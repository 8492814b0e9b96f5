// Stand-in internals (not host API): the in-memory Jira data the stand-in managers serve.
package standin.data;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comparator.KeyComparator;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.searchers.StattableCustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.ProgressJsonBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.statistics.FilterStatisticsValuesGenerator;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.issue.statistics.SystemStatisticsMapper;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.issue.util.AggregateTimeTrackingBean;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculator;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.issue.worklog.WorkRatio;
import com.atlassian.jira.lucenelegacy.NumericUtils;
import com.atlassian.jira.plugin.profile.DarkFeatures;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Named;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The in-memory Jira of the stand-in, loaded from a JSON data file.
 * <ul>
 * <li>{@link #load()} reads the file named by the system property {@code standin.data}, else the bundled
 * sample (classpath {@code /standin/sample-data.json}); {@link #load(InputStream)} reads any such JSON.</li>
 * <li>Public lists, in file order (treat them as read-only): {@code statusCategories} (the four fixed ones:
 * undefined, new, indeterminate, done), {@code issueTypes}, {@code statuses}, {@code priorities},
 * {@code resolutions}, {@code projectCategories}, {@code projects} (each with its {@code components} and
 * {@code versions}), {@code users} ({@link User}, which is the {@code ApplicationUser}; key = user name),
 * {@code groups} (group names; members via {@link User#getGroupNames()}), {@code customFields} (each with
 * its top-level {@code options}), {@code options} (option id to Option, cascading children included),
 * {@code systemFields} (the host's system fields), {@code issues} (sub-tasks included; see
 * {@code Issue.parent/subTasks}) and {@code worklogs} ({@link Worklog}).</li>
 * <li>{@link #services(String)}: the stand-in managers (projects, constants, fields, options, issues...) over it.</li>
 * <li>Look-ups: {@link #issue(Long)}, {@link #user(String)}, {@link #byId(List, String)} for constants;
 * {@link #text(Object)} / {@link #html(Object)} give a field value's display text.</li>
 * </ul>
 * Times in the file are hours (estimates, worklogs); dates are local {@code yyyy-MM-dd[THH:mm]}; an issue's
 * "updated" defaults to its latest date (created, resolved, worklogs, comments).
 * Custom field kinds: select, multiselect, cascadingselect, float, datepicker, datetime, textfield,
 * textarea, userpicker; their type key is {@code com.atlassian.jira.plugin.system.customfieldtypes:<kind>}.
 */
public class JiraData {
    public static final String FIELD_TYPES = "com.atlassian.jira.plugin.system.customfieldtypes:";
    private static final Map<String, String> SEARCHERS = Map.of("select", "multiselectsearcher",
            "multiselect", "multiselectsearcher", "cascadingselect", "cascadingselectsearcher", "float", "exactnumber",
            "datepicker", "daterange", "datetime", "datetimerange", "textfield", "textsearcher", "textarea",
            "textsearcher", "userpicker", "userpickergroupsearcher");

    public final List<StatusCategory> statusCategories = List.of(
            new StatusCategory(1, "undefined", "No Category", "medium-gray", 1),
            new StatusCategory(2, "new", "To Do", "blue-gray", 2),
            new StatusCategory(4, "indeterminate", "In Progress", "yellow", 3),
            new StatusCategory(3, "done", "Done", "green", 4));
    public final List<IssueType> issueTypes = new ArrayList<>();
    public final List<Status> statuses = new ArrayList<>();
    public final List<Priority> priorities = new ArrayList<>();
    public final List<Resolution> resolutions = new ArrayList<>();
    public final List<ProjectCategory> projectCategories = new ArrayList<>();
    public final List<Project> projects = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final List<String> groups = new ArrayList<>();
    public final List<CustomField> customFields = new ArrayList<>();
    public final Map<Long, Option> options = new HashMap<>();
    public final List<Field> systemFields = new ArrayList<>();
    public final List<Issue> issues = new ArrayList<>();
    public final List<Worklog> worklogs = new ArrayList<>();
    /** The users' navigator columns (field ids) by user name, for the users the file names columns for. */
    public final Map<String, List<String>> columns = new HashMap<>();
    /** The saved filters as in the file (id, name, owner, jql, shares); {@code SavedFilters} builds them. */
    public JsonNode filters;
    /** The service desk's part of the file (its fields, request types, organizations and issue values), as in the file. */
    public JsonNode serviceDesk;
    /**
     * Components, versions, options, issues, worklogs and comments all take their ids from this
     * one counter in reading order, so such an id depends on the file's layout, unlike the
     * database-assigned ids of the host.
     */
    private long nextId = 10000;

    public static JiraData load() throws IOException {
        String path = System.getProperty("standin.data");
        try (InputStream in = path != null ? new FileInputStream(path)
                : JiraData.class.getResourceAsStream("/standin/sample-data.json")) {
            return load(in);
        }
    }

    public static JiraData load(InputStream in) throws IOException {
        JiraData d = new JiraData();
        d.read(new ObjectMapper().readTree(in));
        d.addSystemFields();
        return d;
    }

    /**
     * The stand-in managers over this data, for the host's parent context and {@code ComponentAccessor}. They
     * are classes, so register each under its own class.
     */
    public List<Object> services(String baseUrl) {
        FieldManager fields = new FieldManager(this);
        return List.of(new StatusManager(this), new PriorityManager(this), new ResolutionManager(this),
                new IssueTypeManager(this), new ProjectManager(this), new VersionManager(this),
                new ProjectComponentManager(this), new IssueManager(this), new CustomFieldManager(this),
                new OptionsManager(this), fields, new ColumnLayoutManager(fields, columns), new FieldLayoutManager(),
                new CommentManager(), new RendererManager(), new IssueLinkManager(), new IssueSecurityLevelManager(),
                new AggregateTimeTrackingCalculatorFactory(), new JiraBaseUrls(baseUrl),
                // Site dark features can be switched on (the host then publishes a FeatureEvent).
                new FeatureManager(new DarkFeatures(java.util.concurrent.ConcurrentHashMap.newKeySet())),
                new IssueFactory() { });
    }

    public Issue issue(Long id) { return issues.stream().filter(i -> i.getId().equals(id)).findFirst().orElse(null); }

    public User user(String key) {
        return users.stream().filter(u -> u.getKey().equals(key)).findFirst().orElse(null);
    }

    public static <T extends IssueConstant> T byId(List<T> constants, String id) {
        return constants.stream().filter(c -> c.getId().equals(id)).findFirst().orElse(null);
    }

    private static <T extends Named> T byName(Collection<T> all, String name) { return find(all, Named::getName, name); }

    private static <T> T find(Collection<T> all, Function<T, String> nameOf, String name) {
        if (name == null) return null;
        return all.stream().filter(c -> nameOf.apply(c).equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown name in data file: " + name));
    }

    private void read(JsonNode root) {
        for (JsonNode n : root.path("groups")) groups.add(n.asText());
        for (JsonNode n : root.path("users")) {
            users.add(new User(n.get("name").asText(), n.get("displayName").asText(), n.path("email").asText(null),
                    strings(n.path("groups"))));
            if (n.has("columns")) columns.put(n.get("name").asText(), strings(n.get("columns")));
        }
        long seq = 0;
        for (JsonNode n : root.path("issueTypes")) {
            issueTypes.add(new IssueType(n.get("id").asText(), n.get("name").asText(), n.path("description").asText(null),
                    seq++, null, n.path("subtask").asBoolean()));
        }
        for (JsonNode n : root.path("statuses")) {
            StatusCategory category = statusCategories.stream()
                    .filter(c -> c.getKey().equals(n.get("category").asText())).findFirst().orElseThrow();
            statuses.add(new Status(n.get("id").asText(), n.get("name").asText(), null, seq++, null, category));
        }
        for (JsonNode n : root.path("priorities")) {
            priorities.add(new Priority(n.get("id").asText(), n.get("name").asText(), null, seq++, null,
                    n.get("color").asText()));
        }
        for (JsonNode n : root.path("resolutions")) {
            resolutions.add(new Resolution(n.get("id").asText(), n.get("name").asText(), null, seq++));
        }
        for (JsonNode n : root.path("projectCategories")) {
            projectCategories.add(new ProjectCategory(n.get("id").asLong(), n.get("name").asText()));
        }
        for (JsonNode n : root.path("projects")) readProject(n);
        for (JsonNode n : root.path("customFields")) readCustomField(n);
        for (JsonNode n : root.path("issues")) readIssue(n);
        filters = root.path("filters");
        serviceDesk = root.path("serviceDesk");
    }

    private void readProject(JsonNode n) {
        ProjectCategory category = projectCategories.stream()
                .filter(c -> c.getId().equals(n.path("category").asLong())).findFirst().orElse(null);
        Project p = new Project(n.get("id").asLong(), n.get("key").asText(), n.get("name").asText(),
                n.path("description").asText(null), category);
        for (JsonNode c : n.path("components")) p.components.add(new ProjectComponent(nextId++, c.asText(), null, p.getId()));
        long seq = 0;
        for (JsonNode v : n.path("versions")) {
            p.versions.add(new Version(nextId++, v.get("name").asText(), null, p.getId(), seq++,
                    v.path("released").asBoolean(), v.path("archived").asBoolean(), date(v.path("releaseDate"))));
        }
        projects.add(p);
    }

    private void readCustomField(JsonNode n) {
        String kind = n.get("type").asText();
        CustomFieldType<?, ?> type = kind.startsWith("text") ? new GenericTextCFType(FIELD_TYPES + kind)
                : new CustomFieldType<>(FIELD_TYPES + kind);
        long id = n.get("id").asLong();
        CustomField f = new CustomField(id, n.get("name").asText(), type,
                new StattableCustomFieldSearcher(FIELD_TYPES + SEARCHERS.get(kind), "customfield_" + id));
        for (JsonNode p : n.path("projects")) f.projectIds.add(projects.stream()
                .filter(x -> x.getKey().equals(p.asText())).findFirst().orElseThrow().getId());
        JsonNode opts = n.path("options");
        long seq = 0;
        for (Map.Entry<String, JsonNode> e : (Iterable<Map.Entry<String, JsonNode>>) () -> opts.fields()) {
            Option parent = addOption(f, e.getKey(), seq++, null);
            long childSeq = 0;
            for (JsonNode c : e.getValue()) parent.childOptions.add(addOption(f, c.asText(), childSeq++, parent));
        }
        for (JsonNode o : opts.isArray() ? opts : List.<JsonNode>of()) addOption(f, o.asText(), seq++, null);
        customFields.add(f);
    }

    private Option addOption(CustomField f, String value, long seq, Option parent) {
        Option o = new Option(nextId++, value, seq, parent, f.getRelevantConfig(null));
        if (parent == null) f.options.add(o);
        options.put(o.getOptionId(), o);
        return o;
    }

    private void readIssue(JsonNode n) {
        Issue i = new Issue();
        i.id = nextId++;
        i.key = n.get("key").asText();
        String projectKey = i.key.substring(0, i.key.lastIndexOf('-'));
        i.project = projects.stream().filter(p -> p.getKey().equals(projectKey)).findFirst().orElseThrow();
        i.issueType = byName(issueTypes, n.get("type").asText());
        i.status = byName(statuses, n.get("status").asText());
        i.priority = byName(priorities, n.path("priority").asText(null));
        i.resolution = byName(resolutions, n.path("resolution").asText(null));
        i.summary = n.get("summary").asText();
        i.description = n.path("description").asText(null);
        i.environment = n.path("environment").asText(null);
        i.reporter = user(n.path("reporter").asText(null));
        i.assignee = user(n.path("assignee").asText(null));
        i.creator = n.has("creator") ? user(n.get("creator").asText()) : i.reporter;
        i.created = date(n.get("created"));
        i.resolutionDate = date(n.path("resolved"));
        i.dueDate = date(n.path("due"));
        i.originalEstimate = seconds(n.path("estimate").path(0));
        i.estimate = seconds(n.path("estimate").path(1));
        i.votes = n.path("votes").asLong();
        i.watches = n.path("watches").asLong(1);
        for (JsonNode c : n.path("components")) i.components.add(byName(i.project.components, c.asText()));
        for (JsonNode v : n.path("affects")) i.affectedVersions.add(byName(i.project.versions, v.asText()));
        for (JsonNode v : n.path("fix")) i.fixVersions.add(byName(i.project.versions, v.asText()));
        for (JsonNode l : n.path("labels")) i.labels.add(new Label(l.asText()));
        n.path("cf").fields().forEachRemaining(e -> {
            CustomField f = find(customFields, Field::getName, e.getKey());
            i.customFieldValues.put(f.getId(), customFieldValue(f, e.getValue()));
        });
        for (JsonNode w : n.path("worklogs")) {
            Worklog wl = new Worklog(nextId++, i, user(w.get(0).asText()), date(w.get(1)), seconds(w.get(2)));
            worklogs.add(wl);
            i.timeSpent = (i.timeSpent == null ? 0 : i.timeSpent) + wl.timeSpent;
        }
        for (JsonNode c : n.path("comments")) {
            i.comments.add(new Comment(nextId++, user(c.get(0).asText()), c.get(2).asText(), date(c.get(1))));
        }
        // Without an "updated" entry the time is derived, not recorded at the last edit as the
        // host does: it is the latest of created, resolved, the starts of this issue's worklogs
        // (added to the shared list just above) and its comment times.
        i.updated = n.has("updated") ? date(n.get("updated")) : Stream.concat(Stream.of(i.created, i.resolutionDate),
                Stream.concat(worklogs.stream().filter(w -> w.issue == i).map(w -> w.started),
                        i.comments.stream().map(Comment::getCreated))).filter(Objects::nonNull)
                .max(Comparator.naturalOrder()).map(t -> new Timestamp(t.getTime())).orElse(null);
        if (n.has("parent")) {
            i.parent = issues.stream().filter(p -> p.getKey().equals(n.get("parent").asText())).findFirst().orElseThrow();
            i.parent.subTasks.add(i);
        }
        issues.add(i);
    }

    private Object customFieldValue(CustomField f, JsonNode v) {
        String kind = f.getCustomFieldType().getKey().substring(FIELD_TYPES.length());
        switch (kind) {
            case "select": return find(f.options, Option::getValue, v.asText());
            case "multiselect": return strings(v).stream().map(s -> find(f.options, Option::getValue, s)).collect(Collectors.toList());
            case "cascadingselect": {
                Map<String, Option> value = new HashMap<>();
                Option parent = find(f.options, Option::getValue, v.get(0).asText());
                value.put(null, parent);
                if (v.has(1)) value.put("1", find(parent.childOptions, Option::getValue, v.get(1).asText()));
                return value;
            }
            case "float": return v.asDouble();
            case "datepicker": case "datetime": return date(v);
            case "userpicker": return user(v.asText());
            default: return v.asText();
        }
    }

    private void addSystemFields() {
        nav("issuekey", "Key", Issue::getKey);
        nav("summary", "Summary", Issue::getSummary);
        nav("issuetype", "Issue Type", Issue::getIssueType);
        nav("status", "Status", Issue::getStatus);
        nav("priority", "Priority", Issue::getPriority);
        nav("resolution", "Resolution", Issue::getResolution);
        nav("assignee", "Assignee", Issue::getAssignee);
        nav("reporter", "Reporter", Issue::getReporter);
        nav("creator", "Creator", Issue::getCreator);
        nav("created", "Created", Issue::getCreated);
        nav("updated", "Updated", Issue::getUpdated);
        nav("duedate", "Due Date", Issue::getDueDate);
        nav("resolutiondate", "Resolved", Issue::getResolutionDate);
        nav("project", "Project", Issue::getProjectObject);
        nav("components", "Component/s", Issue::getComponents);
        nav("versions", "Affects Version/s", Issue::getAffectedVersions);
        nav("fixVersions", "Fix Version/s", Issue::getFixVersions);
        nav("labels", "Labels", Issue::getLabels);
        nav("description", "Description", Issue::getDescription);
        nav("environment", "Environment", Issue::getEnvironment);
        nav("votes", "Votes", Issue::getVotes);
        nav("watches", "Watchers", Issue::getWatches);
        nav("subtasks", "Sub-Tasks", Issue::getSubTaskObjects);
        AggregateTimeTrackingCalculator agg = new AggregateTimeTrackingCalculator();
        time("timeoriginalestimate", "Original Estimate", Issue::getOriginalEstimate);
        time("timeestimate", "Remaining Estimate", Issue::getEstimate);
        time("timespent", "Time Spent", Issue::getTimeSpent);
        time("aggregatetimeoriginalestimate", "Σ Original Estimate", i -> agg.getAggregates(i).getOriginalEstimate());
        time("aggregatetimeestimate", "Σ Remaining Estimate", i -> agg.getAggregates(i).getRemainingEstimate());
        time("aggregatetimespent", "Σ Time Spent", i -> agg.getAggregates(i).getTimeSpent());
        time("workratio", "Work Ratio", i -> WorkRatio.getWorkRatio(i) < 0 ? null : WorkRatio.getWorkRatio(i) + "%");
        time("progress", "Progress", i -> progress(new AggregateTimeTrackingBean(null, i.getEstimate(), i.getTimeSpent())));
        time("aggregateprogress", "Σ Progress", i -> progress(agg.getAggregates(i)));
        systemFields.add(new Field("comment", "Comment"));
        systemFields.add(new Field("timetracking", "Time Tracking"));
        FilterStatisticsValuesGenerator stats = new FilterStatisticsValuesGenerator();
        Map.of("status", "statuses", "priority", "priorities", "resolution", "resolution", "issuetype", "issuetype",
                "project", "project", "assignee", "assignees", "reporter", "reporter", "creator", "creator",
                "components", "components", "labels", "labels").forEach((id, key) -> sorter(id, stats.getStatsMapper(key)));
        sorter("versions", stats.getStatsMapper("version"));
        sorter("fixVersions", stats.getStatsMapper("fixfor"));
        sorter("issuekey", new SystemStatisticsMapper<>("issuekey", "key", null, k -> k, k -> k, KeyComparator.COMPARATOR));
        sorter("summary", new SystemStatisticsMapper<>("summary", "summary", null, t -> t, t -> t, String.CASE_INSENSITIVE_ORDER));
        for (String id : List.of("created", "updated", "resolutiondate", "duedate")) {
            sorter(id, dateMapper(id, id, id.equals("duedate")));
        }
        Map.of("timeoriginalestimate", "originalEstimate", "timeestimate", "remainingEstimate", "timespent", "timeSpent",
                "votes", "votes", "watches", "watchers").forEach((id, clause) -> sorter(id, new SystemStatisticsMapper<>(
                clause, id, null, NumericUtils::prefixCodedToLong, String::valueOf, Comparator.<Long>naturalOrder())));
    }

    private void sorter(String fieldId, StatisticsMapper<?> sorter) {
        systemFields.stream().filter(f -> f.getId().equals(fieldId)).forEach(f -> ((NavigableField) f).sorter = sorter);
    }

    /** Statistics over date terms as {@code standin.index} writes them: epoch days for dates, else epoch millis. */
    private static StatisticsMapper<Date> dateMapper(String clauseName, String documentConstant, boolean dateOnly) {
        return new SystemStatisticsMapper<>(clauseName, documentConstant, null,
                t -> new Date(dateOnly ? LocalDate.ofEpochDay(Long.parseLong(t)).atStartOfDay(ZoneId.systemDefault())
                        .toInstant().toEpochMilli() : Long.parseLong(t)),
                d -> text(d), Comparator.<Date>naturalOrder());
    }

    private void nav(String id, String name, Function<Issue, Object> value) {
        systemFields.add(new NavigableField(id, name, id, value));
    }

    private void time(String id, String name, Function<Issue, Object> value) {
        systemFields.add(new NavigableField(id, name, "timetracking", value));
    }

    /** Time spent against time spent plus remaining estimate, in whole percent; null with neither. */
    private static ProgressJsonBean progress(AggregateTimeTrackingBean t) {
        long spent = t.getTimeSpent() == null ? 0 : t.getTimeSpent();
        long total = spent + (t.getRemainingEstimate() == null ? 0 : t.getRemainingEstimate());
        return total == 0 ? null : new ProgressJsonBean(spent * 100 / total);
    }

    /** The display text of a field value: names of constants, versions and users, option values, keys, dates. */
    public static String text(Object v) {
        if (v == null) return "";
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(JiraData::text).collect(Collectors.joining(", "));
        }
        if (v instanceof Map) return text(((Map<?, ?>) v).get(null)) + (((Map<?, ?>) v).containsKey("1")
                ? " - " + text(((Map<?, ?>) v).get("1")) : "");
        if (v instanceof Named) return ((Named) v).getName();
        if (v instanceof ApplicationUser) return ((ApplicationUser) v).getDisplayName();
        if (v instanceof Project) return ((Project) v).getName();
        if (v instanceof Option) return ((Option) v).getValue();
        if (v instanceof ProgressJsonBean) return ((ProgressJsonBean) v).getPercent() + "%";
        if (v instanceof Date) {
            LocalDateTime t = new Timestamp(((Date) v).getTime()).toLocalDateTime();
            // Dates come out as ISO-style local text, with a midnight time shown as the date
            // alone, rather than in the host's configured date formats.
            return t.toLocalTime().toSecondOfDay() == 0 ? t.toLocalDate().toString() : t.toString().replace('T', ' ');
        }
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v.toString();
    }

    public static String html(Object v) { return StringEscapeUtils.escapeHtml4(text(v)); }

    private static List<String> strings(JsonNode array) {
        List<String> list = new ArrayList<>();
        for (JsonNode n : array) list.add(n.asText());
        return list;
    }

    private static Long seconds(JsonNode hours) {
        return hours.isNumber() ? Math.round(hours.asDouble() * 3600) : null;
    }

    private static Timestamp date(JsonNode n) {
        if (!n.isTextual()) return null;
        String s = n.asText();
        LocalDateTime t = s.length() == 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
        return Timestamp.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }
}
