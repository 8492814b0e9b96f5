package com.ixderix.rf.stats.vals.sla;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.tally.StatValCount;

import java.util.Optional;

/**
 * SLA completed count.
 */
public final class SlaDoneCountStatVal extends SlaFieldStatVal
{
    /**
     * The same field the count tally was built on, kept for getLuceneField.
     */
    private final String doneSlaLuceneField;

    /**
     * @param slaField the Sla custom field
     * @param clauseName the JQL clause name of the SLA field
     * @param anyDoneSlaLuceneField a lucene field that has a term for any "done" issue, used for counting terms
     */
    public SlaDoneCountStatVal(final CustomField slaField, final String clauseName,
            final String anyDoneSlaLuceneField)
    {
        super(SlaType.COUNT_DONE, slaField, tally(anyDoneSlaLuceneField, clauseName), StatValFormat.forIntegers());
        this.doneSlaLuceneField = anyDoneSlaLuceneField;
    }

    /**
     * Static so the average and percent values can build an identical completed count over their
     * own lucene field. The clause has the form `clauseName = completed()`, built through Jira's
     * JQL builder.
     */
    protected static StatValCount tally(final String anyDoneSlaLuceneField, final String clauseName) {
        Clause completedClause =
                JqlQueryBuilder.newClauseBuilder().addFunctionCondition(clauseName, Operator.EQUALS, "completed")
                        .buildClause();
        // Counts any term in the field, so an issue counts once whatever its value is. The same
        // clause is passed both as a split union and as the raw clause.
        return new StatValCount(
                builder -> builder.singleTermField(anyDoneSlaLuceneField, null).countAnyTerm(),
                Optional.ofNullable(completedClause).map(IssueClause::new).map(SplitClauseUnion::of).get(),
                completedClause
        );
    }

    /**
     * @return the primary lucene field for this SLA stat val
     */
    public String getLuceneField() {
        // Returns the field the count tally reads.
        return this.doneSlaLuceneField;
    }

    @Override
    public TotalType getTotalType() {
        return TotalType.TOTAL_COUNT;
    }

    @Override
    public String getCssClass() {
        return "qrf-sla-field qrf-sla-done";
    }

    @Override
    public <T> T visit(final StatValVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
