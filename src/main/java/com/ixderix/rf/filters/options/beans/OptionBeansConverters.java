/*
 * Builds the converters that turn index term strings for a field into labeled option beans, with
 * one factory method per kind of field value. Each method builds small functions: one maps a term
 * to a domain value, one maps a value to a display label, and one maps a list of values back to
 * the term strings that select them. It passes these, with a message for the empty option, to a
 * static factory or constructor of the matching converter type. A null empty-value term from the
 * caller picks the null-term factory, a non-null one the explicit-term factory, and some fields
 * get no empty option at all. The class holds only the injected Jira services and a permissions
 * helper, so its methods may be called in any order.
 */
package com.ixderix.rf.filters.options.beans;

import static com.ixderix.rf.util.Utils.nn;
import static java.util.Collections.singleton;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.plugin.rfsdd.req.GlobalRequestType;
import com.ixderix.rf.stats.terms.StatTermsMapper.SequencedOpt;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a Jira component for the jira profile. Apart from its final injected services it
 * keeps no state, and each factory call builds its lambdas afresh.
 */
@JiraComponent
@Profile("jira")
public final class OptionBeansConverters {

    /**
     * Message keys for the label of the empty option. MSG_NONE is the general fallback; the others
     * are specific to components, versions, users and resolutions.
     */
    private final static Msg MSG_NONE = Msg.of("common.words.none");
    private final static Msg MSG_NO_COMPONENT = Msg.of("common.filters.nocomponent");
    private final static Msg MSG_NO_VERSION = Msg.of("common.filters.noversion");
    private final static Msg MSG_NO_USER = Msg.of("userpicker.empty");
    private final static Msg MSG_UNRESOLVED = Msg.of("common.concepts.unresolved");

    /**
     * Empty term given only to the simple issue-link and epic-link converters; the scripted-issue,
     * linked-issue-key and mapped-issue converters get null instead.
     */
    private final static String EMPTY_VALUE_TERM = nn("-1");
    /**
     * Worklog attributes mark a missing value with an empty string rather than "-1".
     */
    private final static String EMPTY_WORKLOG_TERM = "";

    /**
     * Jira services that resolve term keys into users, projects, issue constants, versions,
     * components, groups, issues and custom-field options; none is reassigned after construction.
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
    private final OptionsManager optionsManager;

    /**
     * Handed on to the project and issue converters together with the user argument.
     */
    private final PermissionsHelper permissionsHelper;

    @Autowired
    public OptionBeansConverters(@JiraImport UserManager userManager, @JiraImport ProjectManager projectManager,
            @JiraImport IssueTypeManager issueTypeManager, @JiraImport ResolutionManager resolutionManager,
            @JiraImport PriorityManager priorityManager, @JiraImport StatusManager statusManager,
            @JiraImport VersionManager versionManager, @JiraImport ProjectComponentManager componentManager,
            @JiraImport GroupManager groupManager, @JiraImport IssueManager issueManager,
            @JiraImport OptionsManager optionsManager, PermissionsHelper permissionsHelper) {
        super();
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
        this.optionsManager = optionsManager;
        this.permissionsHelper = permissionsHelper;
    }

    /**
     * Component terms are numeric ids, and getProjectComponent takes a Long, so the lookup is
     * wrapped by Utils.ifParseLongId.
     */
    public FoldedLabelsBeansConverter<ProjectComponent> forComponent(String emptyValueTerm) {
        final Function<String, @Nullable ProjectComponent> keyValueFunc = Utils
                .ifParseLongId(componentManager::getProjectComponent);
        final Function<ProjectComponent, @Nullable String> valueLabelFunc = ProjectComponent::getName;
        // Maps the components that share one label back to their id strings, dropping repeated ids
        // while keeping first-seen order: ids 10, 10, 12 give ["10", "12"]. A single component
        // skips the stream and yields a singleton.
        final Function<List<ProjectComponent>, Collection<String>> valuesKeysFunc = (components) -> {
            if (components.size() == 1) {
                return singleton(nn(components.get(0).getId()).toString());
            }
            return components.stream().map(ProjectComponent::getId).distinct().map(Object::toString).collect(toList());
        };
        // The empty term is always explicit here, unlike the user and version factories, which
        // accept null.
        return FoldedLabelsBeansConverter.withEmptyValueTerm(emptyValueTerm, MSG_NO_COMPONENT, keyValueFunc,
                valueLabelFunc, valuesKeysFunc);
    }

