// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.operand;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class MultiValueOperand implements Operand {
    private final List<Operand> values;

    public MultiValueOperand(Operand... values) {
        this(Arrays.asList(values));
    }

    public MultiValueOperand(Long... values) {
        this(Arrays.stream(values).map(SingleValueOperand::new).collect(Collectors.toList()));
    }

    public MultiValueOperand(Collection<? extends Operand> values) {
        this.values = List.copyOf(values);
    }

    public List<Operand> getValues() {
        return values;
    }

    @Override
    public String getName() {
        return "MultiValueOperand";
    }

    @Override
    public String getDisplayString() {
        return values.stream().map(Operand::getDisplayString).collect(Collectors.joining(", ", "(", ")"));
    }

    @Override
    public <R> R accept(OperandVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultiValueOperand && values.equals(((MultiValueOperand) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
