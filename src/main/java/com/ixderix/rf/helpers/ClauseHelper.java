/*
 * Rewrites a JQL clause tree so that terminal clauses whose name equals one clause name get
 * another name, keeping operator, operand and property. The visitor from getClauseRenamingVisitor
 * walks And, Or and Not clauses recursively and rebuilds a node only when something beneath it
 * changed. Untouched subtrees come back as the very same instances, so a caller can compare the
 * result by identity to learn whether anything was renamed. Was and changed clauses pass through
 * as they are.
 */
package com.ixderix.rf.helpers;

import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.MultiClause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.clause.WasClause;
import com.ixderix.rf.util.jql.NullCleanClauseVisitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

@JiraComponent
@Profile("jira")
public final class ClauseHelper {
    /**
     * The visitor holds only the two names and no per-walk state, so one instance can walk several
     * trees.
     */
    private static final class TerminalClauseMapper implements NullCleanClauseVisitor<Clause> {
        protected final String oldClauseName;
        protected final String newClauseName;

        public TerminalClauseMapper(final String oldClauseName, final String newClauseName) {
            this.oldClauseName = oldClauseName;
            this.newClauseName = newClauseName;
        }

        @Override
        public final Clause visit(final AndClause andClause) {
            // A null list means no sub-clause changed, so the original and-clause is returned and
            // identity is kept; the or-clause case below works the same way.
            final List<@Nullable Clause> mappedClauses = mapSubClauses(andClause);
            if (null == mappedClauses) return andClause;
            else return new AndClause(mappedClauses);
        }

        @Override
        public final Clause visit(final OrClause orClause) {
            final List<@Nullable Clause> mappedClauses = mapSubClauses(orClause);
            if (null == mappedClauses) return orClause;
            else return new OrClause(mappedClauses);
        }

        /**
         * @return {@code null} if no sub-clause was changed, otherwise the list of mapped sub-clauses.
         */
        private @Nullable List<@Nullable Clause> mapSubClauses(final MultiClause multiClause) {
            final List<? extends @Nullable Clause> subClauses = multiClause.getClauses();
            // The copy is made lazily, so nothing is allocated while every sub-clause maps to
            // itself. With sub-clauses [a, b, c] where only b is renamed, a is skipped, at i = 1
            // the list is created holding a, then b' and c are appended, giving [a, b', c].
            var mappedClauses = (@Nullable List<@Nullable Clause>) null;
            if (null != subClauses) for (int i = 0; i < subClauses.size(); i++) {
                final var subClause = subClauses.get(i);
                // A null sub-clause maps to null, and since null equals null it counts as
                // unchanged.
                final var remapped = null != subClause ? subClause.accept(this) : null;
                if (null == mappedClauses) {
                    if (subClause == remapped) continue;
                    mappedClauses = new ArrayList<>(subClauses.size());
                    for (int c = 0; c < i; c++) mappedClauses.add(subClauses.get(c));
                }
                mappedClauses.add(remapped);
            }
            return mappedClauses;
        }

        @Override
        public final Clause visit(final NotClause notClause) {
            final Clause subClause = notClause.getSubClause();
            final var remapped = null != subClause ? subClause.accept(this) : null;
            // Identity comparison, so an unchanged sub-clause keeps the original not-clause
            // instance.
            if (remapped == subClause) return notClause;
            else return new NotClause(remapped);
        }

        @Override
        public final WasClause visit(final WasClause wasClause) {
            // Was and changed clauses are never renamed; when assertions are enabled this fails if
            // one carries the old name.
            assert !wasClause.getName().equals(this.oldClauseName) : wasClause;
            return wasClause;
        }

        @Override
        public final ChangedClause visit(final ChangedClause changedClause) {
            assert !changedClause.getName().equals(this.oldClauseName) : changedClause;
            return changedClause;
        }

        @Override
        public TerminalClause visit(final TerminalClause terminalClause) {
            // The name match is exact and case-sensitive; a clause that does not match comes back
            // as the same instance.
            if (!terminalClause.getName().equals(this.oldClauseName)) return terminalClause;
            else return new TerminalClauseImpl(
                    this.newClauseName,
                    terminalClause.getOperator(),
                    terminalClause.getOperand(),
                    terminalClause.getProperty()
            );
        }
    }

    /**
     * Each call gives a fresh visitor bound to the two names, used by passing it to a clause's
     * accept.
     */
    public final NullCleanClauseVisitor<Clause> getClauseRenamingVisitor(final String oldClauseName, final String newClauseName) {
        return new TerminalClauseMapper(oldClauseName, newClauseName);
    }
}
