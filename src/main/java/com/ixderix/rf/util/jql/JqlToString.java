/*
 * Renders JQL clause trees and queries as strings. clauseToString walks the tree with an anonymous
 * ClauseVisitor. AND, OR and NOT nodes recurse into their children and add parentheses around a
 * child whose ClausePrecedence value is lower than its parent's. WAS clauses are spelled out in
 * braces, while terminal and CHANGED clauses fall back to the library's own toString.
 * queryToString joins the where-clause text and any non-empty ORDER BY with one space.
 */
package com.ixderix.rf.util.jql;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClausePrecedence;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.MultiClause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;

import java.util.Iterator;

/**
 * Crude implementation of utility methods for stringifying JIRA JQL objects.
 */
public class JqlToString {
    /**
     * Produce a single String representation of a {@link Clause}.  Uses a {@link ClauseVisitor} to produce a
     * string from the abstract {@link TerminalClause}s.
     *
     * @param jql
     *
     * @return the String form of the Clause.
     */
    public static final String clauseToString(Clause jql) {
        return jql.accept(new ClauseVisitor<String>() {
            // Handles both AND and OR nodes. Each child is recursed into, and children are joined
            // with the node's own name.
            private String visitMultiClause(final MultiClause multiClause) {
                StringBuilder sb = new StringBuilder();

                final ClausePrecedence currentPrecedence = ClausePrecedence.getPrecedence(multiClause);
                final Iterator<Clause> clauseIterator = multiClause.getClauses().iterator();

                while (clauseIterator.hasNext()) {
                    final Clause clause = clauseIterator.next();

                    final ClausePrecedence childPrecedence = ClausePrecedence.getPrecedence(clause);
                    // Only a strictly lower child precedence gets parentheses. An OR under an AND
                    // becomes "a AND ( b OR c )" because OR binds more loosely, while an AND
                    // nested in an AND stays flat.
                    if (childPrecedence.getValue() < currentPrecedence.getValue()) {
                        sb.append("( ");
                    }
                    sb.append(clause.accept(this));
                    if (childPrecedence.getValue() < currentPrecedence.getValue()) {
                        sb.append(" )");
                    }

                    // Separators go only between children, so a node with one child prints just
                    // that child, and one with none prints an empty string.
                    if (clauseIterator.hasNext()) {
                        sb.append(" ").append(multiClause.getName()).append(" ");
                    }
                }
                return sb.toString();
            }

            @Override
            public String visit(AndClause andClause) {
                return visitMultiClause(andClause);
            }

            @Override
            public String visit(NotClause notClause) {
                final ClausePrecedence currentPrecedence = ClausePrecedence.getPrecedence(notClause);
                final ClausePrecedence subClausePrecedence = ClausePrecedence.getPrecedence(notClause.getSubClause());

                StringBuilder sb = new StringBuilder("NOT ");

                // Same rule as for multi-clauses: the sub-clause is bracketed only when it binds
                // more loosely than NOT.
                if (subClausePrecedence.getValue() < currentPrecedence.getValue()) {
                    sb.append("( ");
                }
                sb.append(notClause.getSubClause().accept(this));
                if (subClausePrecedence.getValue() < currentPrecedence.getValue()) {
                    sb.append(" )");
                }

                return sb.toString();
            }

            @Override
            public String visit(OrClause orClause) {
                return visitMultiClause(orClause);
            }

            @Override
            public String visit(TerminalClause clause) {
                return clause.toString();
            }

            @Override
            public String visit(WasClause clause) {
                // Prints the field name, operator and operand display string inside braces, and
                // adds the predicate's display string only when one is present.
                StringBuilder sb = new StringBuilder("{").append(clause.getName());
                sb.append(" ").append(clause.getOperator()).append(" ").append(clause.getOperand().getDisplayString());
                if (clause.getPredicate() != null) {
                    sb.append(" ").append(clause.getPredicate().getDisplayString());
                }
                sb.append("}");

                return sb.toString();
            }

            @Override
            public String visit(ChangedClause clause) {
                return clause.toString();
            }
        });
    }

    /**
     * The clause AND the order by clause will be included in the output string.  If the order by clause is empty, no
     * 'order by' String will be added.
     *
     * @param jql
     *
     * @return the String version of the Query.
     *
     * @see Query#toString()
     */
    public static final String queryToString(Query jql) {
        final StringBuilder builder = new StringBuilder();

        // A query with no where clause contributes nothing here, so the output may hold only the
        // ORDER BY part.
        if (jql.getWhereClause() != null) {
            builder.append(clauseToString(jql.getWhereClause()));
        }
        // An ORDER BY clause that exists but has no sorts is left out.
        if (jql.getOrderByClause() != null && !jql.getOrderByClause().getSearchSorts().isEmpty()) {
            // The separating space is added only when a where clause was already written, so the
            // result never starts with a space.
            if (builder.length() > 0){
                builder.append(" ");
            }

            builder.append(jql.getOrderByClause().toString());
        }
        return builder.toString();
    }
}
