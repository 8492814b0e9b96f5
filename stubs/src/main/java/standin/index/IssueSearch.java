// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.comparator.KeyComparator;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import standin.data.JiraData;

/**
 * Runs JQL queries on the issue index for a user (only issues of projects the user may browse), sorts the
 * hits by the query's ORDER BY (issue key descending without one) and pages them.
 */
public final class IssueSearch implements SearchService, SearchProvider {
    private final JiraData data;
    private final IssueIndexes indexes;
    private final JqlFields fields;
    private final Map<Long, Issue> issues;

    public IssueSearch(JiraData data, IssueIndexes indexes) {
        this.data = data;
        this.indexes = indexes;
        this.fields = new JqlFields(data);
        this.issues = data.issues.stream().collect(Collectors.toMap(Issue::getId, Function.identity()));
    }

    JqlFields fields() {
        return fields;
    }

    @Override
    public MessageSet validateQuery(ApplicationUser user, com.atlassian.query.Query query) {
        MessageSet messages = new MessageSetImpl();
        lucene(user, query, messages, true);
        sorter(query, messages);
        return messages;
    }

    /**
     * Returns the query unchanged, whereas Jira's SearchService rewrites it so that it names
     * nothing the user may not see.
     */
    @Override
    public com.atlassian.query.Query sanitiseSearchQuery(ApplicationUser user, com.atlassian.query.Query query) {
        return query;
    }

    @Override
    public SearchResults<Issue> search(ApplicationUser user, com.atlassian.query.Query query, PagerFilter pager)
            throws SearchException {
        return search(SearchQuery.create(query, user), pager, Set.of());
    }

    @Override
    public long searchCount(ApplicationUser user, com.atlassian.query.Query query) throws SearchException {
        return getHitCount(SearchQuery.create(query, user));
    }

    private long getHitCount(SearchQuery query) throws SearchException {
        try {
            return searcher().count(checked(query));
        } catch (IOException e) {
            throw new SearchException(e);
        }
    }

    @Override
    public void search(SearchQuery query, Collector collector) throws SearchException {
        try {
            searcher().search(checked(query), collector);
        } catch (IOException e) {
            throw new SearchException(e);
        }
    }

    /**
     * fieldsToLoad is ignored, and every hit comes back as the full issue; all hits are fetched
     * and sorted in memory before the page is cut from them.
     */
    @Override
    public SearchResults<Issue> search(SearchQuery query, PagerFilter pager, Set<String> fieldsToLoad) throws SearchException {
        MessageSet messages = new MessageSetImpl();
        Comparator<Issue> order = sorter(query.getQuery(), messages);
        Query lucene = checked(query);
        List<Issue> hits = new ArrayList<>();
        try {
            IndexSearcher searcher = searcher();
            for (ScoreDoc sd : searcher.search(lucene, Math.max(1, searcher.getIndexReader().maxDoc())).scoreDocs) {
                Document doc = searcher.doc(sd.doc, Set.of("issue_id"));
                hits.add(issues.get(Long.valueOf(doc.get("issue_id"))));
            }
        } catch (IOException e) {
            throw new SearchException(e);
        }
        if (messages.hasAnyErrors()) throw new SearchException(String.join(" ", messages.getErrorMessages()));
        hits.sort(order);
        int start = Math.min(pager.getStart(), hits.size());
        return new SearchResults<>(hits.subList(start, Math.min(pager.getEnd(), hits.size())), hits.size());
    }

    private IndexSearcher searcher() {
        return indexes.getSearcher(IssueIndexes.ISSUE_INDEX);
    }

    private Query checked(SearchQuery query) throws SearchException {
        MessageSet messages = new MessageSetImpl();
        Query q = lucene(query.getUser(), query.getQuery(), messages, false);
        if (messages.hasAnyErrors()) throw new SearchException(String.join(" ", messages.getErrorMessages()));
        if (query.getLuceneQuery() == null) return q;
        return new BooleanQuery.Builder().add(q, Occur.MUST).add(query.getLuceneQuery(), Occur.FILTER).build();
    }

