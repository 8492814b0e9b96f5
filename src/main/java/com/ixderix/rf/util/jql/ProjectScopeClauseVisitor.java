/*
 * Computes, for a JQL clause tree, a ProjectScopes value for which projects a matching issue can
 * belong to. A project clause using =, !=, IN or NOT IN with values that resolve gives an
 * in-projects or not-in-projects scope. A category clause, or a project clause it cannot resolve,
 * gives UNCOMPUTABLE, and any other field, WAS or CHANGED gives UNRESTRICTED. AND, OR and NOT
 * combine their children through ProjectScopes.and, or and negated. Values are resolved through
 * the injected ProjectManager by id, or else by key ignoring case and then by name.
 */
package com.ixderix.rf.util.jql;

import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.ixderix.rf.util.Utils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A {@link NullCleanClauseVisitor} that determines the set of {@link Project}s that can be included or excluded by
 * a jql {@link Clause}.
 */
@NonNullByDefault
public final class ProjectScopeClauseVisitor implements NullCleanClauseVisitor<ProjectScopes> {

    /**
     * Clause names come from the system search constants and are compared ignoring case, so every
     * alias of the field counts.
     */
    protected static final Set<String> PROJECT_CLAUSE_NAMES = Utils.nns(
            SystemSearchConstants.forProject().getJqlClauseNames().getJqlFieldNames());
    protected static final Set<String> CATEGORY_CLAUSE_NAMES = Utils.nns(
            SystemSearchConstants.forProjectCategory().getJqlClauseNames().getJqlFieldNames());

    protected final ProjectManager projectManager;

    public ProjectScopeClauseVisitor(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public ProjectScopes visit(final TerminalClause terminalClause) {
        // Project names are checked before category names, so a name found in both sets is treated
        // as a project clause.
        if (PROJECT_CLAUSE_NAMES.stream().anyMatch(terminalClause.getName()::equalsIgnoreCase)) {
            return getProjectClauseScopes(terminalClause);
        }
        else if (CATEGORY_CLAUSE_NAMES.stream().anyMatch(terminalClause.getName()::equalsIgnoreCase)) {
            return ProjectScopes.UNCOMPUTABLE;
        }
        return ProjectScopes.UNRESTRICTED;
    }

    @Override
    public ProjectScopes visit(final AndClause andClause) {
        // UNRESTRICTED is the starting value, so an AND with no children yields UNRESTRICTED. The
        // combiner is used only if the stream runs in parallel.
        return andClause.getClauses().stream()
                .reduce(ProjectScopes.UNRESTRICTED, (acc, clause) -> acc.and(clause.accept(this))
                                                      , ProjectScopes::and);
    }

    @Override
    public ProjectScopes visit(final OrClause orClause) {
        // With no seed, a single child's scope is returned unchanged, and an OR with no children
        // falls back to UNRESTRICTED.
        return orClause.getClauses().stream()
                .map(clause -> clause.accept(this))
                .reduce(ProjectScopes::or)
                .orElse(ProjectScopes.UNRESTRICTED);
    }

    @Override
    public ProjectScopes visit(final NotClause notClause) {
        // A NOT simply negates whatever its sub-clause computed.
        return notClause.getSubClause().accept(this).negated();
    }

    @Override
    public ProjectScopes visit(final WasClause wasClause) {
        return ProjectScopes.UNRESTRICTED;
    }

    @Override
    public ProjectScopes visit(final ChangedClause changedClause) {
        return ProjectScopes.UNRESTRICTED;
    }

    private ProjectScopes getProjectClauseScopes(final TerminalClause terminalClause) {
       assert PROJECT_CLAUSE_NAMES.stream().anyMatch(terminalClause.getName()::equalsIgnoreCase)
                : terminalClause;
        final boolean positive;
        // Only equality and membership operators are evaluated. Any other operator, such as IS or
        // a comparison, makes the clause UNCOMPUTABLE.
        switch (terminalClause.getOperator()) {
            case EQUALS:
            case IN:
                positive = true;
                break;
            case NOT_EQUALS:
            case NOT_IN:
                positive = false;
                break;
            default:
                return ProjectScopes.UNCOMPUTABLE; // that was easy
        }
        // The operand visitor returns null when the values cannot be resolved, and otherwise the
        // set of projects found.
        final Set<Project> projects = terminalClause.getOperand().accept(new NullCleanOperandVisitor<Set<Project>>() {
            @Override
            public @Nullable Set<Project> visit(final EmptyOperand operand) {
                // An EMPTY operand yields null, which becomes UNCOMPUTABLE below.
                return null; // TODO special-case to return Collections.emptySet() for "is EMPTY"? Small potatoes...
            }
            @Override
            public @NonNull Set<Project> visit(final SingleValueOperand operand) {
                // A value that matches no project gives an empty set rather than null. Inside a
                // list it drops out, because any set contains the empty set.
                final Project project = getProject(operand);
                if (null == project) {
                    return Collections.emptySet();
                }
                return Collections.singleton(project);
            }
            @Override
            public @Nullable Set<Project> visit(final MultiValueOperand operands) {
                // Singleton and empty sets from single values are not added to directly; they are
                // copied into a LinkedHashSet before the first addAll. For ("A", "B", "A"), {A} is
                // copied to {A, B} when B arrives, and the second A is skipped by containsAll, so
                // first-seen order is kept.
                Set<Project> multiVals = null;
                for (Operand op : operands.getValues()) {
                    Set<Project> opVals = op.accept(this);
                    // One unresolvable element, such as a function or EMPTY, makes the whole list
                    // null. A list with no values also returns null, since multiVals is never set.
                    if (null == opVals) {
                        return null;
                    }
                    if (null == multiVals) {
                        multiVals = opVals;
                        continue;
                    }
                    if (multiVals.containsAll(opVals)) {
                        continue;
                    }
                    if (multiVals instanceof LinkedHashSet) {
                        multiVals.addAll(opVals);
                        continue;
                    }
                    multiVals = new LinkedHashSet<>(multiVals);
                    multiVals.addAll(opVals);
                }
                return multiVals;
            }
            @Override
            public @Nullable Set<Project> visit(final FunctionOperand operand) {
                // Function operands are not evaluated and always yield null.
                return null; // TODO try to handle "currentUser()" somehow?
            }
        });
        // Both an unresolved operand and values that matched no project lead to UNCOMPUTABLE
        // instead of an empty scope.
        if (null == projects || projects.isEmpty()) {
            return ProjectScopes.UNCOMPUTABLE;
        }
        if (positive) {
            return ProjectScopes.inProjects(projects);
        }
        return ProjectScopes.notInProjects(projects);
    }

    protected @Nullable Project getProject(final SingleValueOperand operand) {
        final Long longVal = operand.getLongValue();
        // A numeric operand is looked up only by id; if no project has that id, there is no
        // fallback to a key or name.
        if (null != longVal) {
            return projectManager.getProjectObj(longVal);
        }
        final String strVal = operand.getStringValue();
        if (null == strVal) {
            return null;
        }
        // A text value is tried as a key, ignoring case, before it is tried as a project name.
        final Project projectByKey = projectManager.getProjectObjByKeyIgnoreCase(strVal);
        if (null != projectByKey) {
            return projectByKey;
        }
        return projectManager.getProjectObjByName(strVal);
    }
}
