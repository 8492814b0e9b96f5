// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import io.atlassian.fugue.Option;

import java.util.List;
import java.util.Objects;

public class TerminalClauseImpl implements TerminalClause {
    private final String name;
    private final Operator operator;
    private final Operand operand;
    private final Option<Property> property;

    public TerminalClauseImpl(String name, Operator operator, Operand operand, Option<Property> property) {
        this.name = Objects.requireNonNull(name);
        this.operator = Objects.requireNonNull(operator);
        this.operand = Objects.requireNonNull(operand);
        this.property = property == null ? Option.none() : property;
    }

    public TerminalClauseImpl(String name, Operator operator, Operand operand) {
        this(name, operator, operand, Option.none());
    }



    @Override
    public String getName() {
        return name;
    }

    @Override
    public Operand getOperand() {
        return operand;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public Option<Property> getProperty() {
        return property;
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
        if (!(o instanceof TerminalClauseImpl)) return false;
        TerminalClauseImpl t = (TerminalClauseImpl) o;
        return name.equals(t.name) && operator == t.operator && operand.equals(t.operand) && property.equals(t.property);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, operator, operand, property);
    }

    @Override
    public String toString() {
        return JqlStringSupport.INSTANCE.generateJqlString(this);
    }
}
