/*
 * Narrows OperandVisitor so that every visit method is declared with @NonNull operands. ofVoid
 * adapts a VoidOperandVisitor, whose callbacks return nothing, into a
 * NullCleanOperandVisitor<Void> that forwards each visit and returns null. The Function overload
 * hands the factory the adapter itself, so a callback can recurse into the values of a
 * MultiValueOperand.
 */
package com.ixderix.rf.util.jql;

import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.OperandVisitor;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A {@link OperandVisitor} whose {@code visit} methods take {@code @NonNull} operands.
 *
 * @param <T> return type of {@code visit} methods
 */
public interface NullCleanOperandVisitor<T> extends OperandVisitor<T> {

    /**
     * All four callbacks default to no-ops, so an implementer overrides only the operand kinds it
     * needs.
     */
    interface VoidOperandVisitor {
        default void visit(final @NonNull EmptyOperand operand) {}
        default void visit(final @NonNull SingleValueOperand operand) {}
        default void visit(final @NonNull MultiValueOperand operand) {}
        default void visit(final @NonNull FunctionOperand operand) {}
    }

    @Override
    T visit(final @NonNull EmptyOperand operand);
    @Override
    T visit(final @NonNull SingleValueOperand operand);
    @Override
    T visit(final @NonNull MultiValueOperand operand);
    @Override
    T visit(final @NonNull FunctionOperand operand);

    static NullCleanOperandVisitor<Void> ofVoid(Function<OperandVisitor<Void>, VoidOperandVisitor> makeVisitor) {
        return new NullCleanOperandVisitor<Void>() {
            // Assigned from the factory while the adapter is being constructed, so the factory
            // must not visit through the adapter it is handed before it returns.
            private final VoidOperandVisitor visitor = makeVisitor.apply(this);
            @Override
            public Void visit(@NonNull EmptyOperand operand) {
                visitor.visit(operand);
                return null;
            }
            @Override
            public Void visit(@NonNull SingleValueOperand operand) {
                visitor.visit(operand);
                return null;
            }
            @Override
            public Void visit(@NonNull MultiValueOperand operand) {
                visitor.visit(operand);
                return null;
            }
            @Override
            public Void visit(@NonNull FunctionOperand operand) {
                visitor.visit(operand);
                return null;
            }
        };
    }

    static NullCleanOperandVisitor<Void> ofVoid(VoidOperandVisitor visitor) {
        // The factory ignores its argument, so this visitor cannot reach the adapter.
        return ofVoid(__ -> visitor);
    }
}