    /**
     * A null customEmptyValueLabel falls back to the "no user" message, and a null emptyValueTerm
     * selects the null-term factory instead of the explicit one.
     */
    public FoldedLabelsBeansConverter<ApplicationUser> forUser(@Nullable String emptyValueTerm,
            @Nullable Msg customEmptyValueLabel) {
        final Msg emptyValueLabel = Utils.defaultIfNull(customEmptyValueLabel, MSG_NO_USER);
        // Terms are user keys, not user names, while labels are display names, so two users with
        // the same display name produce the same label string.
        final Function<@NonNull String, @Nullable ApplicationUser> keyValueFunc = userManager::getUserByKey;
        final Function<@NonNull ApplicationUser, @Nullable String> valueLabelFunc = ApplicationUser::getDisplayName;
        // Collected into a set, so duplicate keys collapse but key order is not kept; a single
        // user returns a singleton.
        final Function<List<ApplicationUser>, Collection<String>> valuesKeysFunc = (users) -> {
            if (users.size() == 1) {
                return singleton(nn(users.get(0).getKey()));
            }
            return users.stream().map(ApplicationUser::getKey).collect(toSet());
        };
        if (null == emptyValueTerm) {
            return FoldedLabelsBeansConverter.withNullValueTerm(emptyValueLabel, keyValueFunc, valueLabelFunc,
                    valuesKeysFunc);
        } else {
            return FoldedLabelsBeansConverter.withEmptyValueTerm(emptyValueTerm, emptyValueLabel, keyValueFunc,
                    valueLabelFunc, valuesKeysFunc);
        }
    }

    /**
     * Same shape as forComponent, with version ids as terms; a null emptyValueTerm chooses the
     * null-term variant.
     */
    public FoldedLabelsBeansConverter<Version> forVersion(@Nullable String emptyValueTerm) {
        final Function<String, @Nullable Version> keyValueFunc = Utils.ifParseLongId(versionManager::getVersion);
        final Function<Version, @Nullable String> valueLabelFunc = Version::getName;
        final Function<List<Version>, Collection<String>> valuesKeysFunc = (versions) -> {
            if (versions.size() == 1) {
                return singleton(nn(versions.get(0).getId()).toString());
            }
            // distinct after mapping the ids keeps first-occurrence order, e.g. versions 5, 7, 5
            // give ["5", "7"].
            return versions.stream().map(Version::getId).map(Utils::nn).distinct().map(Object::toString)
                    .collect(toList());
        };
        if (null == emptyValueTerm) {
            return FoldedLabelsBeansConverter.withNullValueTerm(MSG_NO_VERSION, keyValueFunc, valueLabelFunc,
                    valuesKeysFunc);
        } else {
            return FoldedLabelsBeansConverter.withEmptyValueTerm(emptyValueTerm, MSG_NO_VERSION, keyValueFunc,
                    valueLabelFunc, valuesKeysFunc);
        }
    }

    /**
     * Sprint lookups come from the caller as Optional-returning functions; the non-null default
     * covers parameters and return type only.
     */
    @NonNullByDefault({ org.eclipse.jdt.annotation.DefaultLocation.PARAMETER,
            org.eclipse.jdt.annotation.DefaultLocation.RETURN_TYPE })
    public FoldedLabelsBeansConverter<WithId> forSprint(
            Function<@NonNull String, @NonNull Optional<WithId>> termSprintFunc,
            Function<@NonNull WithId, @NonNull Optional<String>> sprintNameFunc) {
        // Unwraps the Optional, so an unknown sprint term maps to null, which is how the other
        // value functions here report a missing value.
        final Function<@NonNull String, @Nullable WithId> keyValueFunc = luceneTerm -> termSprintFunc.apply(luceneTerm)
                .orElse(null);
        // Unlike the component and version variants, ids are not deduplicated here;
        // Objects.toString turns each id into its key.
        final Function<@NonNull List<@NonNull WithId>, @NonNull Collection<@NonNull String>> valuesKeysFunc = sprints -> sprints
                .stream().map(WithId::getId).map(Objects::toString).collect(toList());
        // A sprint without a name is labeled by its id, e.g. id 42 gives "[id:42]", so the option
        // always has a label.
        final Function<@NonNull WithId, @Nullable String> valueLabelFunc = sprint -> {
            final Optional<String> sprintName = sprintNameFunc.apply(sprint);
            return sprintName.orElseGet(() -> "[id:" + sprint.getId() + "]");
        };
        return FoldedLabelsBeansConverter.withNullValueTerm(MSG_NONE, keyValueFunc, valueLabelFunc, valuesKeysFunc);
    }

