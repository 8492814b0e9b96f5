/*
 * Turns history predicates into typed callbacks. toVisitor wraps a HistoryPredicateVisitor in a
 * library PredicateVisitor whose visit hands each predicate to the shared PredicateWrangler. The
 * wrangler picks a handler by the predicate's runtime class name, reads the predicate's parts
 * through reflection and calls visitAnd or visitTerminal. Handlers are built once per class and
 * cached in a concurrent map that every wrapper shares. The Function overloads give the callback
 * object the wrapping PredicateVisitor, so it can recurse into child predicates by calling visit
 * on it. The VoidPredicateVisitor path first adapts its callbacks to return null and then takes
 * the same route.
 */
package com.ixderix.rf.util.jql;

import com.atlassian.query.history.HistoryPredicate;
import com.atlassian.query.history.PredicateVisitor;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A {@link PredicateVisitor} variant that visits {@link HistoryPredicate} instances by delegating to a statically typed
 * handler function based on the predicate class.
 *
 * @param <R>
 */
public interface HistoryPredicateVisitor<R> {

    /**
     * Receives the child list read from getPredicates of an AndHistoryPredicate, with every
     * element of type HistoryPredicate when assertions are on, together with the predicate itself.
     */
    R visitAnd(List<HistoryPredicate> clauses, HistoryPredicate predicate);

    /**
     * Receives the operand and operator read from a TerminalHistoryPredicate, together with the
     * predicate itself.
     */
    R visitTerminal(Operand operand, Operator operator, HistoryPredicate clause);

    /**
     * Visitors that return Void can implement this and be adapted with {@code VoidPredicateVisitor.toVisitor(someVisitor)}
     * without returning anything from their methods.
     */
    interface VoidPredicateVisitor {
        void visitAnd(List<HistoryPredicate> clauses, HistoryPredicate predicate);
        void visitTerminal(Operand operand, Operator operator, HistoryPredicate clause);

        static PredicateVisitor<Void> toVisitor(VoidPredicateVisitor visitor) {
            // The factory ignores the self argument, so a visitor passed this way cannot reach the
            // wrapper to recurse.
            return toVisitor(__ -> visitor);
        }
        /**
         * The self handed to the factory is the outer PredicateVisitor built by
         * HistoryPredicateVisitor.toVisitor, so self.visit(child) goes back through the wrangler.
         */
        static PredicateVisitor<Void> toVisitor(Function<PredicateVisitor<Void>, VoidPredicateVisitor> makeVisitor) {
            return HistoryPredicateVisitor.toVisitor(self -> new HistoryPredicateVisitor<Void>() {
                private final VoidPredicateVisitor visitor = makeVisitor.apply(self);
                @Override
                public Void visitAnd(List<HistoryPredicate> clauses, HistoryPredicate predicate) {
                    visitor.visitAnd(clauses, predicate);
                    return null;
                }
                @Override
                public Void visitTerminal(Operand operand, Operator operator, HistoryPredicate clause) {
                    visitor.visitTerminal(operand, operator, clause);
                    return null;
                }
            });
        }
    }

    static <R> PredicateVisitor<R> toVisitor(HistoryPredicateVisitor<R> visitor) {
        return toVisitor(__ -> visitor);
    }

    static <R> PredicateVisitor<R> toVisitor(Function<PredicateVisitor<R>, HistoryPredicateVisitor<R>> makeVisitor) {
        return new PredicateVisitor<R>() {
            // makeVisitor receives this wrapper, so the returned visitor can call visit on it for
            // nested predicates.
            private final HistoryPredicateVisitor<R> visitor = makeVisitor.apply(this);
            @Override
            public R visit(HistoryPredicate predicate) {
                // Dispatch depends only on the predicate's class, so the same cached handler
                // serves every visitor and result type.
                return PredicateWrangler.SINGLETON.apply(predicate, visitor);
            }
        };
    }

    /**
     * This class just exists to hold on to a bunch of state that doesn't have to be shared somewhere else.
     */
    final class PredicateWrangler {
        /**
         * A single static instance makes the handler cache shared by all wrappers and threads.
         */
        private static final PredicateWrangler SINGLETON = new PredicateWrangler();

