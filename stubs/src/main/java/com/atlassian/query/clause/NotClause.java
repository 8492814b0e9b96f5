// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import com.atlassian.jira.jql.util.JqlStringSupport;

import java.util.List;
import java.util.Objects;

public class NotClause implements Clause {
    public static final String NOT = "NOT";

    private final Clause subClause;

    public NotClause(Clause subClause) {
        this.subClause = Objects.requireNonNull(subClause);
    }

    public Clause getSubClause() {
        return subClause;
    }

    @Override
    public String getName() {
        return NOT;
    }

    @Override
    public List<Clause> getClauses() {
        return List.of(subClause);
    }

    @Override
    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotClause && subClause.equals(((NotClause) o).subClause);
    }

    @Override
    public int hashCode() {
        return 17 + subClause.hashCode();
    }

    @Override
    public String toString() {
        return JqlStringSupport.INSTANCE.generateJqlString(this);
    }
}
