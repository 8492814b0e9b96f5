// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import com.atlassian.jira.jql.util.JqlStringSupport;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

abstract class AbstractMultiClause implements MultiClause {
    private final List<Clause> clauses;

    AbstractMultiClause(Collection<? extends Clause> clauses) {
        this.clauses = List.copyOf(clauses);
    }

    AbstractMultiClause(Clause... clauses) {
        this(Arrays.asList(clauses));
    }

    @Override
    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && clauses.equals(((AbstractMultiClause) o).clauses);
    }

    @Override
    public int hashCode() {
        return getName().hashCode() * 31 + clauses.hashCode();
    }

    @Override
    public String toString() {
        return JqlStringSupport.INSTANCE.generateJqlString(this);
    }
}
