// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.lucenelegacy.NumericUtils;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.operator.Operator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.RAMDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.data.JiraData;
import standin.data.Worklog;
import standin.siblings.Sibling;

/**
 * The "issues" and "worklog" Lucene indexes, written from the in-memory Jira data with the host's field
 * names. Constants, users, versions, components and options are indexed by id/key ("-1" where a system field
 * is empty); dates as epoch-millis text (date-only fields as epoch days); numbers prefix-coded; text analyzed.
 * Every field with a value is also named in {@link #PRESENT}, and dates and numbers get a {@code pt_} point
 * field for range queries.
 */
public final class IssueIndexes implements SearchProviderFactory, IssueIndexManager {
    public static final String PRESENT = "_present";
    public static final String EMPTY = "-1";
    public static final String POINT = "pt_";

    /**
     * One StandardAnalyzer serves both indexing and searching, whereas Jira chooses its text
     * analyzers from its indexing-language setting.
     */
    private final Analyzer analyzer = new StandardAnalyzer();
    private final IndexSearcher issues;
    private final IndexSearcher worklogs;

    /** The indexes of the data; the installed siblings add the terms of their indexed fields to each issue. */
    public IssueIndexes(JiraData data, List<Sibling> siblings) {
        try {
            issues = write(data.issues.stream().map(i -> {
                Document d = issueDoc(data, i);
                siblings.forEach(sibling -> sibling.index(i, d));
                return d;
            }).toArray(Document[]::new));
            worklogs = write(data.worklogs.stream().map(IssueIndexes::worklogDoc).toArray(Document[]::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public IndexSearcher getSearcher(String name) {
        switch (name) {
            case ISSUE_INDEX: return issues;
            case WORKLOG_INDEX: return worklogs;
            default: throw new IllegalArgumentException("No index named " + name);
        }
    }

    @Override
    public Analyzer getAnalyzerForSearching() {
        return analyzer;
    }

    private IndexSearcher write(Document[] docs) throws IOException {
        // Each index is written once, here, into memory, and is never updated afterwards, whereas
        // Jira keeps its indexes on disk and reindexes issues as they change.
        RAMDirectory dir = new RAMDirectory();
        try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(analyzer))) {
            for (Document d : docs) w.addDocument(d);
        }
        return new IndexSearcher(DirectoryReader.open(dir));
    }

    private static Document worklogDoc(Worklog wl) {
        Document d = new Document();
        term(d, "issue_id", wl.issue.getId());
        term(d, "worklog_id", wl.id);
        term(d, "worklog_author", wl.author == null ? null : wl.author.getKey());
        millis(d, "worklog_started", wl.started);
        term(d, "worklog_timespent", wl.timeSpent);
        d.add(new LongPoint(POINT + "worklog_timespent", wl.timeSpent));
        return d;
    }

    private static Document issueDoc(JiraData data, Issue i) {
        Document d = new Document();
        term(d, "issue_id", i.getId());
        term(d, "key", i.getKey());
        term(d, "keynumpart", i.getNumber());
        term(d, "projid", i.getProjectId());
        term(d, "projkey", i.getProjectObject().getKey());
        term(d, "type", i.getIssueTypeId());
        term(d, "status", i.getStatus().getId());
        term(d, "statuscategory", i.getStatus().getStatusCategory().getKey());
        termOrEmpty(d, "priority", i.getPriority() == null ? null : i.getPriority().getId());
        termOrEmpty(d, "resolution", i.getResolution() == null ? null : i.getResolution().getId());
        termOrEmpty(d, "issue_assignee", i.getAssigneeId());
        termOrEmpty(d, "issue_author", i.getReporterId());
        termOrEmpty(d, "issue_creator", i.getCreatorId());
        for (String f : List.of("created", "sort_created")) millis(d, f, i.getCreated());
        for (String f : List.of("updated", "sort_updated")) millis(d, f, i.getUpdated());
        millis(d, "resolutiondate", i.getResolutionDate());
        days(d, "duedate", i.getDueDate());
        termsOrEmpty(d, "component", i.getComponents().stream().map(ProjectComponent::getId).toArray());
        termsOrEmpty(d, "version", i.getAffectedVersions().stream().map(Version::getId).toArray());
        termsOrEmpty(d, "fixfor", i.getFixVersions().stream().map(Version::getId).toArray());
        for (Label l : i.getLabels()) term(d, "labels", l.getLabel()); // no term without labels: the plug-in maps none to empty
        if (i.getParentObject() != null) term(d, "issue_parenttask", i.getParentObject().getId());
        for (Issue s : i.getSubTaskObjects()) term(d, "issue_subtasks", s.getId());
        number(d, "votes", i.getVotes());
        number(d, "watches", i.getWatches());
        number(d, "timespent", i.getTimeSpent());
        number(d, "timeoriginalestimate", i.getOriginalEstimate());
        number(d, "timeestimate", i.getEstimate());
        text(d, "summary", i.getSummary());
        text(d, "description", i.getDescription());
        text(d, "environment", i.getEnvironment());
        for (Comment c : i.comments) text(d, "body", c.getBody());
        for (CustomField cf : data.customFields) customField(d, cf, i.getCustomFieldValue(cf));
        return d;
    }

    private static void customField(Document d, CustomField cf, Object v) {
        if (v == null) return;
        if (!cf.getCustomFieldType().getKey().startsWith(JiraData.FIELD_TYPES)) return; // another plug-in's type: that plug-in indexes it
        String id = cf.getId();
        String kind = kind(cf);
        if (v instanceof Option) {
            term(d, id, ((Option) v).getOptionId());
        } else if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof Option) term(d, id, ((Option) o).getOptionId());
                else if (o instanceof ApplicationUser) term(d, id, ((ApplicationUser) o).getKey());
                else term(d, id, o);
            }
        } else if (v instanceof Map) {
            Option parent = (Option) ((Map<?, ?>) v).get(null), child = (Option) ((Map<?, ?>) v).get("1");
            if (parent != null) term(d, id, parent.getOptionId());
            if (child != null) term(d, id + ":1", child.getOptionId());
            term(d, "sort_" + id, (child != null ? child : parent).getOptionId());
        } else if (v instanceof Number) {
            double n = ((Number) v).doubleValue();
            for (String f : List.of(id, "sort_" + id)) term(d, f, NumericUtils.doubleToPrefixCoded(n));
            d.add(new LongPoint(POINT + id, org.apache.lucene.util.NumericUtils.doubleToSortableLong(n)));
        } else if (v instanceof Date) {
            for (String f : List.of(id, "sort_" + id)) {
                if ("datepicker".equals(kind)) days(d, f, (Date) v);
                else millis(d, f, (Date) v);
            }
        } else if (v instanceof ApplicationUser) {
            term(d, id, ((ApplicationUser) v).getKey());
        } else if (kind.startsWith("text") || kind.equals("url")) {
            text(d, id, v.toString());
        } else {
            term(d, id, v.toString());
        }
    }

    /** The custom field's type key after the colon, e.g. "select", "float", "datepicker". */
    public static String kind(CustomField cf) {
        String key = cf.getCustomFieldType().getKey();
        return key.substring(key.indexOf(':') + 1);
    }

    public static long epochDays(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    /**
     * The documents whose {@code pt_} point field compares with the value as the operator asks: {@code =}, or one
     * of {@code <}, {@code <=}, {@code >}, any other operator taken as {@code >=}.
     */
    public static Query compare(String pointField, Operator op, long v) {
        switch (op) {
            case EQUALS: return LongPoint.newExactQuery(pointField, v);
            case LESS_THAN: return v == Long.MIN_VALUE ? new MatchNoDocsQuery() : LongPoint.newRangeQuery(pointField, Long.MIN_VALUE, v - 1);
            case LESS_THAN_EQUALS: return LongPoint.newRangeQuery(pointField, Long.MIN_VALUE, v);
            case GREATER_THAN: return v == Long.MAX_VALUE ? new MatchNoDocsQuery() : LongPoint.newRangeQuery(pointField, v + 1, Long.MAX_VALUE);
            default: return LongPoint.newRangeQuery(pointField, v, Long.MAX_VALUE);
        }
    }

    private static void present(Document d, String field) {
        d.add(new StringField(PRESENT, field, Field.Store.NO));
    }

    public static void term(Document d, String field, Object value) {
        if (value == null) return;
        d.add(new StringField(field, value.toString(), Field.Store.YES));
        present(d, field);
    }

    private static void termOrEmpty(Document d, String field, Object value) {
        if (value == null) d.add(new StringField(field, EMPTY, Field.Store.YES));
        else term(d, field, value);
    }

    private static void termsOrEmpty(Document d, String field, Object[] values) {
        if (values.length == 0) d.add(new StringField(field, EMPTY, Field.Store.YES));
        for (Object v : values) term(d, field, v);
    }

    public static void millis(Document d, String field, Date date) {
        if (date == null) return;
        term(d, field, date.getTime());
        d.add(new LongPoint(POINT + field, date.getTime()));
    }

    private static void days(Document d, String field, Date date) {
        if (date == null) return;
        long day = epochDays(date);
        term(d, field, day);
        d.add(new LongPoint(POINT + field, day));
    }

    private static void number(Document d, String field, Long value) {
        if (value == null) return;
        term(d, field, NumericUtils.longToPrefixCoded(value));
        d.add(new LongPoint(POINT + field, value));
    }

    private static void text(Document d, String field, String value) {
        if (value == null || value.isEmpty()) return;
        d.add(new TextField(field, value, Field.Store.YES));
        present(d, field);
    }
}
