/*
 * Spring-managed Jira component that hands out one clause mapper per kind of field, each pairing
 * an operand converter with an operator set and the match modes it allows. Most converters bind an
 * injected Jira manager by method reference, so the lookup runs only when the converter is applied
 * to keys, not when the mapper is built. Cascading-select fields get a hand-written converter that
 * drops redundant parent/child selections and emits cascadeOption function operands. The
 * statistics-mapper variants wrap a StatisticsMapper instead, optionally renaming the produced
 * clause when the clause name differs from the custom field name.
 */
package com.ixderix.rf.filters.options.clause;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.MultiValuedOption;
import com.ixderix.rf.filters.options.NonEmptyOption;
import com.ixderix.rf.helpers.ClauseHelper;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.jql.NullCleanClauseVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A {@link JiraComponent} for generating the option keys to query {@link Clause}
 * mappers
 *
 */
@JiraComponent
@Profile("jira")
public final class OptionKeysClauseMappers {

	/**
	 * All collaborators are injected once and never reassigned; instances of this class hold no
	 * other state.
	 */
	private final ProjectManager projectManager;
	private final UserManager userManager;
	private final IssueTypeManager issueTypeManager;
	private final ResolutionManager resolutionManager;
	private final PriorityManager priorityManager;
	private final StatusManager statusManager;
	private final VersionManager versionManager;
	private final ProjectComponentManager componentManager;
	private final OptionsManager optionsManager;
	private final ClauseHelper clauseHelper;

	/**
	 * Only ClauseHelper comes from this plugin; every other argument is imported from Jira.
	 */
	@Autowired
	public OptionKeysClauseMappers(@JiraImport ProjectManager projectManager, @JiraImport UserManager userManager,
			@JiraImport IssueTypeManager issueTypeManager, @JiraImport ResolutionManager resolutionManager,
			@JiraImport PriorityManager priorityManager, @JiraImport StatusManager statusManager,
			@JiraImport VersionManager versionManager, @JiraImport ProjectComponentManager componentManager,
			@JiraImport OptionsManager optionsManager, ClauseHelper clauseHelper) {
		this.projectManager = projectManager;
		this.userManager = userManager;
		this.issueTypeManager = issueTypeManager;
		this.resolutionManager = resolutionManager;
		this.priorityManager = priorityManager;
		this.statusManager = statusManager;
		this.versionManager = versionManager;
		this.componentManager = componentManager;
		this.optionsManager = optionsManager;
		this.clauseHelper = clauseHelper;
	}

	public OptionKeysClauseMapper forIssueType() {
		// Issue types, like statuses, use the never-empty variant, while priority and resolution
		// use defaultOperators; all four look the key up and use the constant's name in the
		// operand.
		return OptionKeysClauseMapper.defaultNeverEmpty(
				OptionKeysOperandConverter.distinctStrings(this.issueTypeManager::getIssueType, IssueConstant::getName),
				FilterMatchMode.SINGLE_VALUE_FIELD);
	}

