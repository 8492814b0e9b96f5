/*
 * Turns a union of split query clauses into JSON beans that each carry an issue-side (jql) and a
 * worklog-side (wql) array of clause strings. union maps each split clause through of. That method
 * sanitizes the issue clause for the given user, then passes each side to pieces, which breaks a
 * top-level OR into one string per branch. A side that the split clause lacks is left null and is
 * left out of the JSON.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class SplitClauseBean extends ReflectionToString {

    /**
     * Shared zero-length result that union returns for an empty union, so an empty union gives an
     * empty array rather than null.
     */
    public static final @NonNull SplitClauseBean[] EMPTY = new @NonNull SplitClauseBean[0];

    /**
     * Issue-side clause strings. Null when the split clause has no issue clause, and then both
     * Jackson annotation sets omit the field.
     */
    @JsonProperty("jql") @com.fasterxml.jackson.annotation.JsonProperty("jql")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @NonNull String @Nullable [] jql;

    /**
     * Worklog-side clause strings, built by the same pieces logic. Null and omitted from the JSON
     * when the split clause has no worklog clause.
     */
    @JsonProperty("wql") @com.fasterxml.jackson.annotation.JsonProperty("wql")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public final @NonNull String @Nullable [] wql;

    /**
     * The assertion asks for at least one side to be present, but it is only checked when
     * assertions are enabled.
     */
    private SplitClauseBean(@NonNull String @Nullable [] jql, @NonNull String @Nullable [] wql) {
        assert (null != jql) || (null != wql);
        this.jql = jql;
        this.wql = wql;
    }

    /**
     * Splits only at the top level. An OR of A, B and C yields three strings, each from
     * getExactClauseJql. An OR with one branch is unwrapped recursively, so OR(OR(A, B)) also
     * yields two strings. Any other clause, including an AND that contains ORs, yields a
     * one-element array.
     */
    private static @NonNull String @Nullable [] pieces(Clause qry, JqlHelper jql) {

        if (qry instanceof OrClause) {
            OrClause orClause = (OrClause) qry;
            List<Clause> subClauses = Utils.nnl(orClause.getClauses());
            if (1 == subClauses.size()) {
                return pieces(subClauses.get(0), jql);
            }

            return subClauses.stream().map(jql::getExactClauseJql)
                    .toArray(@NonNull String[]::new);

        }

        return new @NonNull String[] { jql.getExactClauseJql(qry) };
    }

    /**
     * Only the issue clause goes through getSanitizedClause with the user context. The worklog
     * clause is split as it stands, though both sides are rendered by the same JqlHelper.
     */
    private static SplitClauseBean of(SplitClause splitClause, JqlHelper jql, @Nullable ApplicationUser userContext) {

        @NonNull String @Nullable [] jqlStrings = splitClause.optIssueClause().map(IssueClause::getJqlClause)
                .map(jCl -> jql.getSanitizedClause(jCl, userContext))

                .map(cl -> pieces(cl, jql)).orElse(null);

        @NonNull String @Nullable [] wqlStrings = splitClause.optWorklogClause().map(WorklogClause::getWqlClause)
                .map(cl -> pieces(cl, jql)).orElse(null);

        return new SplitClauseBean(jqlStrings, wqlStrings);
    }

    /**
     * Returns one bean per split clause, in the order given by asSplitClauseList.
     */
    public static SplitClauseBean @Nullable [] union(SplitClauseUnion splitClauses, JqlHelper jqlHelper,
            @Nullable ApplicationUser userContext) {

        if (splitClauses.isEmpty()) {
            return EMPTY;
        }

        return splitClauses.asSplitClauseList().stream()
                .map(splitClause -> of(splitClause, jqlHelper, userContext))

                .toArray(SplitClauseBean[]::new);
    }

}
