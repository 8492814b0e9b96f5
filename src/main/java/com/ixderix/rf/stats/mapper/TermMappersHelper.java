/*
 * Builds suppliers of StatTermsMapper instances that turn index terms into Jira objects, such as
 * issues, options, users, versions, projects and request types, and put those objects in order.
 * Each public method puts together a value function that resolves a term to an object, or to null
 * when the term cannot be resolved or the user may not browse the result. Some methods add a key
 * function that folds several values under one shared key. Each supplies a comparator and returns
 * a Supplier that builds a new mapper from these pieces on every get(). The injected Jira managers
 * and PermissionsHelper are the only shared state, and any user argument is captured by the
 * lambdas, so permission checks run when terms are mapped.
 */
package com.ixderix.rf.stats.mapper;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentComparator;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comparator.ConstantsComparator;
import com.atlassian.jira.issue.comparator.IssueKeyComparator;
import com.atlassian.jira.issue.comparator.VersionComparator;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.issue.statistics.ValueStatisticMapper;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.plugin.rfsdd.org.Organization;
import com.ixderix.rf.plugin.rfsdd.req.ProjectRequestType;
import com.ixderix.rf.stats.terms.DistinctTermsMapper;
import com.ixderix.rf.stats.terms.FoldedKeysTermsMapper;
import com.ixderix.rf.stats.terms.FoldedTermsMapper;
import com.ixderix.rf.stats.terms.GenericTermsMapper;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;
import com.ixderix.rf.util.cmp.OptionComparators;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Helper object to build mapping functions instances for building stat terms mappers.
 */
@JiraComponent
@Profile("jira")
public final class TermMappersHelper {
  /**
   * forOption uses this comparator both to pick the lowest option in each folded group and to
   * compare groups by that option.
   */
  private static final Comparator<@Nullable Option> OPTION_COMPARATOR = OptionComparators.NULL_LOW_LOGICAL_SIMPLE;
  private static final Comparator<@Nullable IssueConstant> CONSTANT_SEQ_COMPARATOR = ConstantsComparator.COMPARATOR;
  private static final Comparator<@Nullable Issue> ISSUE_KEY_COMPARATOR = IssueKeyComparator.COMPARATOR;
  private static final Comparator<@Nullable ProjectComponent> PROJECT_COMPONENT_COMPARATOR = ProjectComponentComparator.INSTANCE;
  private static final Comparator<@Nullable Version> VERSION_COMPARATOR = VersionComparator.COMPARATOR;
  /**
   * Fixed empty-value term used by forEpicLink, forSimpleLink and forScriptedIssue; forPriority,
   * forResolution and forProjectComponent take theirs from the caller instead.
   */
  private static final String EMPTY_VALUE_TERM = "-1";
  
  /**
   * Services set once by the constructor and read later by the lambdas the factory methods return;
   * nothing reassigns them.
   */
  private final UserManager userManager;
  private final ProjectManager projectManager;
  private final IssueTypeManager issueTypeManager;
  private final ResolutionManager resolutionManager;
  private final PriorityManager priorityManager;
  private final StatusManager statusManager;
  private final VersionManager versionManager;
  private final ProjectComponentManager componentManager;
  private final GroupManager groupManager;
  private final IssueManager issueManager;
  private final PermissionsHelper permissionsHelper;
  
  @Autowired
  public TermMappersHelper(
    @JiraImport UserManager userManager,
    @JiraImport ProjectManager projectManager,
    @JiraImport IssueTypeManager issueTypeManager,
    @JiraImport ResolutionManager resolutionManager,
    @JiraImport PriorityManager priorityManager,
    @JiraImport StatusManager statusManager,
    @JiraImport VersionManager versionManager,
    @JiraImport ProjectComponentManager componentManager,
    @JiraImport GroupManager groupManager,
    @JiraImport IssueManager issueManager,
    PermissionsHelper permissionsHelper
  ) {
    this.userManager = userManager;
    this.projectManager = projectManager;
    this.issueTypeManager = issueTypeManager;
    this.resolutionManager = resolutionManager;
    this.priorityManager = priorityManager;
    this.statusManager = statusManager;
    this.versionManager = versionManager;
    this.componentManager = componentManager;
    this.groupManager = groupManager;
    this.issueManager = issueManager;
    this.permissionsHelper = permissionsHelper;
  }

