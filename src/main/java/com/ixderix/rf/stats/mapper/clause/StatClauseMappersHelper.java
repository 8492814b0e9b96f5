/*
 * Hands out the clause mapper suited to each kind of stat value as a Spring component, so callers
 * ask for a mapper by field type instead of building one. Most methods wrap a name, key or id
 * extractor in DefaultStatOptionClauseMapper or GroupStatOptionClauseMapper, and components and
 * versions use ProjectConstantClauseMapper with the injected ProjectManager. For values that only
 * a Jira StatisticsMapper understands, clause building is delegated to that mapper, and the field
 * is renamed through ClauseHelper when the JQL name differs.
 */
package com.ixderix.rf.stats.mapper.clause;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequestAppender;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.helpers.ClauseHelper;
import com.ixderix.rf.plugin.rfsdd.org.Organization;
import com.ixderix.rf.plugin.rfsdd.req.ProjectRequestType;
import com.ixderix.rf.stats.terms.FoldedKeysTermsMapper;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.jql.NullCleanClauseVisitor;

import java.util.function.Function;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class StatClauseMappersHelper {

	private final ProjectManager projectManager;
	private final ClauseHelper clauseHelper;

	@Autowired
	public StatClauseMappersHelper(@JiraImport ProjectManager projectManager, //
			ClauseHelper clauseHelper) {
		this.projectManager = projectManager;
		this.clauseHelper = clauseHelper;
	}

	public StatOptionClauseMapper<FoldedKeysTermsMapper.KeyGroup<Pair<@Nullable String, @Nullable String>, CascadingOption>> forCascadingOption() {
		// Returns the shared stateless instance on every call.
		return CascadingOptionsClauseMapper.SINGLETON;
	}

	public StatOptionClauseMapper<Group> forGroup() {
		return DefaultStatOptionClauseMapper.strings(Group::getName);
	}

	public StatOptionClauseMapper<FoldedKeysTermsMapper.KeyGroup<String, Option>> forOption() {
		// Option groups match on the folded key, not on the individual options inside the group.
		return DefaultStatOptionClauseMapper.strings(FoldedKeysTermsMapper.KeyGroup::getKey);
	}

	public StatOptionClauseMapper<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> forUsers() {
		// Matches every username in the group, so one folded bucket becomes a multi-value
		// condition.
		return GroupStatOptionClauseMapper.valueStrings(ApplicationUser::getUsername);
	}

	public StatOptionClauseMapper<Project> forProject() {
		return DefaultStatOptionClauseMapper.strings(Project::getKey);
	}

	public StatOptionClauseMapper<ProjectComponent> forComponents() {
		return new ProjectConstantClauseMapper<>(true, //
				this.projectManager);
	}

	public StatOptionClauseMapper<Version> forAllVersions() {
		// Allowing EMPTY lets the no-version bucket map to an is-EMPTY clause.
		return new ProjectConstantClauseMapper<>(true, //
				this.projectManager);
	}

	public StatOptionClauseMapper<Version> forUnarchivedVersions() {
		// Passing false means the no-version bucket gets no clause.
		return new ProjectConstantClauseMapper<>(false, //
				this.projectManager);
	}

	public <T extends IssueConstant> StatOptionClauseMapper<T> forIssueConstant() {
		return DefaultStatOptionClauseMapper.strings(IssueConstant::getName);
	}

	public StatOptionClauseMapper<FoldedKeysTermsMapper.KeyGroup<String, String>> forLabels() {
		return GroupStatOptionClauseMapper.keyString();
	}

	public StatOptionClauseMapper<Issue> forSimpleLink() {
		return DefaultStatOptionClauseMapper.strings(Issue::getKey);
	}

	public <Sprint> StatOptionClauseMapper<StatTermsMapper.MappedOpt<Sprint>> forSprint() {
		// Sprint options carry their own operand, and the no-value bucket maps to field = EMPTY
		// rather than field IS EMPTY.
		return DefaultStatOptionClauseMapper.mapped(Operator.EQUALS);
	}

	public StatOptionClauseMapper<Organization> forOrganization() {
		return DefaultStatOptionClauseMapper.strings(Organization::getName, //
				Operator.EQUALS);
	}

	public StatOptionClauseMapper<String> forGlobalRequestType() {
		return DefaultStatOptionClauseMapper.strings(gReqType -> gReqType);
	}

	public StatOptionClauseMapper<ProjectRequestType> forProjectRequestType(boolean prettyJqlSupported) {
		if (prettyJqlSupported) {
			// With pretty JQL the value reads "name (projectKey)", for example "Get help (SD)"; if
			// either part is null it falls back to the request type key.
			return DefaultStatOptionClauseMapper.strings(reqType -> {
				String name = reqType.getName();
				String projectKey = reqType.getProjectKey();
				if (null != name && null != projectKey) {
					return name + " (" + projectKey + ")";
				}
				return reqType.getKey();
			});
		}
		return DefaultStatOptionClauseMapper.strings(ProjectRequestType::getKey);
	}

	public StatOptionClauseMapper<String> forPowerDbField() {
		return DefaultStatOptionClauseMapper.strings(v -> v);
	}

	public <T> StatOptionClauseMapper<StatTermsMapper.MappedOpt<T>> mappedOption() {
		return DefaultStatOptionClauseMapper.mapped();
	}

	public <T> StatOptionClauseMapper<T> forStatisticsMapper( //
			StatisticsMapper<@Nullable T> statsMapper) {
		// Uses the mapper's appender when the factory returns one without throwing; otherwise it
		// falls back to the mapper's own search URL suffix.
		if (statsMapper instanceof SearchRequestAppender.Factory) {
			SearchRequestAppender.Factory<@Nullable T> factory = (SearchRequestAppender.Factory<@Nullable T>) statsMapper;
			try {
				SearchRequestAppender<@Nullable T> appender = factory.getSearchRequestAppender();
				if (null != appender) {
					return new AppenderOptionClauseMapper<>(appender);
				}
			} catch (RuntimeException e) {
				// Ignore
			}
		}
		return new MapperOptionClauseMapper<>(statsMapper);
	}

	/**
	 * This method should be used only if the stats mapper was initialized with the
	 * same custom field that is passed as the second parameter
	 */
	public <T> StatOptionClauseMapper<T> forAmbiguousMapper( //
			StatisticsMapper<@Nullable T> statsMapper, //
			CustomField customField, //
			String jqlClauseName) {
		String customFieldName = customField.getName();
		// When the names are equal, the mapper's clauses already use the JQL clause name, so no
		// renaming is needed.
		if (customFieldName.equals(jqlClauseName)) {
			return forStatisticsMapper(statsMapper);

		}
		// Otherwise, each clause from the mapper is rewritten by a visitor that renames
		// customFieldName to jqlClauseName.
		NullCleanClauseVisitor<Clause> visitor = this.clauseHelper //
				.getClauseRenamingVisitor(customFieldName, jqlClauseName);
		Function<Clause, Clause> clauseNameMapper = clause -> clause.accept(visitor);
		return new MapperOptionClauseMapper<>(statsMapper, clauseNameMapper);
	}

	public StatOptionClauseMapper<String> forWorklogString() {
		return DefaultStatOptionClauseMapper.strings(s -> s);
	}

	@NonNullByDefault(DefaultLocation.RETURN_TYPE)
	public StatOptionClauseMapper<FoldedKeysTermsMapper.KeyGroup<String, StatTermsMapper.SequencedOpt<Integer>>> forWorklogOption() {
		return DefaultStatOptionClauseMapper.strings(FoldedKeysTermsMapper.KeyGroup::getKey);
	}

	public StatOptionClauseMapper<Long> forIssueIds() {
		// Ids become long operands; with no empty operator, a null id maps to no clause.
		return DefaultStatOptionClauseMapper.longs(id -> id, null);
	}

}
