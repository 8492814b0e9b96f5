// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import com.atlassian.query.history.HistoryPredicate;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.Objects;

public class WasClauseImpl extends TerminalClauseImpl implements WasClause {
    private final HistoryPredicate predicate;

    public WasClauseImpl(String field, Operator operator, Operand operand, HistoryPredicate predicate) {
        super(field, operator, operand);
        this.predicate = predicate;
    }

    @Override
    public String getField() {
        return getName();
    }

    @Override
    public HistoryPredicate getPredicate() {
        return predicate;
    }

    @Override
    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WasClauseImpl && super.equals(o) && Objects.equals(predicate, ((WasClauseImpl) o).predicate);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(predicate);
    }
}