  /**
   * Folds cascading options by the text of their parent and child options, so distinct option
   * objects with the same texts share a group. For example, parent "Hardware" with child "Disk"
   * gives the key (Hardware, Disk), and parent "Hardware" with no child gives (Hardware, null).
   */
  public Supplier<StatTermsMapper<FoldedKeysTermsMapper.KeyGroup<Pair<String, @Nullable String>, CascadingOption>>> forCascadingOption(
    StatisticsMapper<CascadingOption> statsMapper
  ) {
    final Function<@NonNull String, @Nullable CascadingOption> valueFunc = statsMapper::getValueFromLuceneField;
    
    // Returns null when the parent is missing, the parent text is null, or a child exists but its
    // text is null. nicePairOf is used only in the parent-only case, where the second element is
    // null, and strictPairOf when both texts exist.
    final Function<CascadingOption, @Nullable Pair<String, @Nullable String>> keyFunc = cascadingOption -> {
      final Option parentOption = cascadingOption.getParent();
      if (null == parentOption) {
        return null;
      }
      final String parentName = parentOption.getValue();
      if (null == parentName) {
        return null;
      }
      final Option childOption = cascadingOption.getChild();
      if (null == childOption) {
        return Pair.nicePairOf(parentName, null);
      }
      final String childName = childOption.getValue();
      if (null == childName) {
        return null;
      }
      return Pair.strictPairOf(parentName, childName);
    };
    
    final Comparator<@Nullable CascadingOption> cascadeCmp = OptionComparators.NULL_LOW_CASCADING;
    // Each group is represented by its lowest option under NULL_LOW_CASCADING, and groups are
    // compared by those options. The unchecked get() requires that every group holds at least one
    // value.
    final Comparator<FoldedKeysTermsMapper.KeyGroup<Pair<String, @Nullable String>, CascadingOption>> groupComparator = (ga, gb) -> {
      final CascadingOption ca = ga.getValues().stream().min(cascadeCmp).get();
      final CascadingOption cb = gb.getValues().stream().min(cascadeCmp).get();
      return cascadeCmp.compare(ca,cb);
    };
    
    return () -> FoldedKeysTermsMapper.withNullValueTerm(valueFunc, keyFunc, groupComparator);
  }
  
  /**
   * The term is resolved through the statistics mapper, and only Issue results are kept. The label
   * is the searcher's stat HTML decoded to text, or the issue key when that HTML is blank. For
   * example, epic ABC-12 with empty stat HTML gets label "ABC-12" and operand "ABC-12".
   */
  public Supplier<StatTermsMapper<StatTermsMapper.MappedOpt<Issue>>> forEpicLink(
    CustomField customField,
    StatisticsMapper<?> statsMapper, 
    CustomFieldSearcherModuleDescriptor moduleDescriptor,
    @Nullable ApplicationUser user
  ) {
    final Function<String, StatTermsMapper.@Nullable MappedOpt<Issue>> valueFunc = term -> {
      final Object value = statsMapper.getValueFromLuceneField(term);
      if(value instanceof Issue) {
        final Issue epic = (Issue) value;
        // An epic the user may not browse maps to null, just like an unresolved term.
        if (false == this.permissionsHelper.mayBrowseIssue(epic, user)) {
          return null;
        }
        // trimToNull turns blank HTML into null, so the key fallback below applies.
        final String maybeHtml = StringUtils.trimToNull(moduleDescriptor.getStatHtml(customField, value, null));
        final String epicName;
        if (null != maybeHtml) {
          epicName = Utils.decodeHtml(maybeHtml);
        } else {
          epicName = null;
        }
        final @NonNull String key = Utils.nn(epic.getKey());
        final String label = Utils.defaultIfNull(epicName, key);
        return StatTermsMapper.MappedOpt.stringOperand(epic, label, key);
      } else {
        return null;
      }
    };
    
    // Orders by label in natural order with null labels last, then by issue key, so two epics with
    // the same name still have a fixed relative order.
    final Comparator<StatTermsMapper.MappedOpt<Issue>> labelCmp = StatTermsMapper.MappedOpt.labelComparator(Utils.nullHighNaturalComparator());
    final Comparator<StatTermsMapper.MappedOpt<Issue>> keyCmp = StatTermsMapper.MappedOpt.valComparator(ISSUE_KEY_COMPARATOR);
    final Comparator<StatTermsMapper.MappedOpt<Issue>> comparator = labelCmp.thenComparing(keyCmp);
    
    return () -> DistinctTermsMapper.withEmptyValueTerm(valueFunc, EMPTY_VALUE_TERM, comparator);
  }
  