    /**
     * Issue types have no empty option; labels use each type's name as translated by the given
     * I18nHelper.
     */
    public DistinctSequencedOptionBeansConverter<IssueType, Long> forIssueType(I18nHelper i18n) {
        final Function<String, @Nullable IssueType> keyValueFunc = issueTypeManager::getIssueType;
        final Function<IssueType, @Nullable Msg> valueLabelFunc = it -> Msg.exact(it.getNameTranslation(i18n));
        // Standard types get sequence 1 and sub-tasks get 2, so with natural Long ordering every
        // standard type sorts before every sub-task type, and types within a group share one
        // value.
        final Function<IssueType, Long> seqFn = it -> (it.isSubTask() ? 2L : 1L);
        final Comparator<Long> seqComparator = Comparator.naturalOrder();
        return DistinctSequencedOptionBeansConverter.withoutEmptyValues(keyValueFunc, valueLabelFunc, seqFn,
                seqComparator);
    }

    /**
     * The empty resolution term is labeled "unresolved" rather than "none".
     */
    public DistinctSequencedOptionBeansConverter<Resolution, Long> forResolution(String emptyValueTerm,
            I18nHelper i18n) {
        final Function<String, @Nullable Resolution> keyValueFunc = resolutionManager::getResolution;
        final Function<Resolution, @Nullable Msg> valueLabelFunc = resolution -> Msg
                .exact(nn(resolution.getNameTranslation(i18n)));
        // Resolutions are ordered by the sequence number each IssueConstant carries.
        final Function<Resolution, Long> valueSeqFunc = Utils.nnr(IssueConstant::getSequence);
        final Comparator<Long> seqComparator = Comparator.naturalOrder();
        return DistinctSequencedOptionBeansConverter.withEmptyValueTerm(emptyValueTerm, MSG_UNRESOLVED, keyValueFunc,
                valueLabelFunc, valueSeqFunc, seqComparator);
    }

    /**
     * Group terms are looked up through GroupManager; a group that cannot be found yields a null
     * label instead of an exception.
     */
    public DistinctKeysOptionBeansConverter forGroupField() {
        final Function<@NonNull String, @Nullable Msg> keyLabelFunc = key -> Optional
                .ofNullable(groupManager.getGroup(key)).map(Group::getName).map(Msg::exact).orElse(null);
        return DistinctKeysOptionBeansConverter.withNullValueTerm(MSG_NONE, keyLabelFunc);
    }

    /**
     * Same as forResolution, but the empty priority gets the general "none" label.
     */
    public DistinctSequencedOptionBeansConverter<Priority, Long> forPriority(String emptyValueTerm, I18nHelper i18n) {
        final Function<String, @Nullable Priority> keyValueFunc = priorityManager::getPriority;
        final Function<Priority, @Nullable Msg> valueLabelFunc = priority -> Msg
                .exact(nn(priority.getNameTranslation(i18n)));
        final Function<Priority, Long> valueSeqFunc = Utils.nnr(IssueConstant::getSequence);
        final Comparator<Long> seqComparator = Comparator.naturalOrder();
        return DistinctSequencedOptionBeansConverter.withEmptyValueTerm(emptyValueTerm, MSG_NONE, keyValueFunc,
                valueLabelFunc, valueSeqFunc, seqComparator);
    }

    /**
     * Statuses have no empty option and are ordered by their sequence numbers.
     */
    public DistinctSequencedOptionBeansConverter<Status, Long> forStatus(I18nHelper i18n) {
        final Function<@NonNull String, @Nullable Status> keyValueFunc = statusManager::getStatus;
        final Function<@NonNull Status, @Nullable Msg> valueLabelFunc = status -> Msg
                .exact(nn(status.getNameTranslation(i18n)));
        final Function<@NonNull Status, @NonNull Long> valueSeqFunc = Utils.nnr(IssueConstant::getSequence);
        final Comparator<Long> seqComparator = Comparator.naturalOrder();
        return DistinctSequencedOptionBeansConverter.withoutEmptyValues(keyValueFunc, valueLabelFunc, valueSeqFunc,
                seqComparator);
    }