        /**
         * The key is the exact runtime class, so a subclass gets its own entry and is resolved by
         * name again.
         */
        private final ConcurrentMap<Class<? extends HistoryPredicate>,
                BiFunction<HistoryPredicate, HistoryPredicateVisitor<?>, Object>> classFunctions =
                new ConcurrentHashMap<>();

        /** This is a singleton. */
        private PredicateWrangler() {}

        public <R> R apply(HistoryPredicate predicate, HistoryPredicateVisitor<R> visitor) {
            // A handler's Object result is whatever the visitor's R method returned, so this cast
            // only restores the caller's type.
            @SuppressWarnings({"unchecked", "rawtypes"})
            BiFunction<HistoryPredicate, HistoryPredicateVisitor<R>, R> castHandler =
                    (BiFunction<HistoryPredicate, HistoryPredicateVisitor<R>, R>) (BiFunction) getHandlerFunc(predicate.getClass());
            return castHandler.apply(predicate, visitor);
        }

        private BiFunction<HistoryPredicate, HistoryPredicateVisitor<?>, Object> getHandlerFunc(
                Class<? extends HistoryPredicate> predicateClass) {
            // computeIfAbsent builds each handler at most once per class; if building throws,
            // nothing is stored, and the next call for that class tries again and throws again.
            return classFunctions.computeIfAbsent(predicateClass, cls -> {
                BiFunction<HistoryPredicate, HistoryPredicateVisitor<?>, Object> handler;
                // Matching on the fully qualified name means only these two exact classes are
                // handled. Any other class, including a subclass, reaches the default branch.
                switch (cls.getName()) {
                    case "com.atlassian.query.history.TerminalHistoryPredicate":
                        try {
                            // Method lookups happen once when the handler is built. The lambda
                            // reuses them on every call.
                            Method getOperand = cls.getMethod("getOperand");
                            Method getOperator = cls.getMethod("getOperator");
                            // These return-type checks run only when the JVM has assertions
                            // enabled.
                            assert Operand.class.isAssignableFrom(getOperand.getReturnType())
                                    : getOperand.getReturnType();
                            assert Operator.class.isAssignableFrom(getOperator.getReturnType())
                                    : getOperator.getReturnType();
                            handler = (predicate, visitor) -> {
                                final Operand operand;
                                final Operator operator;
                                try {
                                    operand = (Operand) getOperand.invoke(predicate);
                                    operator = (Operator) getOperator.invoke(predicate);
                                } catch (IllegalAccessException | InvocationTargetException e) {
                                    throw new AssertionError(e);
                                }
                                return visitor.visitTerminal(operand, operator, predicate);
                            };
                        } catch (NoSuchMethodException e) {
                            throw new AssertionError(e);
                        }
                        break;
                    case "com.atlassian.query.history.AndHistoryPredicate":
                        try {
                            Method getPredicates = cls.getMethod("getPredicates");
                            assert List.class.isAssignableFrom(getPredicates.getReturnType())
                                    : getPredicates.getReturnType();
                            handler = (predicate, visitor) -> {
                                final List<?> predicates;
                                try {
                                    predicates = (List<?>) getPredicates.invoke(predicate);
                                } catch (IllegalAccessException | InvocationTargetException e) {
                                    throw new AssertionError(e);
                                }
                                // The element check runs only with assertions enabled. Without it,
                                // the raw cast below lets any element through to visitAnd.
                                assert predicates.stream().allMatch(HistoryPredicate.class::isInstance) : predicates;
                                @SuppressWarnings({"unchecked", "rawtypes"}) // actually validated just now
                                List<HistoryPredicate> typeAsserted = (List) predicates;
                                return visitor.visitAnd(typeAsserted, predicate);
                            };
                        } catch (NoSuchMethodException e) {
                            throw new AssertionError(e);
                        }
                        break;
                    default:
                        // An unknown predicate class fails here for every visit, because no
                        // handler is ever cached for it.
                        throw new AssertionError(cls);
                }
                return handler;
            });
        }
    }
}
