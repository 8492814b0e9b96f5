// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.query.history.HistoryPredicate;
import com.atlassian.query.operator.Operator;

import java.util.List;
import java.util.Objects;

public class ChangedClauseImpl implements ChangedClause {
    private final String field;
    private final Operator operator;
    private final HistoryPredicate predicate;

    public ChangedClauseImpl(String field, Operator operator, HistoryPredicate predicate) {
        this.field = Objects.requireNonNull(field);
        this.operator = Objects.requireNonNull(operator);
        this.predicate = predicate;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getName() {
        return field;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public HistoryPredicate getPredicate() {
        return predicate;
    }

    @Override
    public List<Clause> getClauses() {
        return List.of();
    }

    @Override
    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChangedClauseImpl)) return false;
        ChangedClauseImpl c = (ChangedClauseImpl) o;
        return field.equals(c.field) && operator == c.operator && Objects.equals(predicate, c.predicate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, operator, predicate);
    }

    @Override
    public String toString() {
        return JqlStringSupport.INSTANCE.generateJqlString(this);
    }
}