    /**
     * Labels are plain strings, so term and value are the same text.
     */
    public FoldedKeysBeansConverter<String, String> forLabels(@Nullable String emptyValueTerm) {
        final Function<@NonNull String, @Nullable String> keyValueFunc = key -> key;
        // Lower-casing gives "Bug" and "bug" the same fold key.
        final Function<@NonNull String, @Nullable String> valueFoldKeyFunc = label -> label.toLowerCase();
        // Sorts the passed list in place and takes the first element, so natural String order
        // decides which spelling is shown: ["bug", "Bug"] sorts to ["Bug", "bug"] and "Bug" is
        // shown. The list must hold at least one label.
        final Function<List<String>, String> valuesLabelFunc = labels -> {
            labels.sort(Comparator.naturalOrder());
            return labels.get(0);
        };
        // Every spelling in the group becomes a key, so selecting the option matches all its case
        // variants; the set drops exact duplicates.
        final Function<List<String>, Collection<String>> valuesKeysFunc = labels -> new HashSet<>(labels);
        if (null == emptyValueTerm) {
            return FoldedKeysBeansConverter.withNullValueTerm(MSG_NONE, keyValueFunc, valueFoldKeyFunc,
                    valuesLabelFunc, valuesKeysFunc);
        } else {
            return FoldedKeysBeansConverter.withEmptyValueTerm(emptyValueTerm, MSG_NONE, keyValueFunc, valueFoldKeyFunc,
                    valuesLabelFunc, valuesKeysFunc);
        }
    }

    /**
     * Option-backed custom fields resolve through OptionsManager, with "none" labeling the null
     * term.
     */
    public OptionsFieldBeansConverter forOptions(final CustomField field) {
        return OptionsFieldBeansConverter.withNullValueTerm(field, MSG_NONE, optionsManager);
    }

    /**
     * Cascading selects additionally need the field's statistics mapper.
     */
    public CascadingOptionsBeansConverter forCascadingOptions(final CustomField field,
            final StatisticsMapper<CascadingOption> statsMapper) {
        return CascadingOptionsBeansConverter.withNullValueTerm(field, MSG_NONE, optionsManager, statsMapper);
    }

    /**
     * Project categories resolve through ProjectManager alone.
     */
    public ProjectCategoryOptionBeansConverter forProjectCategory() {
        return new ProjectCategoryOptionBeansConverter(projectManager);
    }

    /**
     * The system project field needs only ProjectManager, with no user or empty label.
     */
    public ProjectFieldOptionKeysConverter forProjectSystemField() {
        return ProjectFieldOptionKeysConverter.forSystemField(projectManager);
    }

    public ProjectFieldOptionKeysConverter forProjectCustomField(@Nullable ApplicationUser user) {
        return ProjectFieldOptionKeysConverter.forCustomField(projectManager, permissionsHelper, MSG_NONE, user);
    }

    /**
     * Uses the supplied statistics mapper to resolve projects instead of the system or
     * custom-field lookup.
     */
    public ProjectFieldOptionKeysConverter forProfieldsProject(StatisticsMapper<?> statsMapper,
            @Nullable ApplicationUser user) {
        return ProjectFieldOptionKeysConverter.forCustomMapper(projectManager, statsMapper, permissionsHelper, MSG_NONE,
                user);
    }

    /**
     * This converter and the epic-link converter are the only ones given the "-1" empty term; the
     * two below pass null.
     */
    public IssueLinkOptionBeansConverter forSimpleIssueLink(@Nullable ApplicationUser user) {
        return new IssueLinkOptionBeansConverter(issueManager, permissionsHelper, MSG_NONE, EMPTY_VALUE_TERM, user);
    }

    public IssueLinkOptionBeansConverter forScriptedIssueField(@Nullable ApplicationUser user) {
        return new IssueLinkOptionBeansConverter(issueManager, permissionsHelper, MSG_NONE, null, user);
    }

    /**
     * Returns the key-based subclass under the base converter type.
     */
    public IssueLinkOptionBeansConverter forVLinksIssueLink(@Nullable ApplicationUser user) {
        return new IssueLinkKeyOptionBeansConverter(issueManager, permissionsHelper, MSG_NONE, null, user);
    }

    /**
     * Issue-key filters get no empty label.
     */
    public IssuesFilterOptionKeysConverter forIssueKey(@Nullable ApplicationUser user) {
        return new IssuesFilterOptionKeysConverter(issueManager, permissionsHelper, user);
    }

