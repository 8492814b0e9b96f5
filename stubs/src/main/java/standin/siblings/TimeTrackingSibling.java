// Stand-in for a sibling plug-in (not the real one): written from the plug-in's calls, called members only.
package standin.siblings;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboardsBridge;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.BytesRef;

import standin.data.JiraData;
import standin.data.Worklog;
import standin.index.ClauseSearcher;
import standin.index.WorklogClauses;

/**
 * The time-tracking dashboards plug-in: its custom field "Worklogs" and the field type that hands the bridge its
 * parameters. Worklog attributes: id, author, start and time spent. Each issue's document gets, per attribute, a
 * term for each of its worklogs in id order: the ids prefix-coded ({@code <digit count>#<digits>}, the digit count
 * 1-9 then a, b, ...), the other values after the worklog's prefix-coded position and a colon. A worklog query is
 * a JQL-like clause on the attributes' clause names, run on the "worklog" index; {@code Worklogs ~ "<worklog
 * query>"} finds the issues with a matching worklog the user may see, {@code Worklogs ~ "irrelevant"} those whose
 * time tracking is hidden.
 */
final class TimeTrackingSibling extends Sibling {
    private static final String IRRELEVANT = "irrelevant";

    /** A worklog attribute: key, name, value type, clause name, "worklog" index field and the value it indexes. */
    private enum Attr {
        ID("id", "Worklog ID", "worklog-id", "worklogId", "worklog_id", null),
        AUTHOR("author", "Worklog author", "user", "worklogAuthor", "worklog_author", w -> w.author.getKey()),
        START("start", "Worklog start", "date-time", "worklogStart", "worklog_started", w -> w.started.getTime()),
        TIME_SPENT("timespent", "Time spent", "time-spent", "worklogTimeSpent", "worklog_timespent", w -> w.timeSpent);

        final String key;
        final String name;
        final String type;
        final String clauseName;
        final String worklogField;
        final Function<Worklog, Object> value;

        Attr(String key, String name, String type, String clauseName, String worklogField, Function<Worklog, Object> value) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.clauseName = clauseName;
            this.worklogField = worklogField;
            this.value = value;
        }

        String issueField() {
            return "rfttd_worklog_" + key;
        }

