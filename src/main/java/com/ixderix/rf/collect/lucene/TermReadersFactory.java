package com.ixderix.rf.collect.lucene;

import com.atlassian.jira.datetime.LocalDate;
import com.atlassian.jira.datetime.LocalDateFactory;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.collect.common.OptionalTermReader;
import com.ixderix.rf.collect.tally.impl.DebugWorklogTermsReader;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfttd.WorklogPermissionType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.ThrowingConsumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Factory for values readers
 */
@JiraComponent
@Profile("jira")
@NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class TermReadersFactory implements LuceneDocPredicates {

    private static final String ISSUE_ID_FIELD = "issue_id";

    private static final String PARENT_ID_FIELD = "issue_parenttask";

    private static final String SUBTASK_IDS_FIELD = "issue_subtasks";

    private static final String PROJECT_ID_FIELD = "projid";

    private static final String ISSUE_TYPE_ID_FIELD = "type";

    private static final String TIME_TRACKING_FIELD = "timetracking";

    private final FieldVisibilityManager visibilityManager;

    private final SearchProviderFactory searchProviderFactory;

    private final RichPluginsService pluginsService;

    /**
     * @param visibilityManager Injected dependency
     * @param searchProviderFactory Injected dependency
     * @param pluginsService Injected dependency
     */
    @Autowired
    public TermReadersFactory(
            @JiraImport final FieldVisibilityManager visibilityManager,
            @JiraImport final SearchProviderFactory searchProviderFactory,
            final RichPluginsService pluginsService) {
        this.visibilityManager = visibilityManager;
        this.searchProviderFactory = searchProviderFactory;
        this.pluginsService = pluginsService;
    }

    /**
     * @param luceneField Lucene field name
     * @return Term readers for this lucene field
     */
    public OptionalTermReader luceneTerm(final String luceneField) {
        return new OptionalTermReader(luceneField);
    }

    /**
     * @param luceneField Lucene field name
     * @return Term readers for this lucene field
     */
    protected MandatoryTermCacheReader mandatoryTerm(final String luceneField) {
        return new MandatoryTermCacheReader(luceneField);
    }

    /**
     * @param luceneField Lucene field name
     * @param singleValue <code>true</code> if all documents have single term
     * @return Term list readers for this lucene field
     */
    protected TermsListReader termsReader(final String luceneField, final boolean singleValue) {
        return new TermsListReader(luceneField, singleValue);
    }

    /**
     * @param luceneField Lucene field name
     * @return {@link TermsReader} for this lucene field
     */
    public final TermsReader luceneTerms(final String luceneField) {
        // Multi-valued: all terms of the field are returned per document.
        return this.termsReader(luceneField, false);
    }

    /**
     * @return Terms for issue-id lucene field
     */
    public final MandatoryTermReader issueIdTerms() {
        return this.mandatoryTerm(ISSUE_ID_FIELD);
    }

    /**
     * @return Terms for parent issue-id lucene field
     */
    public final TermReader parentIdTerms() {
        return this.luceneTerm(PARENT_ID_FIELD);
    }

    /**
     * @return Terms for subtask issue-ids lucene field
     */
    public final TermsReader subtaskIdTerms() {
        return this.luceneTerms(SUBTASK_IDS_FIELD);
    }

    /**
     * All documents contain single {@link #PROJECT_ID_FIELD project-id term}
     * 
     * @return Terms for project-id lucene field
     */
    public final MandatoryTermReader projectIdTerms() {
        return this.mandatoryTerm(PROJECT_ID_FIELD);
    }

    /**
     * All documents contain single {@link #ISSUE_TYPE_ID_FIELD issue-type term}
     * 
     * @return Terms for issue-type-id lucene field
     */
    public final MandatoryTermReader issueTypeIdTerms() {
        return this.mandatoryTerm(ISSUE_TYPE_ID_FIELD);
    }

    /**
     * <i>This method implements field relevancy logic</i>
     * 
     * @param customField Custom field
     * @return Lucene docs relevancy predicate for this custom field
     */
    protected final LuceneDocPredicate customFieldRelevant(final CustomField customField) {
        return new FieldRelevantPredicate(Utils.nn(customField.getId()), customField, this.visibilityManager, this);
    }

    /**
     * <i>This method implements field relevancy logic</i>
     * 
     * @param systemFieldId The field does not have custom prefix
     * @return Lucene docs relevancy predicate for this system field
     */
    protected final LuceneDocPredicate systemFieldRelevant(final String systemFieldId) {
        assert !FieldsHelper.isCustomFieldId(systemFieldId) : systemFieldId;
        return new FieldRelevantPredicate(systemFieldId, null, this.visibilityManager, this);
    }

    /**
     * Worklogs are special: with Tempo worklog permissions all documents are relevant, otherwise relevancy follows
     * the time-tracking field
     * 
     * @return <code>anyDoc</code> if worklog permissions are of Tempo type
     */
    @Override
    public final LuceneDocPredicate worklogsRelevantDocs() {
        // Tempo mode is false when the dashboards state is not valid, so relevancy then falls back
        // to the time-tracking field.
        final boolean tempoMode = this.pluginsService.getTimeTrackingDashboardsState().valid()
                .map(rftt -> rftt.getWorklogPermissionType() == WorklogPermissionType.TEMPO)
                .orElse(false);
        if (tempoMode) {
            return anyDoc();
        }
        return systemFieldRelevant(TIME_TRACKING_FIELD);
    }

    /**
     * @param relevantField Relevant field (used for checking if field is relevant). <code>null</code> allowed for
     * system fields
     * @return Lucene docs relevancy predicate
     */
    @Override
    public final LuceneDocPredicate fieldRelevantDocs(@Nullable final Field relevantField) {
        // A null field means there is no visibility check to apply, so every document counts as
        // relevant.
        if (null == relevantField) {
            return anyDoc();
        }
        if (relevantField instanceof CustomField) {
            return customFieldRelevant((CustomField) relevantField);
        }
        final String systemFieldId = relevantField.getId();
        switch (systemFieldId) {
        // These values are derived from worklogs, so they follow the same relevancy as worklogs
        // rather than their own field.
        case "timeestimate":
        case "timeoriginalestimate":
        case "timespent":
        case "workratio":
            return worklogsRelevantDocs();
        // Fields not reported as hidden
        case "project":
        case "created":
        case "updated":
        case "status":
        case "subtasks":
        case "summary":
        case "issuetype":
            return anyDoc();
        default:
            return systemFieldRelevant(systemFieldId);
        }
    }

    /**
     * @return No doc predicate
     */
    @Override
    public final LuceneDocPredicate noDocs() {
        return LuceneDocPredicate.noDocs();
    }

    /**
     * @return Any doc predicate
     */
    @Override
    public final LuceneDocPredicate anyDoc() {
        return LuceneDocPredicate.anyDoc();
    }

    /**
     * @param luceneField Lucene field name
     * @param irrelevantField Relevancy field object ({@code null} for system fields)
     * @return Relevant single-term reader
     */
    public final RelevantTermsReader singleTerm(final String luceneField, @Nullable final Field irrelevantField) {
        // Single-valued: only one term per document is read.
        return new RelevantTermsReader(this.termsReader(luceneField, true), fieldRelevantDocs(irrelevantField));
    }

    /**
     * @param luceneField Lucene field name
     * @param irrelevantField Relevancy field object ({@code null} for system fields)
     * @return Relevant multi-terms reader
     */
    public final RelevantTermsReader multiTerms(final String luceneField, @Nullable final Field irrelevantField) {
        // Multi-valued: all terms per document are read, filtered by the field's relevancy.
        return new RelevantTermsReader(this.termsReader(luceneField, false), fieldRelevantDocs(irrelevantField));
    }

    /**
     * @param systemFieldSearchConstants System field search constants
     * @return Relevant single-term reader for this system field
     */
    public final RelevantTermsReader singleTerm(final SimpleFieldSearchConstants systemFieldSearchConstants) {
        final String luceneField = systemFieldSearchConstants.getIndexField();
        // The assert runs only with assertions enabled. Without them, a null index field makes the
        // String switch below throw NullPointerException.
        assert null != luceneField : ReflectionToString.toStringMultiLine(systemFieldSearchConstants);
        final LuceneDocPredicate relevantDocs;
        switch (luceneField) {
        // Always relevant:
        case ISSUE_ID_FIELD:
        case "key":
        case PROJECT_ID_FIELD:
        case "projkey":
        case "created":
        case "sort_created":
        case "updated":
        case "sort_updated":
        case "status":
        case "summary":
        case ISSUE_TYPE_ID_FIELD:
        case PARENT_ID_FIELD:
        case SUBTASK_IDS_FIELD:
            relevantDocs = anyDoc();
            break;
        default:
            // Relevancy is looked up by field id, not by index field name, because the two can
            // differ (for example "created" and "sort_created").
            relevantDocs = systemFieldRelevant(Utils.nn(systemFieldSearchConstants.getFieldId()));
            break;
        }
        return new RelevantTermsReader(this.termsReader(luceneField, true), relevantDocs);
    }

    // Fields with resolution only as date
    /**
     * @param reportedLuceneField Reported lucene field. Where the date is stored in.
     * @return Date-only reader converting the stored epoch days to ISO basic dates
     */
    public RelevantTermsReader dateOnlyTerm(final String reportedLuceneField) {
        final String luceneField;
        // Custom fields are read from the "sort_" + id field. For reported id R the reader uses
        // "sort_R"; system fields use the name as given.
        if (FieldsHelper.isCustomFieldId(reportedLuceneField)) {
            luceneField = "sort_" + reportedLuceneField;
        } else {
            luceneField = reportedLuceneField;
        }
        final TermsListReader timestampReader = this.termsReader(luceneField, true);
        final TermsReader dateOnlyReader = new TermsReader() {
            @Override
            public void setNextReader(final LeafReaderContext ctx) {
                // The wrapper only converts values, so segment changes are forwarded unchanged.
                timestampReader.setNextReader(ctx);
            }

            @Override
            @NonNullByDefault
            public @Nullable List<String> getTerms(final int readerDocId) throws IOException {
                final List<String> timestamps = timestampReader.getTerms(readerDocId);
                // Null from the timestamp reader is passed through as null. It is distinct from an
                // empty list, which means values existed but none converted.
                if (null == timestamps) {
                    return null;
                }
                return timestamps.stream().map(Utils::tryParseLong) // `null` if it's not a timestamp
                        .map(epochDay -> {
                            // Long.MAX_VALUE and unparsable values map to null and are dropped by
                            // the filter, so a document holding only such values yields an empty
                            // list.
                            if ((null == epochDay) || (Long.MAX_VALUE == epochDay.longValue())) {
                                return null;
                            }
                            try {
                                // From timestamp to calendar date:
                                final LocalDate localDate = new LocalDate(epochDay.longValue());
                                // From calendar date to my local-day:
                                final String localStr = LocalDateFactory.toIsoBasic(localDate);
                                return localStr;
                            } catch (final RuntimeException e) {
                                return null;
                            }
                        })// "null" (end of the world) and not a timestamp ignored:
                        .filter(Objects::nonNull).collect(Collectors.toList());
            }

            @Override
            public void clearReader() {
                // Forwarded so the underlying reader releases its segment state too.
                timestampReader.clearReader();
            }
        };
        // Date-only terms are always read with anyDoc relevancy, since no field is passed.
        return new RelevantTermsReader(dateOnlyReader, fieldRelevantDocs(null));
    }

    /**
     * @param luceneField Lucene field containing timestamp
     * @return Relevant timestamps reader for date-time fields (like created)
     */
    public RelevantTermsReader dateTimeTerm(final String luceneField) {
        return singleTerm(luceneField, null);
    }

    /**
     * Work logs are in a separate index
     * 
     * @param luceneFields Lucene fields
     * @return Reads worklog lucene fields for all worklogs on this issue
     */
    @Deprecated
    public DebugWorklogTermsReader debugWorklogTermsReader(final Set<@NonNull String> luceneFields) {
        // Thrown even when assertions are disabled. An empty set would load no stored fields for
        // any worklog.
        if (luceneFields.isEmpty()) {
            // Programming bug
            throw new AssertionError();
        }
        final MandatoryTermReader issueIdTerms = issueIdTerms();
        // The worklog searcher is fetched once, when the reader is created, and reused for every
        // issue document.
        final IndexSearcher searcher = this.searchProviderFactory.getSearcher("worklog");
        return new DebugWorklogTermsReader() {
            @Override
            protected void setNextReader(final LeafReaderContext ctx) {
                issueIdTerms.setNextReader(ctx);
            }

            @Override
            @NonNullByDefault(DefaultLocation.PARAMETER)
            protected void collectTerms(final int issueReaderDocId, final ThrowingConsumer<Map<? extends @NonNull String, ? extends @NonNull String>, ? extends IOException> callback)
                    throws IOException {
                // The doc id is relative to the current issue-index segment set by setNextReader.
                // The issue id read from it then keys the worklog search.
                final String issueId = issueIdTerms.getTerm(issueReaderDocId/*forIndexReader*/);
                // Worklog documents are matched on a field with the same name as ISSUE_ID_FIELD.
                // This runs one search per collected issue document.
                final Query worklogQuery = new TermQuery(new Term("issue_id", issueId));
                searcher.search(worklogQuery, new AbstractLuceneCollector() {
                    private LeafReaderContext worklogsCtx;

                    @Override
                    public void setNextReader(final LeafReaderContext ctx) {
                        // Worklog doc ids passed to collect are relative to this segment, so the
                        // context must be set before collect is called.
                        this.worklogsCtx = ctx;
                    }

                    @Override
                    public void endCollection() {
                        // The context is dropped once collection ends so it is not kept across
                        // searches.
                        this.worklogsCtx = null;
                    }

                    @Override
                    public void collect(final int worklogReaderDocId) throws IOException {
                        // Only the requested stored fields are loaded, not the whole document.
                        final Document doc = this.worklogsCtx.reader().document(worklogReaderDocId, luceneFields);
                        final Map<@NonNull String, @NonNull String> map = new HashMap<>();
                        for (final String field : luceneFields) {
                            final String value = doc.get(field);
                            // Fields missing on a worklog are left out of the map, so the map may
                            // be empty but is never null.
                            if (null != value) {
                                map.put(field, value);
                            }
                        }
                        // The callback runs once per matching worklog, in search order.
                        callback.accept(map);
                    }

                    // Scores are never used, so scoring can be skipped.
                    public boolean needsScores() {
                        return false;
                    }

                    public void setScorer(final Scorer scorer) {}
                });
            }

            @Override
            protected void clearReader() {
                issueIdTerms.clearReader();
            }
        };
    }
}
