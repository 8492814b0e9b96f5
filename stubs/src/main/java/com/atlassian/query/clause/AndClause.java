// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import java.util.Collection;

public class AndClause extends AbstractMultiClause {
    public static final String AND = "AND";

    public AndClause(Clause... clauses) {
        super(clauses);
    }

    public AndClause(Collection<? extends Clause> clauses) {
        super(clauses);
    }

    @Override
    public String getName() {
        return AND;
    }

    @Override
    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