    /**
     * Epic links also need the field and its searcher descriptor, besides the "-1" empty term.
     */
    public EpicLinkOptionBeansConverter forEpicLink(CustomFieldSearcherModuleDescriptor moduleDescriptor,
            CustomField customField, @Nullable ApplicationUser user) {
        return new EpicLinkOptionBeansConverter(issueManager, permissionsHelper, MSG_NONE, EMPTY_VALUE_TERM,
                moduleDescriptor, customField, user);
    }

    /**
     * Issues come through the caller's statistics mapper, and the empty term is null.
     */
    public StatMapperIssueOptionBeansConverter forMappedIssue(StatisticsMapper<@Nullable Issue> statsMapper,
            @Nullable ApplicationUser user) {
        return new StatMapperIssueOptionBeansConverter(issueManager, permissionsHelper, MSG_NONE, null, statsMapper,
                user);
    }

    /**
     * The label is the mapped value's toString; a null value, or one the mapper rejects as
     * invalid, gives a null label. allowEmptyValue picks between the null-term and no-empty
     * factories.
     */
    public <T> DistinctKeysOptionBeansConverter forMappedToString(StatisticsMapper<T> statsMapper,
            boolean allowEmptyValue) {
        final Function<@NonNull String, @Nullable Msg> keyLabelFunc = key -> Optional
                .ofNullable(statsMapper.getValueFromLuceneField(key)).filter(statsMapper::isValidValue)
                .map(Object::toString).map(Msg::exact).orElse(null);
        if (allowEmptyValue) {
            return DistinctKeysOptionBeansConverter.withNullValueTerm(MSG_NONE, keyLabelFunc);
        } else {
            return DistinctKeysOptionBeansConverter.withoutEmptyValues(keyLabelFunc);
        }
    }

    /**
     * Each term is shown as its own label, with no lookup.
     */
    public DistinctKeysOptionBeansConverter forKeysAsLabels(boolean allowEmptyValue) {
        final Function<@NonNull String, @Nullable Msg> keyLabelFunc = Msg::exact;
        if (allowEmptyValue) {
            return DistinctKeysOptionBeansConverter.withNullValueTerm(MSG_NONE, keyLabelFunc);
        } else {
            return DistinctKeysOptionBeansConverter.withoutEmptyValues(keyLabelFunc);
        }
    }

    /**
     * The label is the searcher's statistic HTML for the value, rendered with a null third
     * argument, then HTML-decoded and trimmed; if any step fails the function returns null.
     */
    public <T> DistinctKeysOptionBeansConverter forMappedStatsHtml(CustomField field,
            StatisticsMapper<T> statsMapper, CustomFieldSearcherModuleDescriptor moduleDescriptor) {
        final Function<@NonNull String, @Nullable Msg> keyLabelFunc = key -> {
            final T value = statsMapper.getValueFromLuceneField(key);
            if (null != value && statsMapper.isValidValue(value)) {
                final String html = moduleDescriptor.getStatHtml(field, value, null);
                if (null != html) {
                    final String unescaped = Utils.decodeHtml(html);
                    // trimToNull turns whitespace-only text into null, so a blank rendering yields
                    // no label rather than an empty one.
                    final String trimmed = trimToNull(unescaped);
                    if (null != trimmed) {
                        return Msg.exact(trimmed);
                    }
                }
            }
            return null;
        };
        return DistinctKeysOptionBeansConverter.withNullValueTerm(MSG_NONE, keyLabelFunc);
    }

    /**
     * Works like forMappedStatsHtml, but each value is a LabeledKey pairing the original term with
     * its cleaned label; allowEmptyValue picks the factory.
     */
    public <T> FoldedLabelsBeansConverter<@NonNull LabeledKey> forFoldedStatsHtml(
            final CustomField field, final StatisticsMapper<T> statsMapper,
            final CustomFieldSearcherModuleDescriptor moduleDescriptor, boolean allowEmptyValue) {
        final Function<@NonNull String, @Nullable LabeledKey> keyValueFunc = key -> {
            final T value = statsMapper.getValueFromLuceneField(key);
            if (null != value && statsMapper.isValidValue(value)) {
                final String html = moduleDescriptor.getStatHtml(field, value, null);
                if (null != html) {
                    final String unescaped = Utils.decodeHtml(html);
                    final String trimmed = trimToNull(unescaped);
                    if (null != trimmed) {
                        // Collapses runs of whitespace, e.g. "High\n   risk" becomes "High risk",
                        // so renderings that differ only in spacing give equal labels.
                        final String label = StringUtils.normalizeSpace(trimmed);
                        return new LabeledKey(key, nn(label));
                    }
                }
            }
            return null;
        };
        if (allowEmptyValue) {
            return FoldedLabelsBeansConverter.withNullValueTerm(MSG_NONE, keyValueFunc);
        } else {
            return FoldedLabelsBeansConverter.withoutEmptyValues(keyValueFunc);
        }
    }

