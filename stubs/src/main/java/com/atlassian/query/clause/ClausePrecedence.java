// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.clause;

public enum ClausePrecedence {
    OR(1), AND(2), NOT(3), TERMINAL(4);

    private final int value;

    ClausePrecedence(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ClausePrecedence getPrecedence(Clause clause) {
        if (clause instanceof OrClause) return OR;
        if (clause instanceof AndClause) return AND;
        if (clause instanceof NotClause) return NOT;
        return TERMINAL;
    }
}
