// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.history;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.Objects;

public class TerminalHistoryPredicate implements HistoryPredicate {
    private final Operator operator;
    private final Operand operand;

    public TerminalHistoryPredicate(Operator operator, Operand operand) {
        this.operator = operator;
        this.operand = operand;
    }

    public Operator getOperator() {
        return operator;
    }

    public Operand getOperand() {
        return operand;
    }

    @Override
    public String getDisplayString() {
        return operator.getDisplayString() + " " + operand.getDisplayString();
    }

    @Override
    public <R> R accept(PredicateVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TerminalHistoryPredicate && operator == ((TerminalHistoryPredicate) o).operator
                && operand.equals(((TerminalHistoryPredicate) o).operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, operand);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