  /**
   * The term is a group name looked up through GroupManager, and groups are ordered by name.
   */
  public Supplier<StatTermsMapper<Group>> forGroup() {
    return () -> DistinctTermsMapper.withNullEmptyTerm(groupManager::getGroup, Comparator.comparing(Group::getName));
  }
  
  /**
   * The term is itself the value, and its lower-cased form is the fold key, so "Bug" and "bug"
   * land in one group; groups are ordered by key.
   */
  public Supplier<StatTermsMapper<FoldedKeysTermsMapper.KeyGroup<String, String>>> forLabels() {
    return () -> FoldedKeysTermsMapper.withNullValueTerm(
      l -> l,
      String::toLowerCase,
      FoldedKeysTermsMapper.KeyGroup.keyComparator(Comparator.<@Nullable String>naturalOrder())
    );
  }
  
  /**
   * Options are folded by their text value, so separate options with identical text share a group,
   * ordered by the group's lowest option.
   */
  public Supplier<StatTermsMapper<FoldedKeysTermsMapper.KeyGroup<String, Option>>> forOption(
    StatisticsMapper<Option> statsMapper
  ) {
    final Function<@NonNull String, @Nullable Option> valueFunc = statsMapper::getValueFromLuceneField;
    final Function<@NonNull Option, @Nullable String> keyFunc = Option::getValue;
    // As in forCascadingOption, get() requires that no group is empty.
    final Comparator<FoldedKeysTermsMapper.KeyGroup<String, Option>> groupComparator = (ga, gb) -> {
      final Option oa = ga.getValues().stream().min(OPTION_COMPARATOR).get();
      final Option ob = gb.getValues().stream().min(OPTION_COMPARATOR).get();
      return OPTION_COMPARATOR.compare(oa, ob);
    };
    return () -> FoldedKeysTermsMapper.withNullValueTerm(valueFunc, keyFunc, groupComparator);
  }
  
  /**
   * IssueConstant ids are strings, so this primary order is lexicographic: "10000" sorts before
   * "9". The i18n order puts types with isSubTask false before sub-tasks, because Boolean false
   * compares below true.
   */
  public Supplier<StatTermsMapper<IssueType>> forIssueType() {
    final Comparator<IssueType> cmp = Comparator.comparing(IssueConstant::getId);
    final Comparator<IssueType> i18nNaturalOrder = Comparator.comparing(IssueType::isSubTask);
    return () -> DistinctTermsMapper
      .withoutEmptyValues(this.issueTypeManager::getIssueType, cmp)
      .withI18nNaturalOrder(i18nNaturalOrder);
  }

  /**
   * Priorities and resolutions are ordered by Jira's ConstantsComparator, and the caller decides
   * which index term counts as empty.
   */
  public Supplier<StatTermsMapper<Priority>> forPriority(String emptyIndexValue) {
    return () -> DistinctTermsMapper.withEmptyValueTerm(this.priorityManager::getPriority, emptyIndexValue, CONSTANT_SEQ_COMPARATOR);
  }

