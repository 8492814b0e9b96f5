/*
 * Pairs a JQL string with its parsed Clause; a null parse collapses to the shared EMPTY instance.
 */
package com.ixderix.rf.util.data;

import com.atlassian.query.clause.Clause;

import org.eclipse.jdt.annotation.Nullable;

public class ValidClause {

    public static final int MAX_LENGTH = 1000;
    public static final ValidClause EMPTY = new ValidClause(null, null);

    public final String jqlString;
    public final @Nullable Clause parsedClause;

    private ValidClause(@Nullable String jqlString, @Nullable Clause parsedClause) {
        // A null string becomes empty, so jqlString is never null.
        this.jqlString = null == jqlString ? "" : jqlString;
        this.parsedClause = parsedClause;
    }

    public static ValidClause of(String jql, @Nullable Clause parsed) {
        // The given jql is dropped when there is no clause, and isEmpty then reports true.
        if (null == parsed) return EMPTY;
        else return new ValidClause(jql, parsed);
    }

    public boolean isEmpty() {
        return null == parsedClause;
    }

    @Override
    public String toString() {
        return jqlString;
    }

}
