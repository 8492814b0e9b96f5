// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

import java.util.Collection;

public class OrClause extends AbstractMultiClause {
    public static final String OR = "OR";

    public OrClause(Clause... clauses) {
        super(clauses);
    }

    public OrClause(Collection<? extends Clause> clauses) {
        super(clauses);
    }

    @Override
    public String getName() {
        return OR;
    }

    @Override
    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