  /**
   * Same pattern as forPriority, using the resolution manager for lookups.
   */
  public Supplier<StatTermsMapper<Resolution>> forResolution(String emptyIndexValue) {
    return () -> DistinctTermsMapper.withEmptyValueTerm(this.resolutionManager::getResolution, emptyIndexValue, CONSTANT_SEQ_COMPARATOR);
  }

  /**
   * Statuses get no empty-value term.
   */
  public Supplier<StatTermsMapper<Status>> forStatus() {
    return () -> DistinctTermsMapper.withoutEmptyValues(this.statusManager::getStatus, CONSTANT_SEQ_COMPARATOR);
  }

  /**
   * Utils.ifParseLongId adapts the project lookup, which takes a numeric id, to the string term.
   */
  public Supplier<StatTermsMapper<Project>> forProjectSystemField() {
    final Function<String, @Nullable Project> valueFunc = Utils.ifParseLongId(this.projectManager::getProjectObj);
    return () -> DistinctTermsMapper.withoutEmptyValues(valueFunc, Comparator.comparing(Project::getName));
  }

  public Supplier<StatTermsMapper<Project>> forProjectCustomField(
    @Nullable ApplicationUser user
  ) {
    // The browse check runs only on a project that was found; Utils.ifNonNull skips it when the
    // lookup gives null, and a project the user may not browse becomes null.
    final Function<String, @Nullable Project> projectFunc = Utils.ifParseLongId(this.projectManager::getProjectObj);
    final Function<String, @Nullable Project> valueFunc = projectFunc.andThen(Utils.ifNonNull(
      project -> this.permissionsHelper.mayBrowseProject(project, user) ? project : null
    ));
    return () -> DistinctTermsMapper.withNullEmptyTerm(valueFunc, Comparator.comparing(Project::getName));
  }

  /**
   * Component lookups also take a parsed numeric id, and components are ordered by
   * ProjectComponentComparator.
   */
  public Supplier<StatTermsMapper<ProjectComponent>> forProjectComponent(String emptyIndexValue) {
    final Function<String, @Nullable ProjectComponent> compFunc = Utils.ifParseLongId(this.componentManager::getProjectComponent);
    return () -> DistinctTermsMapper.withEmptyValueTerm(compFunc, emptyIndexValue, PROJECT_COMPONENT_COMPARATOR);
  }
  
  /**
   * Here Sprint is a type variable, not a Jira class. A value is kept only when it is non-null,
   * accepted by isValidValue, implements WithId and has non-blank stat HTML. Its operand is the
   * numeric id and its label is the decoded HTML text.
   */
  public <Sprint> Supplier<StatTermsMapper<StatTermsMapper.MappedOpt<Sprint>>> forSprint(
    CustomField customField,
    StatisticsMapper<Sprint> statsMapper,
    CustomFieldSearcherModuleDescriptor moduleDescriptor
  ) {
    final Function<String, StatTermsMapper.@Nullable MappedOpt<Sprint>> valueFunc = term -> {
      final Sprint sprint = statsMapper.getValueFromLuceneField(term);
      // Double negation: this passes only when isValidValue returns true.
      if (null != sprint && false != statsMapper.isValidValue(sprint)) {
        if ((sprint instanceof WithId)) {
          final Long id = Utils.nn(((WithId) sprint).getId());
          final String sprintHtml = StringUtils.trimToNull(moduleDescriptor.getStatHtml(customField, sprint, null));
          if (null != sprintHtml) {
            final String sprintText = Utils.decodeHtml(sprintHtml);
            return StatTermsMapper.MappedOpt.longOperand(sprint, sprintText, id);
          }
        }
      }
      return null;
    };
    // Values are ordered by the statistics mapper's own comparator, applied to the wrapped sprint
    // objects.
    return () -> DistinctTermsMapper.withNullEmptyTerm(
      valueFunc,
      StatTermsMapper.MappedOpt.valComparator(mapperComparator( statsMapper))
    );
  }