    /**
     * The caller supplies the key-to-name lookup, which is composed with
     * Utils.ifNonNull(Msg::exact) to turn the names into messages.
     */
    public DistinctKeysOptionBeansConverter forOrganizations(
            final Function<@NonNull String, @Nullable String> keyNameFunc) {
        return DistinctKeysOptionBeansConverter.withNullValueTerm(MSG_NONE,
                keyNameFunc.andThen(Utils.ifNonNull(Msg::exact)));
    }

    public FoldedLabelsBeansConverter<GlobalRequestType> forRequestType(
            Function<@NonNull String, ? extends @Nullable String> keyNameFunc) {
        // A key the caller cannot name maps to null; otherwise it becomes a request type that
        // pairs the key with its name.
        final Function<@NonNull String, @Nullable GlobalRequestType> keyValueFunc = key -> {
            final String name = keyNameFunc.apply(key);
            if (null == name) {
                return null;
            }
            return new GlobalRequestType(key, name);
        };
        // Falls back to the JQL key when the request type's name is null.
        final Function<@NonNull GlobalRequestType, @Nullable String> valueLabelFunc = requestType -> {
            return Utils.defaultIfNull(requestType.name, requestType.jqlKey);
        };
        // Returns the JQL keys as a set, so duplicates collapse; a single request type returns a
        // singleton.
        final Function<List<GlobalRequestType>, Collection<String>> valuesKeysFunc = requestTypes -> {
            if (requestTypes.size() == 1) {
                return singleton(requestTypes.get(0).jqlKey);
            }
            return requestTypes.stream().map(requestType -> requestType.jqlKey).collect(toSet());
        };
        return FoldedLabelsBeansConverter.withNullValueTerm(MSG_NONE, keyValueFunc, valueLabelFunc, valuesKeysFunc);
    }

    /**
     * Worklog user attributes use the empty-string term for "no user" and label each user key with
     * the user's display name, or null if no user has that key.
     */
    public DistinctKeysOptionBeansConverter forWorklogUserAttr() {
        return DistinctKeysOptionBeansConverter.withEmptyValueTerm(EMPTY_WORKLOG_TERM, MSG_NO_USER,
                key -> Optional.ofNullable(userManager.getUserByKey(key)).map(ApplicationUser::getDisplayName)
                        .map(Msg::exact).orElse(null));
    }

    /**
     * Worklog text attributes use the text itself as label and the empty string as the empty term.
     */
    public DistinctKeysOptionBeansConverter forWorklogStringAttr() {
        return DistinctKeysOptionBeansConverter.withEmptyValueTerm(EMPTY_WORKLOG_TERM, MSG_NONE, Msg::exact);
    }

    /**
     * The caller supplies the label function, and the null term stands for the empty value.
     */
    public DistinctKeysOptionBeansConverter forWorklogOptionDistinctAttr(
            Function<String, @Nullable Msg> keyToLabel) {
        return DistinctKeysOptionBeansConverter.withNullValueTerm(MSG_NONE, keyToLabel);
    }

    /**
     * Folded worklog options carry their own label and key; keys are listed in the order of the
     * values, and options are sorted by natural ordering.
     */
    @NonNullByDefault({ org.eclipse.jdt.annotation.DefaultLocation.PARAMETER,
            org.eclipse.jdt.annotation.DefaultLocation.RETURN_TYPE,
            org.eclipse.jdt.annotation.DefaultLocation.FIELD })
    public SequencedOptionsBeansConverter<SequencedOpt<Integer>> forWorklogOptionFoldedLabelsAttr(
            Function<@NonNull String, @Nullable SequencedOpt<Integer>> keyValueFunc) {
        return SequencedOptionsBeansConverter.withNullValueTerm(MSG_NONE,
                keyValueFunc, SequencedOpt::getLabel, list -> list.stream().map(SequencedOpt::getKey).collect(toList()),
                Comparator.naturalOrder());
    }
}
