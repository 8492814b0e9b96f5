/*
 * Models the set of projects a JQL query can match as an included set, an excluded set or both,
 * plus three sentinel scopes. Callers build leaf scopes with inProjects or notInProjects and
 * combine them with and, or and negated while walking a query tree. They then call
 * getScopeProjects to get a finite project set to iterate, or null when there is none. or is
 * reduced to and by De Morgan, so and holds the real set logic. Instances are immutable, and the
 * sentinels are told apart only by identity.
 */
package com.ixderix.rf.util.jql;

import com.atlassian.jira.project.Project;
import com.google.common.collect.Sets;
import com.ixderix.rf.util.Utils;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Turns the non-null default back on for this class, which the package-level annotation clears, so
 * fields, parameters and returns here are non-null unless marked.
 */
@NonNullByDefault
public final class ProjectScopes {
    /**
     * All three sentinels hold identical empty sets, so they must be compared with ==, never by
     * contents. and treats UNCOMPUTABLE as absorbing everything, ALWAYS_EMPTY as absorbing all but
     * UNCOMPUTABLE, and UNRESTRICTED as neutral.
     */
    public static final ProjectScopes UNRESTRICTED = new ProjectScopes(Collections.emptySet(), Collections.emptySet());
    public static final ProjectScopes UNCOMPUTABLE = new ProjectScopes(Collections.emptySet(), Collections.emptySet());
    public static final ProjectScopes ALWAYS_EMPTY = new ProjectScopes(Collections.emptySet(), Collections.emptySet());

    public static ProjectScopes inProjects(final Set<Project> inProjects) {
        // The non-empty requirement is checked only when assertions are enabled.
        assert CollectionUtils.isNotEmpty(inProjects);
        return new ProjectScopes(inProjects, Collections.emptySet());
    }

    public static ProjectScopes notInProjects(final Set<Project> notInProjects) {
        assert CollectionUtils.isNotEmpty(notInProjects);
        return new ProjectScopes(Collections.emptySet(), notInProjects);
    }

    private final Set<Project> inProjects;
    private final Set<Project> notInProjects;

    private ProjectScopes(final Set<Project> inProjects, final Set<Project> notInProjects) {
        // Invariant: no project is both included and excluded; and keeps it because every included
        // set it builds has the exclusions subtracted or is disjoint from them.
        assert Sets.intersection(inProjects, notInProjects).isEmpty() : inProjects + " !! " + notInProjects;
        this.inProjects = inProjects;
        this.notInProjects = notInProjects;
    }

    public Set<Project> getInProjects() {
        return inProjects;
    }

    public Set<Project> getNotInProjects() {
        return notInProjects;
    }

    @Override
    public @NonNull String toString() {
        // For a plain scope, in {A, B} and not in {C} prints as "(in A B not in C)"; the
        // ALWAYS_EMPTY sentinel prints as NOT_POSSIBLE.
        if (this == UNRESTRICTED) {
            return "UNRESTRICTED";
        }
        if (this == UNCOMPUTABLE) {
            return "UNCOMPUTABLE";
        }
        if (this == ALWAYS_EMPTY) {
            return "NOT_POSSIBLE";
        }
        final StringBuilder sb = new StringBuilder("(");
        if (CollectionUtils.isNotEmpty(this.inProjects)) {
            sb.append("in");
            this.inProjects.forEach(p -> sb.append(" ").append(p.getKey()));
        }
        if (CollectionUtils.isNotEmpty(this.notInProjects)) {
            if (CollectionUtils.isNotEmpty(this.inProjects)) {
                sb.append(" ");
            }
            sb.append("not in");
            this.notInProjects.forEach(p -> sb.append(" ").append(p.getKey()));
        }
        return sb.append(")").toString();
    }