  /**
   * The term is a user key and the fold key is the display name, so distinct users who share a
   * display name fall into one group. A null emptyIndexValue selects the null-value-term variant,
   * and any other string becomes the empty term.
   */
  public Supplier<StatTermsMapper<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>>> forUsers(
    @Nullable String emptyIndexValue
  ) {
    if (null == emptyIndexValue) {
      return () -> FoldedKeysTermsMapper.withNullValueTerm(
        this.userManager::getUserByKey,
        ApplicationUser::getDisplayName,
        FoldedKeysTermsMapper.KeyGroup.keyComparator(CaseInsensitiveFirstComparator.NON_NULL)
      );
    } else {
      return () -> FoldedKeysTermsMapper.withEmptyValueTerm(
        this.userManager::getUserByKey,
        ApplicationUser::getDisplayName,
        emptyIndexValue,
        FoldedKeysTermsMapper.KeyGroup.keyComparator(CaseInsensitiveFirstComparator.NON_NULL)
      );
    }
  }
  
  /**
   * Same null-versus-given empty-term choice as forUsers, with versions looked up by parsed
   * numeric id.
   */
  public Supplier<StatTermsMapper<Version>> forAllVersions(@Nullable String emptyIndexValue) {
    final Function<String, @Nullable Version> valueFunc = Utils.ifParseLongId(this.versionManager::getVersion);
    if (null == emptyIndexValue) {
      return () -> DistinctTermsMapper.withNullEmptyTerm(valueFunc, VERSION_COMPARATOR);
    } 
    return () -> DistinctTermsMapper.withEmptyValueTerm(valueFunc, emptyIndexValue, VERSION_COMPARATOR);
  }

  public Supplier<StatTermsMapper<Version>> forUnarchivedVersions(@Nullable String emptyIndexValue) {
    final Function<String, @Nullable Version> valueFunc = Utils.ifParseLongId(id -> {
      final Version version = this.versionManager.getVersion(id);
      // Archived versions map to null, the same result as an unknown id.
      return (null != version && (false == version.isArchived())) ? version : null;
    });
    if (null == emptyIndexValue) {
      return () -> DistinctTermsMapper.withNullEmptyTerm(valueFunc, VERSION_COMPARATOR);
    }
    return () -> DistinctTermsMapper.withEmptyValueTerm(valueFunc, emptyIndexValue, VERSION_COMPARATOR);
  }

  /**
   * Works like forEpicLink without HTML labels: the browsable Issue itself is the value, and
   * issues are ordered by summary and then by key.
   */
  public Supplier<StatTermsMapper<Issue>> forSimpleLink(
    StatisticsMapper<?> statsMapper,
    @Nullable ApplicationUser user
  ) {
    final Function<@NonNull String, @Nullable Issue> valueFunc = term -> {
      final Object value = statsMapper.getValueFromLuceneField(term);
      if (value instanceof Issue) {
        final Issue issue = (Issue) value;
        return this.permissionsHelper.mayBrowseIssue(issue, user) ? issue : null;
      } else {
        return null;
      }
    };

    final Comparator<Issue> summaryCmp = Comparator.comparing(Issue::getSummary);
    final Comparator<@Nullable Issue> issueKeyCmp = ISSUE_KEY_COMPARATOR;
    final Comparator<Issue> comparator = summaryCmp.thenComparing(issueKeyCmp);

    return () -> DistinctTermsMapper.withEmptyValueTerm(valueFunc, EMPTY_VALUE_TERM, comparator);
  }

  /**
   * The term is a numeric issue id. A missing issue, or one the user may not browse, maps to null.
   */
  public Supplier<StatTermsMapper<Issue>> forScriptedIssue(
    @Nullable ApplicationUser user
  ) {
    final Function<@NonNull String, @Nullable Issue> valueFunc = Utils.ifParseLongId(id -> {
      final Issue issue = this.issueManager.getIssueObject(id);
      return (null != issue && this.permissionsHelper.mayBrowseIssue(issue, user)) ? issue : null;
    });
    
    final Comparator<Issue> summaryCmp = Comparator.comparing(Issue::getSummary);
    final Comparator<@Nullable Issue> issueKeyCmp = ISSUE_KEY_COMPARATOR;
    final Comparator<Issue> comparator = summaryCmp.thenComparing(issueKeyCmp);

    return () -> DistinctTermsMapper.withEmptyValueTerm(valueFunc, EMPTY_VALUE_TERM, comparator);
  }

