/*
 * Narrows ClauseVisitor so that every visit method is declared with @NonNull clauses, for null
 * analysis. ofVoid adapts a VoidClauseVisitor, whose callbacks return nothing, into a
 * NullCleanClauseVisitor<Void> that forwards each visit and returns null. The Function overload
 * hands the factory the adapter itself, so callbacks can call accept with it on subclauses to
 * recurse.
 */
package com.ixderix.rf.util.jql;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A {@link ClauseVisitor} whose {@code visit} methods take {@code @NonNull} clauses.
 *
 * @param <T> return type of {@code visit} methods
 */
public interface NullCleanClauseVisitor<T> extends ClauseVisitor<T> {

    /**
     * Every callback defaults to doing nothing, so an implementer overrides only the kinds it
     * cares about. An AND, OR or NOT is not descended into unless its callback does so itself.
     */
    interface VoidClauseVisitor {
        default void visit(final @NonNull TerminalClause terminalClause) {}
        default void visit(final @NonNull AndClause andClause) {}
        default void visit(final @NonNull NotClause notClause) {}
        default void visit(final @NonNull OrClause orClause) {}
        default void visit(final @NonNull WasClause wasClause) {}
        default void visit(final @NonNull ChangedClause changedClause) {}
    }

    @Override
    T visit(final @NonNull TerminalClause terminalClause);
    @Override
    T visit(final @NonNull AndClause andClause);
    @Override
    T visit(final @NonNull NotClause notClause);
    @Override
    T visit(final @NonNull OrClause orClause);
    @Override
    T visit(final @NonNull WasClause wasClause);
    @Override
    T visit(final @NonNull ChangedClause changedClause);

    static NullCleanClauseVisitor<Void> ofVoid(Function<ClauseVisitor<Void>, VoidClauseVisitor> makeVisitor) {
        return new NullCleanClauseVisitor<Void>() {
            // The factory runs during construction of the adapter, before this field is assigned,
            // so it should keep the reference and only visit clauses through it later.
            private final VoidClauseVisitor visitor = makeVisitor.apply(this);
            @Override
            public Void visit(@NonNull TerminalClause clause) {
                visitor.visit(clause);
                return null;
            }
            @Override
            public Void visit(@NonNull AndClause clause) {
                visitor.visit(clause);
                return null;
            }
            @Override
            public Void visit(@NonNull NotClause clause) {
                visitor.visit(clause);
                return null;
            }
            @Override
            public Void visit(@NonNull OrClause clause) {
                visitor.visit(clause);
                return null;
            }
            @Override
            public Void visit(@NonNull WasClause clause) {
                visitor.visit(clause);
                return null;
            }
            @Override
            public Void visit(@NonNull ChangedClause clause) {
                visitor.visit(clause);
                return null;
            }
        };
    }

    static NullCleanClauseVisitor<Void> ofVoid(VoidClauseVisitor visitor) {
        // The factory ignores the adapter, so the given visitor has no reference to recurse
        // through.
        return ofVoid(__ -> visitor);
    }
}
