/*
 * Maps a project constant to a JQL clause that pairs a condition on its project's key with a
 * string condition on its name, joined by AND. A null value maps to a field-is-EMPTY clause only
 * when allowIsEmpty is set.
 */
package com.ixderix.rf.stats.mapper.clause;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.query.clause.Clause;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public class ProjectConstantClauseMapper<T extends ProjectConstant> implements StatOptionClauseMapper<T> {

	/**
	 * When false, null values produce no clause.
	 */
	private final boolean allowIsEmpty;
	private final ProjectManager projectManager;

	public ProjectConstantClauseMapper(boolean allowIsEmpty, ProjectManager projectManager) {
		this.allowIsEmpty = allowIsEmpty;
		this.projectManager = projectManager;
	}

	@Override
	public Optional<Clause> getClause(String clauseName, @Nullable T value) {
		if (null == value) {
			return Optional.ofNullable(getEmptyClause(clauseName));
		}
		return Optional.ofNullable(getValueClause(clauseName, value));
	}

	private @Nullable Clause getValueClause(String clauseName, T value) {
		Long projectId = value.getProjectId();
		// A constant without a project id, or whose project the manager cannot find, yields no
		// clause rather than an unscoped one.
		if (null == projectId) {
			return null;
		}
		Project project = this.projectManager.getProjectObj(projectId);
		if (null == project) {
			return null;
		}
		// For example, a constant named "1.0" in project "ABC" gives a project condition on "ABC"
		// AND a condition on the field for "1.0".
		return JqlQueryBuilder.newClauseBuilder().project(project.getKey()) //
				.and().addStringCondition(clauseName, value.getName()) //
				.buildClause();
	}

	protected @Nullable Clause getEmptyClause(String clauseName) {
		if (!this.allowIsEmpty) {
			return null;
		}
		return JqlQueryBuilder.newClauseBuilder().addCondition(clauseName).isEmpty().buildClause();
	}

}