  /**
   * Insight values take their labels from stat HTML, keep the raw term as a string operand, and
   * are ordered by the statistics mapper's comparator.
   */
  public <Insight> Supplier<StatTermsMapper<StatTermsMapper.MappedOpt<Insight>>> forInsightField(
    CustomField customField,
    StatisticsMapper<Insight> statsMapper, 
    CustomFieldSearcherModuleDescriptor moduleDescriptor
  ) {
    return statMapperField(customField, statsMapper, moduleDescriptor, false, false);
  }
  
  /**
   * The term is kept as is and sorted in natural string order.
   */
  public Supplier<StatTermsMapper<String>> forPowerDbField() {
    return () -> DistinctTermsMapper.withNullEmptyTerm(t -> t, Comparator.naturalOrder());
  }

  /**
   * Tempo values with all-digit terms get long operands, and values are ordered by their label
   * text rather than by the mapper's comparator.
   */
  public <Tempo> Supplier<StatTermsMapper<StatTermsMapper.MappedOpt<Tempo>>> forTempoField(
    CustomField customField,
    StatisticsMapper<Tempo> statsMapper,
    CustomFieldSearcherModuleDescriptor moduleDescriptor
  ) {
    return statMapperField(customField, statsMapper, moduleDescriptor, true, true);
  }

  public Supplier<StatTermsMapper<Organization>> forOrganization(
    BiFunction<Integer, @Nullable ApplicationUser, @Nullable String> idNameFunc,
    @Nullable ApplicationUser user
  ) {
    // The term is parsed as an int id, and idNameFunc resolves its name for the captured user. No
    // name means no Organization.
    final Function<@NonNull String, @Nullable Organization> valueFunc = Utils.ifParseIntId(id -> {
      final String name = idNameFunc.apply(id, user);
      return (null != name) ? new Organization(id, name) : null;
    });

    final Comparator<Organization> comparator = Organization.COMPARATOR;
    return () -> DistinctTermsMapper.withNullEmptyTerm(valueFunc, comparator);
  }
  
  public Supplier<StatTermsMapper<String>> forGlobalRequestType(
    Function<String, @Nullable String> nameFunc
  ) {
    // Request type names come from nameFunc and are folded into terms rather than kept distinct.
    return () -> FoldedTermsMapper.withNullEmptyTerm(nameFunc, CaseInsensitiveFirstComparator.NON_NULL);
  }

  public Supplier<StatTermsMapper<ProjectRequestType>> forProjectRequestType(
    Function<String, @Nullable Map<String, String>> infoFunc
  ) {
    // The info map must hold non-blank "name" and "projectKey" entries. "iconId" is optional, and
    // trimToNull treats blank entries as missing.
    final Function<@NonNull String, @Nullable ProjectRequestType> valueFunc = key -> {
      final Map<String, String> info = infoFunc.apply(key);
      if (null == info || info.isEmpty()) {
        return null;
      }
      final String name = StringUtils.trimToNull(info.get("name"));
      final String projectKey = StringUtils.trimToNull(info.get("projectKey"));
      final String iconId = StringUtils.trimToNull(info.get("iconId"));

      if (null == name || null == projectKey) {
        return null;
      }
      
      return new ProjectRequestType(key, name, projectKey, iconId);
    };

    final Comparator<ProjectRequestType> comparator = ProjectRequestType.STATISTICS_COMPARATOR;
    return () -> DistinctTermsMapper.withNullEmptyTerm(valueFunc, comparator);
  }

