package com.ixderix.rf.stats.vals.sla;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.sla.SlaSuccessState;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.tally.StatValCount;
import com.ixderix.rf.util.Utils;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * SLA completed met or breached count.
 */
public final class SlaSuccessCountStatVal extends SlaFieldStatVal
{
    private final SlaSuccessState successState;

    /**
     * @param successState the SLA success state (met or breached) for this count/percent pair
     * @param slaField the SLA custom field
     * @param clauseName the JQL clause name of the SLA field
     * @param doneMetLuceneField the lucene field with the final SLA met state for a completed issue
     */
    public SlaSuccessCountStatVal(final SlaSuccessState successState, final CustomField slaField,
            final String clauseName, final String doneMetLuceneField)
    {
        // The SLA type comes from the success state, so the met and breached counts on one field
        // get different keys.
        super(successState.getCountSlaType(), slaField, tally(doneMetLuceneField, successState, clauseName),
                StatValFormat.forIntegers());
        this.successState = successState;
    }

    /**
     * Static so the percent value builds the same numerator count.
     */
    protected static StatValCount tally(final String doneMetLuceneField,
            final SlaSuccessState successState, final String clauseName)
    {
        // separate clauses for the total and the success query terms; both count terms of the same lucene field
        @Nullable Clause totalClause = successState.getTotalClauseFunc().build(clauseName);
        @Nullable Clause successClause = successState.getValueClauseFunc().build(clauseName);
        // Counts only terms equal to Boolean.toString(isMet()), which is "true" or "false", so one
        // lucene field serves both met and breached states. The total and success clauses are each
        // passed both wrapped and raw.
        return new StatValCount(
                builder -> builder.singleTermField(doneMetLuceneField, null).countTerm(Boolean.toString(successState.isMet())),
                SplitClauseUnion.of(new IssueClause(Utils.nn(totalClause))),
                SplitClauseUnion.of(new IssueClause(Utils.nn(successClause))),
                totalClause, successClause
        );
    }

    @Override
    public TotalType getTotalType() {
        return TotalType.TOTAL_COUNT;
    }

    @Override
    public String getCssClass() {
        // The state key goes into the CSS class, so met and breached counts can be styled apart.
        return "qrf-sla-field qrf-sla-success-count qrf-sla-success-" + this.successState.key;
    }

    @Override
    public Optional<String> optCssColor() {
        // Always present, taken from the success state.
        return Optional.of(this.successState.getCssColor());
    }

    @Override
    public <T> T visit(final StatValVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
