package com.ixderix.rf.collect.lucene;

import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A field is relevant for an issue document when it is not hidden in the field configuration of the issue's project
 * and issue type and, for a custom field, when a context of the field covers them. Equal for the same field.
 */
public final class FieldRelevantPredicate implements LuceneDocPredicate {

    private final String fieldId;

    private final @Nullable CustomField customField;

    private final FieldVisibilityManager visibilityManager;

    private final MandatoryTermReader projectIds;

    private final MandatoryTermReader issueTypeIds;

    /** Relevancy per project and issue type */
    private final Map<String, Boolean> relevantByContext = new HashMap<>();

    /**
     * @param fieldId Field id
     * @param customField Custom field, <code>null</code> for system fields
     * @param visibilityManager Field configurations
     * @param factory Readers of project and issue type
     */
    public FieldRelevantPredicate(final String fieldId, @Nullable final CustomField customField,
            final FieldVisibilityManager visibilityManager, final TermReadersFactory factory) {
        this.fieldId = fieldId;
        this.customField = customField;
        this.visibilityManager = visibilityManager;
        this.projectIds = factory.projectIdTerms();
        this.issueTypeIds = factory.issueTypeIdTerms();
    }

    @Override
    public void setNextReader(final LeafReaderContext ctx) {
        this.projectIds.setNextReader(ctx);
        this.issueTypeIds.setNextReader(ctx);
    }

    @Override
    public void clearReader() {
        this.projectIds.clearReader();
        this.issueTypeIds.clearReader();
    }

    @Override
    public boolean relevantForDoc(final int readerDocId) throws IOException {
        final String projectId = this.projectIds.getTerm(readerDocId);
        final String issueTypeId = this.issueTypeIds.getTerm(readerDocId);
        return this.relevantByContext.computeIfAbsent(projectId + '/' + issueTypeId,
                context -> isRelevant(Long.valueOf(projectId), issueTypeId));
    }

    private boolean isRelevant(final Long projectId, final String issueTypeId) {
        if (this.visibilityManager.isFieldHidden(projectId, this.fieldId, issueTypeId)) {
            return false;
        }
        final @Nullable CustomField field = this.customField;
        return (null == field) || (null != field.getRelevantConfig(new IssueContextImpl(projectId, issueTypeId)));
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        return (obj instanceof FieldRelevantPredicate) && this.fieldId.equals(((FieldRelevantPredicate) obj).fieldId)
                && Objects.equals(this.customField, ((FieldRelevantPredicate) obj).customField);
    }

    @Override
    public int hashCode() {
        return this.fieldId.hashCode();
    }

    @Override
    public String toString() {
        return "FieldRelevantPredicate[" + this.fieldId + "]";
    }
}