	public OptionKeysClauseMapper forPriority() {
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.distinctStrings(this.priorityManager::getPriority, IssueConstant::getName),
				FilterMatchMode.SINGLE_VALUE_FIELD);
	}

	public OptionKeysClauseMapper forResolution() {
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.distinctStrings(this.resolutionManager::getResolution, IssueConstant::getName),
				FilterMatchMode.SINGLE_VALUE_FIELD);
	}

	public OptionKeysClauseMapper forStatus() {
		return OptionKeysClauseMapper.defaultNeverEmpty(
				OptionKeysOperandConverter.distinctStrings(this.statusManager::getStatus, IssueConstant::getName),
				FilterMatchMode.SINGLE_VALUE_FIELD);
	}

	/**
	 * Users are looked up by key and rendered by username; whether empty users are allowed is left
	 * to the caller.
	 */
	public OptionKeysClauseMapper forUser(NonEmptyOption nonEmptyOption,
			Set<FilterMatchMode> matchModes) {
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.distinctStrings(this.userManager::getUserByKey, ApplicationUser::getUsername),
				nonEmptyOption, matchModes);
	}

	public OptionKeysClauseMapper forUser(NonEmptyOption nonEmptyOption,
			MultiValuedOption multiValuedOption) {
		// Narrows the multi-valued option to its useful match modes and delegates.
		return forUser(nonEmptyOption, multiValuedOption.usefulMatchModes());
	}

	public OptionKeysClauseMapper forProjectCategory() {
		// Project categories are single-valued, so only SINGLE_VALUE_FIELD is offered.
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.distinctLongs(this.projectManager::getProjectCategory, ProjectCategory::getName),
				FilterMatchMode.SINGLE_VALUE_FIELD);
	}

	public OptionKeysClauseMapper forProjectComponent() {
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.longs(this.componentManager::getProjectComponent, ProjectComponent::getName),
				FilterMatchMode.MULTI_VALUE_FIELD);
	}

	public OptionKeysClauseMapper forVersion(MultiValuedOption multiValuedOption) {
		// Versions and select options always use MIGHT_HAVE_EMPTY_VALUES, so the never-empty
		// variant is never chosen here.
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.longs(this.versionManager::getVersion, Version::getName),
				NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES,
				multiValuedOption);
	}

	public OptionKeysClauseMapper forOptions(MultiValuedOption multiValuedOption) {
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.longs(this.optionsManager::findByOptionId, Option::getValue),
				NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES,
				multiValuedOption);
	}

	public OptionKeysClauseMapper forCascadingOptions() {
		// Converts keys into operands for cascading-select fields: a null key becomes EMPTY, each
		// parent option becomes cascadeOption(parent), and each child becomes
		// cascadeOption(parent, child) unless its parent is also selected. The output does not
		// depend on the iteration order of the key set because parents and children are gathered
		// in sorted collections.
		final OptionKeysOperandConverter converter = optionKeys -> {

			// Each key yields at most one operand, so the key count is an upper bound on the list
			// size.
			final List<Operand> operands = new ArrayList<>(optionKeys.size());

			// EMPTY is added first, ahead of all function operands, whatever the position of null
			// in the set.
			if (optionKeys.contains(null)) {
				operands.add(Utils.nn(EmptyOperand.EMPTY));
			}

			/* Collect parent/child options to sorted collections for de-duplication,
			 * and remove potentially redundant children */
			Set<String> parentOnly = null;
			// Both collections are created only on first use, so a key set with no resolvable
			// options allocates neither.
			Map<String, Set<String>> childrenByParent = null;

			for (final String key : optionKeys) {
				if (null == key) {
					continue;
				}

				final long optionId;
				try {
					// Keys that are not numeric option IDs are skipped silently rather than
					// failing the whole conversion.
					optionId = Long.parseLong(key);
				}
				catch (final RuntimeException e) {
					// Invalid key
					continue;
				}

				final Option option = this.optionsManager.findByOptionId(optionId);
				// Unknown option IDs are likewise dropped.
				if (null == option) {
					continue;
				}

				final Option parent = option.getParentOption();
				if (null == parent) {
					final String optionName = Utils.nn(option.getValue());
					if (null == parentOnly) {
						parentOnly = new TreeSet<>();
					}
					parentOnly.add(optionName);

					// This parent is selected explicitly, so all its children are irrelevant
					if (null != childrenByParent) {
						// Handles a child that was seen before its parent: once the parent
						// arrives, its collected children are discarded.
						childrenByParent.remove(optionName);
					}
				}
				else {
					final String parentName = Utils.nn(parent.getValue());

					/*
					 * This parent is already selected explicitly, so
					 * selecting only the parent is sufficient, and this child
					 * is therefore unnecessary
					 */
					if (null != parentOnly && parentOnly.contains(parentName)) {
						// Handles the opposite order, a child seen after its parent, so either
						// order gives the same result.
						continue;
					}

					if (null == childrenByParent) {
						childrenByParent = new TreeMap<>();
					}

					childrenByParent.computeIfAbsent(parentName, name -> new TreeSet<>())
							.add(Utils.nn(option.getValue()));
				}
			}

			// Example: keys {null, 10, 11, 12} where 10 is parent A, 11 is A/x and 12 is B/y give
			// EMPTY, cascadeOption(A), cascadeOption(B, y); A/x is absorbed by A.
			if (null != parentOnly) {
				for (final String parentName : parentOnly) {
					operands.add(new FunctionOperand("cascadeOption", new String[] { parentName })); // NOI18N
				}
			}

			if (null != childrenByParent) {
				for (final String parentName : childrenByParent.keySet()) {
					// Holds because children whose parent is explicitly selected are either
					// removed or never added.
					assert null == parentOnly || !parentOnly.contains(parentName) : parentOnly + " // " + childrenByParent;

					for (final String childName : Utils.nn(childrenByParent.get(parentName))) {
						operands.add(new FunctionOperand("cascadeOption", new String[] { parentName, childName })); // NOI18N
					}
				}
			}

			return operands;
		};

		// Unlike the factory methods, IN is used in the first operator position as well as the
		// second, and only SINGLE_VALUE_FIELD is allowed.
		return new DefaultOptionKeysClauseMapper(converter, Operator.IN, Operator.IN, Operator.IS, true,
				FilterMatchMode.SINGLE_VALUE_FIELD, false);
	}

	public OptionKeysClauseMapper forProject(NonEmptyOption nonEmptyOption,
			MultiValuedOption multiValuedOption) {
		// Project keys pass through as strings with the caller choosing the empty and multi-valued
		// options.
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.keysAsStrings(),
				nonEmptyOption,
				multiValuedOption);
	}

	public OptionKeysClauseMapper forIssueKey(NonEmptyOption nonEmptyOption,
			Set<FilterMatchMode> matchModes) {
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.keysAsStrings(),
				nonEmptyOption,
				matchModes);
	}

	public OptionKeysClauseMapper forIssueKey(NonEmptyOption nonEmptyOption, MultiValuedOption multiValuedOption) {
		return forIssueKey(nonEmptyOption, multiValuedOption.usefulMatchModes());
	}

	public OptionKeysClauseMapper forGroup(MultiValuedOption multiValuedOption) {
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.keysAsStrings(),
				multiValuedOption.usefulMatchModes());
	}

	public OptionKeysClauseMapper forLabels(boolean strictOperators) {
		// Labels use the case-insensitive key converter in both branches; only the operator flag
		// differs between strict and default.
		if (strictOperators) {
			return OptionKeysClauseMapper.strictOperators(
					OptionKeysOperandConverter.caseInsensitiveKeys(),
					FilterMatchMode.MULTI_VALUE_FIELD);
		}

		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.caseInsensitiveKeys(),
				FilterMatchMode.MULTI_VALUE_FIELD);
	}

	@NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
	public OptionKeysClauseMapper forAgileSprint(
			final Function<@NonNull String, @NonNull Optional<WithId>> termSprintFunc) {
		// Each key is resolved through the supplied function; a present sprint becomes a
		// SingleValueOperand of its ID, and an absent one yields a null operand.
		final OptionKeysOperandConverter operandConverter = OptionKeysOperandConverter.values(
				termSprintFunc,
				(final Optional<WithId> opSprint) -> opSprint
						.map(sprint -> new SingleValueOperand(sprint.getId()))
						.orElse(null));

		return OptionKeysClauseMapper.strictOperators(operandConverter, FilterMatchMode.MULTI_VALUE_FIELD);
	}

	public OptionKeysClauseMapper forKeysAsStrings(NonEmptyOption nonEmptyOption,
			MultiValuedOption multiValuedOption) {
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.keysAsStrings(),
				nonEmptyOption,
				multiValuedOption);
	}

	public OptionKeysClauseMapper forKeysAsOperands(boolean strictEmptyOperator,
			MultiValuedOption multiValuedOption) {
		final OptionKeysOperandConverter converter = OptionKeysOperandConverter.keysAsOperands();
		final Set<FilterMatchMode> matchModes = multiValuedOption.usefulMatchModes();

		if (strictEmptyOperator) {
			return OptionKeysClauseMapper.strictOperators(converter, matchModes);
		}

		return OptionKeysClauseMapper.defaultOperators(converter, matchModes);
	}

	public OptionKeysClauseMapper forInsightField(MultiValuedOption multiValuedOption) {
		final OptionKeysOperandConverter operandConverter = OptionKeysOperandConverter.keysAsStrings();
		final Set<FilterMatchMode> allowedMatchModes = multiValuedOption.usefulMatchModes();

		// Builds the same mapper that strictOperators would for these arguments.
		return new DefaultOptionKeysClauseMapper(operandConverter, Operator.EQUALS, Operator.IN, Operator.IS, false,
				allowedMatchModes, false);
	}

	public OptionKeysClauseMapper forOrganizations(final Function<@NonNull Integer, @Nullable String> idNameFunc) {
		// Passes EQUALS in the third operator position where the factory methods pass IS, and
		// allows only MULTI_VALUE_FIELD.
		return new DefaultOptionKeysClauseMapper(
				OptionKeysOperandConverter.forOrganizations(idNameFunc),
				Operator.EQUALS,
				Operator.IN,
				Operator.EQUALS,
				false,
				FilterMatchMode.MULTI_VALUE_FIELD,
				false);
	}

	public OptionKeysClauseMapper forRequestType(final Function<String, ? extends @Nullable String> keyNameFunc,
			final boolean prettyJqlAllowed) {
		// With pretty JQL the usual factory applies; otherwise the mapper also uses EQUALS in the
		// third operator position.
		if (prettyJqlAllowed) {
			return OptionKeysClauseMapper.defaultOperators(
					OptionKeysOperandConverter.forRequestType(keyNameFunc),
					FilterMatchMode.SINGLE_VALUE_FIELD);
		}

		return new DefaultOptionKeysClauseMapper(
				OptionKeysOperandConverter.forRequestType(keyNameFunc),
				Operator.EQUALS,
				Operator.IN,
				Operator.EQUALS,
				false,
				FilterMatchMode.SINGLE_VALUE_FIELD,
				false);
	}

	// ============ Overloads for stats mapper support ============

	public <T> StatsMapperOptionKeysClauseMapper<T> forStatisticsMapper(final StatisticsMapper<@Nullable T> statsMapper,
			final NonEmptyOption nonEmptyOption, final MultiValuedOption multiValuedOption) {
		// Delegates all key resolution to the statistics mapper and uses the option's useful match
		// modes.
		return new StatsMapperOptionKeysClauseMapper<>(statsMapper, multiValuedOption.usefulMatchModes(), nonEmptyOption);
	}

	public <T> StatsMapperOptionKeysClauseMapper<T> forStatisticsMapper(final StatisticsMapper<@Nullable T> statsMapper,
			final NonEmptyOption nonEmptyOption, final Set<FilterMatchMode> matchModes) {
		return new StatsMapperOptionKeysClauseMapper<>(statsMapper, matchModes, nonEmptyOption);
	}

	public <T> StatsMapperOptionKeysClauseMapper<T> forAmbiguousMapper(final StatisticsMapper<@Nullable T> statsMapper,
			final CustomField customField, final String clauseName, final NonEmptyOption nonEmptyOption,
			final MultiValuedOption multiValuedOption) {
		final String customFieldName = customField.getName();

		// When the field name already equals the clause name, no renaming is needed and the plain
		// statistics mapper is returned.
		if (customFieldName.equals(clauseName)) {
			return forStatisticsMapper(statsMapper, nonEmptyOption, multiValuedOption);
		}

		// Otherwise each clause produced by the statistics mapper is passed through a renaming
		// visitor built from the field name and the clause name.
		final NullCleanClauseVisitor<Clause> visitor = this.clauseHelper.getClauseRenamingVisitor(customFieldName, clauseName);
		final Function<Clause, Clause> clauseNameMapper = clause -> clause.accept(visitor);

		return new StatsMapperOptionKeysClauseMapper<>(statsMapper, multiValuedOption.usefulMatchModes(), nonEmptyOption,
				clauseNameMapper);
	}

	// ============= Worklog custom mappers ============

	/**
	 * Assumes the {@link FilterMatchMode#WORKLOG_ATTRIBUTE} match mode.
	 *
	 * @param nonEmptyOption
	 *            whether users might be empty
	 */
	public OptionKeysClauseMapper forWorklogUserAttr(final NonEmptyOption nonEmptyOption) {
		// Reuses the user mapper with only the worklog-attribute match mode.
		return forUser(nonEmptyOption, FilterMatchMode.WORKLOG_ATTRIBUTE);
	}

	/**
	 * Assumes the {@link FilterMatchMode#WORKLOG_ATTRIBUTE} match mode.
	 *
	 * @param nonEmptyOption
	 *            whether values might be empty
	 */
	public OptionKeysClauseMapper forWorklogStringAttr(final NonEmptyOption nonEmptyOption) {
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.keysAsStrings(),
				nonEmptyOption,
				FilterMatchMode.WORKLOG_ATTRIBUTE);
	}

	/**
	 * Assumes the {@link FilterMatchMode#WORKLOG_ATTRIBUTE} match mode.
	 *
	 * @param nonEmptyOption
	 *            whether values might be empty
	 */
	public OptionKeysClauseMapper forWorklogOptionDistinctAttr(final NonEmptyOption nonEmptyOption) {
		// Builds the same mapper as forWorklogStringAttr: keys pass through as strings.
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.keysAsStrings(),
				nonEmptyOption,
				FilterMatchMode.WORKLOG_ATTRIBUTE);
	}

	/**
	 * Assumes the {@link FilterMatchMode#WORKLOG_ATTRIBUTE} match mode.
	 *
	 * @param keyValueFunc
	 *            how to resolve labels from filtered keys
	 * @param nonEmptyOption
	 *            whether values might be empty
	 */
	@NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE, DefaultLocation.FIELD })
	public OptionKeysClauseMapper forWorklogOptionFoldedLabel(
			final Function<@NonNull String, StatTermsMapper.@Nullable SequencedOpt<Integer>> keyValueFunc,
			final NonEmptyOption nonEmptyOption) {
		// Each key is resolved through the supplied function and the resulting option's label
		// becomes the operand.
		return OptionKeysClauseMapper.defaultOperators(
				OptionKeysOperandConverter.strings(keyValueFunc, StatTermsMapper.SequencedOpt::getLabel),
				nonEmptyOption,
				FilterMatchMode.WORKLOG_ATTRIBUTE);
	}
}