    private Query lucene(ApplicationUser user, com.atlassian.query.Query query, MessageSet messages, boolean validating) {
        Query where = query == null || query.getWhereClause() == null ? new MatchAllDocsQuery()
                : query.getWhereClause().accept(new JqlLucene(fields, indexes.getAnalyzerForSearching(), user, messages, validating));
        // When no PermissionManager component is registered, every project counts as browsable,
        // whereas Jira always checks the browse permission.
        PermissionManager permissions = ComponentAccessor.getComponent(PermissionManager.class);
        BooleanQuery.Builder browsable = new BooleanQuery.Builder();
        data.projects.stream().filter(p -> permissions == null
                || permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, p, user))
                .forEach(p -> browsable.add(new TermQuery(new Term("projid", p.getId().toString())), Occur.SHOULD));
        return new BooleanQuery.Builder().add(where, Occur.MUST).add(browsable.build(), Occur.FILTER).build();
    }

    /** The order of the query's sorts, each field's empty values last. */
    private Comparator<Issue> sorter(com.atlassian.query.Query query, MessageSet messages) {
        List<SearchSort> sorts = query == null || query.getOrderByClause() == null ? List.of()
                : query.getOrderByClause().getSearchSorts();
        if (sorts.isEmpty()) sorts = List.of(new SearchSort("key", SortOrder.DESC));
        Comparator<Issue> order = (a, b) -> 0;
        for (SearchSort s : sorts) {
            Function<Issue, Object> value = sortValue(s.getField());
            if (value == null) {
                messages.addErrorMessage("Not able to sort using field '" + s.getField() + "'.");
                continue;
            }
            Comparator<Issue> field = Comparator.comparing(value, Comparator.nullsLast(s.getSortOrder() == SortOrder.DESC
                    ? ((Comparator<Object>) IssueSearch::compare).reversed() : IssueSearch::compare));
            order = order.thenComparing(field);
        }
        return order;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof String && b instanceof String && ((String) a).matches("[A-Z][A-Z0-9_]*-\\d+")
                && ((String) b).matches("[A-Z][A-Z0-9_]*-\\d+")) {
            return KeyComparator.COMPARATOR.compare((String) a, (String) b);
        }
        if (a instanceof String && b instanceof String) return ((String) a).compareToIgnoreCase((String) b);
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private Function<Issue, Object> sortValue(String field) {
        switch (JqlFields.lower(field)) {
            case "key": case "issuekey": case "issue": return Issue::getKey;
            case "id": return Issue::getId;
            case "project": return i -> i.getProjectObject().getName();
            case "summary": return Issue::getSummary;
            case "issuetype": case "type": return i -> sequence(i.getIssueType());
            case "status": return i -> sequence(i.getStatus());
            case "priority": return i -> i.getPriority() == null ? null : -i.getPriority().getSequence();
            case "resolution": return i -> sequence(i.getResolution());
            case "assignee": return i -> i.getAssignee() == null ? null : i.getAssignee().getDisplayName();
            case "reporter": return i -> i.getReporter() == null ? null : i.getReporter().getDisplayName();
            case "creator": return i -> i.getCreator() == null ? null : i.getCreator().getDisplayName();
            case "created": case "createddate": return Issue::getCreated;
            case "updated": case "updateddate": return Issue::getUpdated;
            case "resolved": case "resolutiondate": return Issue::getResolutionDate;
            case "due": case "duedate": return Issue::getDueDate;
            case "votes": return Issue::getVotes;
            case "watchers": return Issue::getWatches;
            case "timespent": return Issue::getTimeSpent;
            case "timeoriginalestimate": case "originalestimate": return Issue::getOriginalEstimate;
            case "timeestimate": case "remainingestimate": return Issue::getEstimate;
            default:
                CustomField cf = data.customFields.stream().filter(f -> f.getClauseNames().contains(field)).findFirst().orElse(null);
                return cf == null ? null : i -> sortable(i.getCustomFieldValue(cf));
        }
    }

    private static Object sequence(IssueConstant c) {
        return c == null ? null : c.getSequence();
    }

    private static Object sortable(Object v) {
        if (v instanceof Option) return ((Option) v).getSequence();
        if (v instanceof Map) return sortable(((Map<?, ?>) v).get(null));
        if (v instanceof List) return ((List<?>) v).isEmpty() ? null : sortable(((List<?>) v).get(0));
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof ApplicationUser) return ((ApplicationUser) v).getDisplayName();
        return v;
    }
}
