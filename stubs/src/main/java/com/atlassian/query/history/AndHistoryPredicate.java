// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.history;

import java.util.List;
import java.util.stream.Collectors;

public class AndHistoryPredicate implements HistoryPredicate {
    private final List<HistoryPredicate> predicates;

    public AndHistoryPredicate(List<HistoryPredicate> predicates) {
        this.predicates = List.copyOf(predicates);
    }

    public List<HistoryPredicate> getPredicates() {
        return predicates;
    }

    @Override
    public String getDisplayString() {
        return predicates.stream().map(HistoryPredicate::getDisplayString).collect(Collectors.joining(" "));
    }

    @Override
    public <R> R accept(PredicateVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AndHistoryPredicate && predicates.equals(((AndHistoryPredicate) o).predicates);
    }

    @Override
    public int hashCode() {
        return predicates.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