        Map<String, Object> info() {
            Map<String, Object> info = new HashMap<>();
            info.put("attr-key", key);
            info.put("attr-name-fixed", name);
            info.put("attr-value-type", type);
            info.put("attr-wql-clause-name", clauseName);
            info.put("attr-issue-index-entry-field", issueField());
            info.put("attr-worklog-index-value-field", worklogField);
            info.put("attr-never-has-empty-values", Boolean.TRUE);
            if (this == START || this == TIME_SPENT) info.put("attr-issue-term-value-parser", (Function<String, Long>) Long::valueOf);
            return info;
        }
    }

    /** The worklog permissions the plug-in knows by name: the host's own. */
    private enum Permissions { JIRA }

    private final JiraData data;
    private final Supplier<String> licence;
    private final CustomField field;
    private final WorklogClauses worklogClauses;

    TimeTrackingSibling(JiraData data, PluginLicenseManager licences) {
        super(TimeTrackingDashboardsBridge.RFTTD_PLUGIN_KEY, "Time tracking dashboards", "2.0.0");
        this.data = data;
        this.licence = licenceErrorKey(licences);
        this.worklogClauses = new WorklogClauses(data, Arrays.stream(Attr.values())
                .collect(Collectors.toMap(a -> a.clauseName, a -> a.worklogField)));
        CustomFieldType<?, ?> type = addFieldType(TimeTrackingDashboardsBridge.INDEX_FIELD_TYPE_COMPLETE_KEY, this::parameters);
        long id = data.customFields.stream().mapToLong(CustomField::getIdAsLong).max().orElse(10000) + 1;
        this.field = new CustomField(id, "Worklogs", type, new Searcher());
        data.customFields.add(field);
    }

    private Map<String, Object> parameters() {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("license-error-key-supplier", licence);
        p.put("time-tracking-active", (BooleanSupplier) () -> ComponentAccessor.getComponent(TimeTrackingConfiguration.class).enabled());
        p.put("worklog-index-field", field);
        p.put("worklog-query-operator", Operator.LIKE);
        p.put("worklog-irrelevant-operand", IRRELEVANT);
        p.put("worklog-lucene-query-func", (BiFunction<String, QueryCreationContext, Query>) (query, context) -> {
            MessageSet messages = new MessageSetImpl();
            Query worklogs = worklogQuery(query, context.getApplicationUser(), messages, false);
            if (messages.hasAnyErrors()) throw new IllegalArgumentException(String.join(" ", messages.getErrorMessages()));
            return worklogs;
        });
        p.put("worklog-permissions-query-func", (BiFunction<Query, ApplicationUser, Query>) this::permitted);
        p.put("worklog-permissions-type-supplier", (Supplier<Permissions>) () -> Permissions.JIRA);
        p.put("worklog-index-has-error", (Supplier<Optional<String>>) () -> Optional.ofNullable(
                indexErrors(data.projects.stream().map(pr -> pr.getKey()).toArray(String[]::new))).map(Pair::getKey));
        p.put("worklog-index-error-projects", (Function<String[], Pair<String, String[]>>) this::indexErrors);
        p.put("worklog-attributes-info", Arrays.stream(Attr.values()).map(Attr::info).toArray(Map[]::new));
        return p;
    }

    /** The terms of the issue's worklogs, in id order. */
    @Override
    public void index(Issue issue, Document document) {
        List<Worklog> worklogs = data.worklogs.stream().filter(w -> w.issue == issue).sorted(Comparator.comparing(w -> w.id))
                .collect(Collectors.toList());
        for (int i = 0; i < worklogs.size(); i++) {
            Worklog w = worklogs.get(i);
            for (Attr a : Attr.values()) {
                String term = a == Attr.ID ? prefixCoded(w.id) : prefixCoded(i) + ":" + a.value.apply(w);
                document.add(new StringField(a.issueField(), term, Field.Store.NO));
            }
        }
    }

    private static String prefixCoded(long n) {
        String digits = Long.toString(n);
        return Character.forDigit(digits.length(), Character.MAX_RADIX) + "#" + digits;
    }

    /** The worklog query as a query on the "worklog" index; its errors go to the messages. */
    private Query worklogQuery(String query, ApplicationUser user, MessageSet messages, boolean validating) {
        try {
            Clause where = new JqlQueryParser().parseQuery(query).getWhereClause();
            return where == null ? new MatchAllDocsQuery() : worklogClauses.query(where, user, messages, validating);
        } catch (JqlParseException e) {
            messages.addErrorMessage(e.getMessage());
            return new MatchNoDocsQuery();
        }
    }

    /** The worklogs of the query on issues the user may browse. */
    private Query permitted(Query worklogs, ApplicationUser user) {
        PermissionManager permissions = ComponentAccessor.getComponent(PermissionManager.class);
        return new BooleanQuery.Builder().add(worklogs, Occur.MUST).add(issueIds(data.issues.stream()
                .filter(i -> permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, i.getProjectObject(), user))
                .map(Issue::getId)), Occur.FILTER).build();
    }

    private static Query issueIds(Stream<?> ids) {
        return new TermInSetQuery("issue_id", ids.map(id -> new BytesRef(id.toString())).collect(Collectors.toList()));
    }

    /** The projects of the keys whose worklogs in the "worklog" index differ from the data, with the kind of warning. */
    private Pair<String, String[]> indexErrors(String[] projectKeys) {
        IndexSearcher worklogIndex = ComponentAccessor.getComponent(SearchProviderFactory.class).getSearcher("worklog");
        boolean missing = true;
        List<String> keys = new ArrayList<>();
        for (String key : projectKeys) {
            List<Worklog> worklogs = data.worklogs.stream().filter(w -> w.issue.getProjectObject().getKey().equals(key))
                    .collect(Collectors.toList());
            int indexed;
            try {
                indexed = worklogIndex.count(issueIds(data.issues.stream()
                        .filter(i -> i.getProjectObject().getKey().equals(key)).map(Issue::getId)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (indexed != worklogs.size()) {
                keys.add(key);
                missing &= indexed == 0;
            }
        }
        return keys.isEmpty() ? null : Pair.of(missing ? "MISSING_WORKLOGS" : "INCONSISTENCY", keys.toArray(new String[0]));
    }

    /** The "Worklogs" field's searcher: the issues with a worklog of the worklog query, or whose worklogs are irrelevant. */
    private final class Searcher extends CustomFieldSearcher implements ClauseSearcher {
        Searcher() {
            super(TimeTrackingDashboardsBridge.RFTTD_PLUGIN_KEY + ":worklog-index-searcher", new SearcherInformation(List.of()));
        }

        @Override
        public Query query(String clauseName, Operator operator, Operand operand, ApplicationUser user, MessageSet messages,
                boolean validating) {
            String value = operand instanceof SingleValueOperand ? ((SingleValueOperand) operand).getStringValue() : null;
            if (operator != Operator.LIKE && operator != Operator.NOT_LIKE || value == null) {
                messages.addErrorMessage("The field '" + clauseName + "' takes a worklog query: " + clauseName + " ~ \"...\".");
                return new MatchNoDocsQuery();
            }
            Query issues;
            if (IRRELEVANT.equals(value)) {
                FieldVisibilityManager visibility = ComponentAccessor.getComponent(FieldVisibilityManager.class);
                issues = issueIds(data.issues.stream().filter(i -> visibility.isFieldHidden(i.getProjectId(), "timetracking",
                        i.getIssueTypeId())).map(Issue::getId));
            } else {
                issues = issueIds(worklogIssueIds(permitted(worklogQuery(value, user, messages, validating), user)).stream());
            }
            return operator == Operator.LIKE ? issues
                    : new BooleanQuery.Builder().add(new MatchAllDocsQuery(), Occur.MUST).add(issues, Occur.MUST_NOT).build();
        }

        private Set<String> worklogIssueIds(Query worklogs) {
            IndexSearcher worklogIndex = ComponentAccessor.getComponent(SearchProviderFactory.class).getSearcher("worklog");
            try {
                Set<String> ids = new HashSet<>();
                for (ScoreDoc hit : worklogIndex.search(worklogs, Math.max(1, worklogIndex.getIndexReader().maxDoc())).scoreDocs) {
                    ids.add(worklogIndex.doc(hit.doc, Set.of("issue_id")).get("issue_id"));
                }
                return ids;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