  public <T> Supplier<StatTermsMapper<T>> forStatisticsMapper(StatisticsMapper<T> statsMapper) {
    // Adapts a plain StatisticsMapper directly, with no value function or comparator from this
    // class.
    return () -> new GenericTermsMapper<>(statsMapper);
  }

  public Supplier<StatTermsMapper<String>> forWorklogString() {
    // Same identity mapping and natural order as forPowerDbField.
    return () -> DistinctTermsMapper.withNullEmptyTerm(t -> t, Comparator.naturalOrder());
  }

  public Supplier<@NonNull StatTermsMapper<StatTermsMapper.MappedOpt<String>>> forWorklogOptionDistinct(
    Function<String, ?> labelFunc
  ) {
    // A non-String result from labelFunc fails the cast, and that exception is caught like any
    // RuntimeException thrown by labelFunc, so the term maps to null. The label serves as both the
    // value and the display text, and the original key is the operand.
    final Function<String, StatTermsMapper.@Nullable MappedOpt<String>> optFunc = key -> {
      try {
        final String label = (String) labelFunc.apply(key);
        // The second test is true exactly when the label is blank.
        if (null == label || false == StringUtils.isNotBlank(label)) {
          return null;
        }
        return StatTermsMapper.MappedOpt.stringOperand(label, label, key);
      } catch (RuntimeException e) {
        return null;
      }
    };
    return () -> DistinctTermsMapper.withNullEmptyTerm(optFunc, StatTermsMapper.MappedOpt.labelComparator(Utils.nullHighNaturalComparator()));
  }

  @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
  public Supplier<@NonNull StatTermsMapper<FoldedKeysTermsMapper.KeyGroup<String, StatTermsMapper.SequencedOpt<Integer>>>> forWorklogOptionFolded(
    Function<@NonNull String, ?> mappingFunc
  ) {
    // One cache per call of this method, shared by every mapper the returned supplier creates.
    // Failures are stored as Optional.empty() because computeIfAbsent stores nothing for a null
    // result, so mappingFunc runs only once per term even for terms it cannot resolve.
    final Map<@NonNull String, @NonNull Optional<StatTermsMapper.@NonNull SequencedOpt<Integer>>> optionsCache = new HashMap<>();
    final Function<@NonNull String, StatTermsMapper.@Nullable SequencedOpt<Integer>> valueFunc = (k) -> 
      optionsCache.computeIfAbsent(k, key -> {
        try {
          final Object value = mappingFunc.apply(key);
          // mappingFunc may return Object[]{label, sequence} or a bare String label. For example,
          // {"Review", 3} gives SequencedOpt(key, "Review", 3), while {"Review"} or {3, "Review"}
          // gives empty.
          if ((value instanceof Object[])) {
            final Object[] array = (Object[]) value;
            if (array.length != 2 || !(array[0] instanceof String) || !(array[1] instanceof Integer)) { 
              return Optional.empty();
            } 
            @NonNull final String label = Utils.nn((String) array[0]);
            @NonNull final Integer sequence = Utils.nn((Integer) array[1]);
            if (false == StringUtils.isNotBlank(label)) { 
              return Optional.empty();
            } 
            return Optional.of(new StatTermsMapper.SequencedOpt<>(key, label, sequence));
          } else if (value instanceof String) {
            final String unsequencedLabel = (String) value;
            if (false == StringUtils.isNotBlank(unsequencedLabel)) {
              return Optional.empty();
            } 
            // A bare label receives Integer.MAX_VALUE as its sequence.
            return Optional.of(new StatTermsMapper.SequencedOpt<>(key, unsequencedLabel, Integer.MAX_VALUE));
          }
          return Optional.empty();
        } catch (RuntimeException e) {
          return Optional.empty();
        }
      }).orElse(null);
    
    // The fold key is the label, so terms with equal labels form one group, and each group is
    // represented by its smallest option under SequencedOpt's natural order.
    final Function<StatTermsMapper.@NonNull SequencedOpt<Integer>, @Nullable String> keyFunc = StatTermsMapper.SequencedOpt::getLabel;
    
    final Comparator<FoldedKeysTermsMapper.KeyGroup<String, StatTermsMapper.SequencedOpt<Integer>>> groupComparator = (ga, gb) -> {
      final StatTermsMapper.SequencedOpt<Integer> oa = ga.getValues().stream().min(Comparator.<StatTermsMapper.SequencedOpt<Integer>>naturalOrder()).get();
      final StatTermsMapper.SequencedOpt<Integer> ob = gb.getValues().stream().min(Comparator.<StatTermsMapper.SequencedOpt<Integer>>naturalOrder()).get();
      return oa.compareTo(ob);
    };
    
    return () -> FoldedKeysTermsMapper.withNullValueTerm(valueFunc, keyFunc, groupComparator);
  }

