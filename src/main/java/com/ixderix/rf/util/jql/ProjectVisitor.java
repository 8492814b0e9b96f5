/*
 * Answers whether a parsed JQL clause tree refers to the project field anywhere. A leaf matches
 * when its name equals one of the project field names, ignoring case. AND and OR are true if any
 * child is, NOT passes on its child's answer, and WAS and CHANGED are always false. The visitor
 * keeps no state, so one instance can be reused.
 */
package com.ixderix.rf.util.jql;

import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;
import com.ixderix.rf.util.Utils;

import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/*******************************************************************************
 * Determines if the given query contains a project clause.
 * WAS and CHANGED clauses never count as project clauses.
 ******************************************************************************/
public class ProjectVisitor implements NullCleanClauseVisitor<Boolean> {


    /**
     * The names come from Jira's system search constants for the project clause, so every JQL
     * field name registered for it is matched.
     */
    protected static final Set<String> PROJECT_CLAUSE_NAMES = Utils.nns(SystemSearchConstants.forProject().getJqlClauseNames().getJqlFieldNames());


    @Override
    public Boolean visit(final @NonNull TerminalClause terminalClause) {
        return PROJECT_CLAUSE_NAMES.stream().anyMatch(terminalClause.getName()::equalsIgnoreCase);
    }

    @Override
    public Boolean visit(final @NonNull AndClause andClause) {
        return hasProjectOperand(andClause.getClauses());
    }

    @Override
    public Boolean visit(final @NonNull OrClause orClause) {
        return hasProjectOperand(orClause.getClauses());

    }

    @Override
    public Boolean visit(final @NonNull NotClause notClause) {
        // Only presence is tested, not its sense, so a negated project clause still counts.
        return notClause.getSubClause().accept(this);
    }

    @Override
    public Boolean visit(final @NonNull WasClause wasClause) {
        return false;
    }

    @Override
    public Boolean visit(final @NonNull ChangedClause changedClause) {
        return false;
    }

    /*******************************************************************************
     * @return true if any of the given clauses contains a project clause
     ******************************************************************************/
    @SuppressWarnings("null")
    private boolean hasProjectOperand(final List<Clause> orClause) {
        // anyMatch stops at the first child that answers true; the list can come from an AND or an
        // OR, whatever the parameter is called.
        return orClause.stream().anyMatch(clause -> clause.accept(this));
    }
}
