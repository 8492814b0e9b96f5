// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.operand;

import com.atlassian.jira.jql.util.JqlStringSupport;

import java.util.Objects;

public final class SingleValueOperand implements Operand {
    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = Objects.requireNonNull(stringValue);
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue) {
        this.stringValue = null;
        this.longValue = Objects.requireNonNull(longValue);
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    @Override
    public String getName() {
        return "SingleValueOperand";
    }

    @Override
    public String getDisplayString() {
        return longValue != null ? longValue.toString() : JqlStringSupport.INSTANCE.encodeValue(stringValue);
    }

    @Override
    public <R> R accept(OperandVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SingleValueOperand && Objects.equals(stringValue, ((SingleValueOperand) o).stringValue)
                && Objects.equals(longValue, ((SingleValueOperand) o).longValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringValue, longValue);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