  public Supplier<StatTermsMapper<Long>> forIssueIds(Set<Long> issueIds) {
    return () -> DistinctTermsMapper.withoutEmptyValues(
      term -> {
        // Non-numeric terms, and ids missing from issueIds, map to null.
        final @Nullable Long id = Utils.tryParseLong(term);
        if (null == id) {
          return null;
        }
        return issueIds.contains(id) ? id : null;
      },
      Comparator.naturalOrder()
    );
  }
  
  /**
   * Only unsigned ASCII digit runs pass this pattern, so "-5" or "1e3" stay string operands.
   */
  private static final Pattern DIGITS = Pattern.compile("[0-9]+");
  
  /**
   * Shared by forInsightField and forTempoField: values come from the statistics mapper, labels
   * from decoded stat HTML, and values with blank HTML map to null.
   */
  private static <T> Supplier<StatTermsMapper<StatTermsMapper.MappedOpt<T>>> statMapperField(
    CustomField customField,
    StatisticsMapper<T> statsMapper,
    CustomFieldSearcherModuleDescriptor moduleDescriptor,
    boolean longOperand,
    boolean compareLabels
  ) {
    final Function<String, StatTermsMapper.@Nullable MappedOpt<T>> valueFunc = term -> {
      final T value = statsMapper.getValueFromLuceneField(term);
      if (null == value) {
        return null;
      }
      final String maybeHtml = StringUtils.trimToNull(moduleDescriptor.getStatHtml(customField, value, null));
      if (null != maybeHtml) {
        final String labelText = Utils.decodeHtml(maybeHtml);
        // Even an all-digit term can overflow a long, for example a 20-digit term. Long.parseLong
        // then throws, and the catch falls through to a string operand.
        if (longOperand && DIGITS.matcher(term).matches()) {
          try {
            final long operand = Long.parseLong(term);
            return StatTermsMapper.MappedOpt.longOperand(value, labelText, operand);
          } catch (RuntimeException e) {
            // NOOP
          }
        }
        return StatTermsMapper.MappedOpt.stringOperand(value, labelText, term);
      } else {
        return null;
      }
    };

    // compareLabels chooses plain label order; otherwise the wrapped values are compared by the
    // statistics mapper's comparator.
    final Comparator<StatTermsMapper.MappedOpt<T>> comparator = 
      compareLabels ? Comparator.comparing(StatTermsMapper.MappedOpt::getLabel) 
      : StatTermsMapper.MappedOpt.valComparator(mapperComparator(statsMapper));
    
    return () -> DistinctTermsMapper.withNullEmptyTerm(valueFunc, comparator);
  }
  
  private static <T> Comparator<T> mapperComparator(StatisticsMapper<T> statsMapper) {
    // ValueStatisticMapper exposes a comparator over the values themselves, and it is preferred
    // over the mapper's general getComparator.
    if (statsMapper instanceof ValueStatisticMapper) {
      final ValueStatisticMapper<T> valueStatisticMapper = (ValueStatisticMapper<T>) statsMapper;
      return Utils.nn(valueStatisticMapper.getValueComparator());
    } else {
      return Utils.nn(statsMapper.getComparator());
    }
  }
}