    public ProjectScopes and(final ProjectScopes anded) {
        // The order of these checks sets precedence: UNCOMPUTABLE beats ALWAYS_EMPTY, which beats
        // UNRESTRICTED, and UNRESTRICTED then acts as the identity.
        if (this == UNCOMPUTABLE || anded == UNCOMPUTABLE) {
            return UNCOMPUTABLE;
        }
        if (this == ALWAYS_EMPTY || anded == ALWAYS_EMPTY) {
            return ALWAYS_EMPTY;
        }
        if (anded == UNRESTRICTED) {
            return this;
        }
        if (this == UNRESTRICTED) {
            return anded;
        }

        // Exclusions from both sides always accumulate, whichever branch below computes the
        // included set.
        final Set<Project> notInUnion = Utils.nn(Sets.union(this.notInProjects, anded.notInProjects).immutableCopy());
        final @Nullable Set<Project> filteredIn;
        if (CollectionUtils.isNotEmpty(this.inProjects)) {
            if (CollectionUtils.isNotEmpty(anded.inProjects)) {
                // Both sides name projects, so keep those in both minus any excluded. For example,
                // in {A, B} AND in {B, C} gives in {B}, while in {A} AND in {B} has an empty
                // intersection and ends as ALWAYS_EMPTY.
                final Set<Project> inBoth = Sets.intersection(this.inProjects, anded.inProjects).immutableCopy();
                if (inBoth.isEmpty()) {
                    filteredIn = Collections.emptySet();
                } else {
                    filteredIn = Sets.difference(inBoth, notInUnion).immutableCopy();
                }
            } else {
                assert anded.inProjects.isEmpty() : this + " AND " + anded;
                assert CollectionUtils.isNotEmpty(anded.notInProjects) : this + " AND " + anded;
                // Only this side names projects, so the other side is a pure exclusion; in {A, B}
                // AND not in {B} keeps {A} and returns in {A} not in {B}.
                filteredIn = Sets.difference(this.inProjects, anded.notInProjects).immutableCopy();
            }
        } else if (CollectionUtils.isNotEmpty(anded.inProjects)) {
            assert this.inProjects.isEmpty() : this + " AND " + anded;
            assert CollectionUtils.isNotEmpty(this.notInProjects) : this + " AND " + anded;
            filteredIn = Sets.difference(anded.inProjects, this.notInProjects).immutableCopy();
        } else {
            assert this.inProjects.isEmpty() && anded.inProjects.isEmpty() : this + " AND " + anded;
            assert CollectionUtils.isNotEmpty(this.notInProjects) : this + " AND " + anded;
            assert CollectionUtils.isNotEmpty(anded.notInProjects) : this + " AND " + anded;
            // Neither side names projects; null marks a pure exclusion result, so not in {A} AND
            // not in {B} gives not in {A, B}.
            filteredIn = null;
        }
        if (null == filteredIn) {
            return notInProjects(notInUnion);
        }
        // Every included project was excluded, or the two included sets were disjoint, so no
        // project can match.
        if (filteredIn.isEmpty()) {
            return ALWAYS_EMPTY;
        }
        return new ProjectScopes(filteredIn, notInUnion);
    }

    public ProjectScopes or(final ProjectScopes ored) {
        // These checks must run before the De Morgan step, so that UNCOMPUTABLE still wins over
        // UNRESTRICTED.
        if (this == UNCOMPUTABLE || ored == UNCOMPUTABLE) {
            return UNCOMPUTABLE;
        }
        if (this == UNRESTRICTED || ored == UNRESTRICTED) {
            return UNRESTRICTED;
        }
        // Uses a OR b = NOT(NOT a AND NOT b). For in {A} OR in {B}, the negations give not in {A}
        // and not in {B}, and gives not in {A, B}, and negating that yields in {A, B}.
        return this.negated().and(ored.negated()).negated();
    }

    public ProjectScopes negated() {
        if (this == UNCOMPUTABLE) {
            return UNCOMPUTABLE;
        }
        if (this == UNRESTRICTED || this == ALWAYS_EMPTY) {
            return UNRESTRICTED;
        }
        // A pure inclusion flips to a pure exclusion of the same projects, and the next branch
        // does the reverse.
        if (this.notInProjects.isEmpty()) {
            assert CollectionUtils.isNotEmpty(this.inProjects);
            return notInProjects(this.inProjects);
        }
        if (this.inProjects.isEmpty()) {
            assert CollectionUtils.isNotEmpty(this.notInProjects);
            return inProjects(this.notInProjects);
        }
        // both the inProjects and notInProjects are defined - complement becomes all except what we already iterate
        assert Sets.intersection(this.inProjects, this.notInProjects).isEmpty();
        // Because the two sets are disjoint, the projects the scope can reach are exactly
        // inProjects, so the complement is everything except them and the excluded set is dropped.
        return notInProjects(this.inProjects);
    }

    public @Nullable Set<Project> getScopeProjects() {
        // Null means there is no finite set to iterate: the scope is unrestricted, uncomputable,
        // or holds only exclusions. ALWAYS_EMPTY instead yields an empty set.
        if (this == UNRESTRICTED || this == UNCOMPUTABLE) {
            return null;
        }
        if (this == ALWAYS_EMPTY) {
            return Collections.emptySet();
        }
        assert CollectionUtils.isNotEmpty(this.inProjects) || CollectionUtils.isNotEmpty(this.notInProjects) : this;
        if (CollectionUtils.isEmpty(this.inProjects)) {
            // Only excluded projects are known, so there is no finite set of projects to iterate over
            return null;
        }
        if (CollectionUtils.isEmpty(this.notInProjects)) {
            // Only included projects are known: iterate over exactly those
            return this.inProjects;
        }
        // both the inProjects and notInProjects are defined - iterate over the included ones minus the excluded ones
        return Sets.difference(this.inProjects, this.notInProjects).immutableCopy();
    }
}
