/*
 * Builds JQL clauses from a designator string. The single update method adds clauses to a
 * JqlClauseBuilder, and the defaults adapt it to BiFunction and BiConsumer with null checks,
 * return the builder for chaining, or build a standalone Clause.
 */
package com.ixderix.rf.util.jql;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.util.Utils;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.eclipse.jdt.annotation.Nullable;

@FunctionalInterface
public interface JqlClauseFunc extends BiFunction<JqlClauseBuilder, String, JqlClauseBuilder>
                                     , BiConsumer<JqlClauseBuilder, String> {

    void update(JqlClauseBuilder base, final String designatorJql);

    /**
     * Returns the same builder it was given, so calls can be chained after update has mutated it.
     */
    default JqlClauseBuilder append(JqlClauseBuilder base, final String designatorJql) {
        update(base, designatorJql);
        return base;
    }

    default @Nullable Clause build(final String designatorJql) {
        // Starts from a fresh clause builder, so only the clauses that update adds end up in the
        // result.
        return Utils.nn(append(JqlQueryBuilder.newClauseBuilder(), designatorJql).buildClause());
    }

    @Override
    default JqlClauseBuilder apply(@Nullable JqlClauseBuilder base, @Nullable String designatorJql) {
        // Despite the @Nullable parameters, a null builder or string fails fast with
        // NullPointerException before update runs.
        return append(Objects.requireNonNull(base), Objects.requireNonNull(designatorJql));
    }

    @Override
    default void accept(@Nullable JqlClauseBuilder base, @Nullable String designatorJql){
        update(Objects.requireNonNull(base), Objects.requireNonNull(designatorJql));
    }

}
