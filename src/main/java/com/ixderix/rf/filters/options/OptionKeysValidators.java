/*
 * Builds FilterOptionKeysValidator instances that check selected filter option keys against Jira's
 * managers. Each getter wraps a lookup or test in one of the nested classes: a plain predicate, an
 * existence check by key or by numeric id, an id lookup with an extra validity test, or a renaming
 * check that also flags an outdated key whose current form is selected too. The allowNullKey flag
 * decides whether a null key counts as invalid. Both validator kinds return null for an empty
 * selection.
 */
package com.ixderix.rf.filters.options;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class OptionKeysValidators
{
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

    private final PermissionsHelper permissionsHelper;

    /**
     * Marks a key invalid when it is null and nulls are not allowed, or when it is non-null and
     * the predicate rejects it.
     */
    private static class PredicateOptionKeysValidator implements FilterOptionKeysValidator
    {
        private final Predicate<String> validOptionKeyPred;
        private final boolean allowNullKey;

        public PredicateOptionKeysValidator(Predicate<String> validOptionKeyPred, boolean allowNullKey)
        {
            this.validOptionKeyPred = validOptionKeyPred;
            this.allowNullKey = allowNullKey;
        }

        @Override
        public final @Nullable Set<@Nullable String>
        getInvalidOptionKeys(DynamicFilterDef dynamicFilter, Set<@Nullable String> selectedOptionKeys,
            @Nullable ApplicationUser user)
        {
            // An empty selection gives null, while a non-empty selection with no invalid keys
            // gives an empty set; the interface allows both.
            if (selectedOptionKeys.isEmpty())
            {
                return null;
            }
            // Example: with allowNullKey true and a predicate accepting only "A", the selection
            // {null, "A", "B"} gives {"B"}.
            return selectedOptionKeys.stream().filter(key -> {
                if (null == key)
                {
                    return !allowNullKey;
                }
                return !validOptionKeyPred.test(key);
            }).collect(Collectors.toSet());
        }
    }

    /**
     * Treats a key as valid when looking it up finds something. The first constructor takes a
     * lookup that returns null when nothing is found, and the second takes one that returns an
     * Optional.
     */
    private static class ExistingOptionKeysValidator<T> extends PredicateOptionKeysValidator
    {
        public <NT extends T>
        ExistingOptionKeysValidator(Function<String, NT> optionFromKeyFunc, boolean allowNullKey)
        {
            super(key -> null != optionFromKeyFunc.apply(key), allowNullKey);
        }

        /**
         * The parameters come in the reverse order of the other constructor because both take a
         * Function and a boolean, and with the same order their erased signatures would clash.
         */
        public ExistingOptionKeysValidator(boolean allowNullKey, Function<String, Optional<T>> optionFromKeyFunc)
        {
            super(key -> optionFromKeyFunc.apply(key).isPresent(), allowNullKey);
        }
    }

    private static class ExistingOptionIdsValidator<T> extends ExistingOptionKeysValidator<T>
    {
        public ExistingOptionIdsValidator(Function<Long, @Nullable T> optionFromIdFunc, boolean allowNullKey)
        {
            // The String key reaches the Long-based lookup through Utils.ifParseLongId, and the
            // key is valid when the result is non-null.
            super(Utils.ifParseLongId(optionFromIdFunc), allowNullKey);
        }
    }

    private static class ValidatedOptionIdsValidator<T> extends ExistingOptionIdsValidator<T>
    {
        public ValidatedOptionIdsValidator(Function<Long, T> optionFromIdFunc, Predicate<T> validOptionPred,
            boolean allowNullKey)
        {
            // The validity test is chained after the lookup, so an option that is found but fails
            // validOptionPred looks absent and its key is reported invalid.
            super(optionFromIdFunc.andThen(id -> {
                if (null != id && validOptionPred.test(id))
                {
                    return id;
                }
                return null;
            }), allowNullKey);
        }
    }

    /**
     * Checks keys whose text can differ from the option's current key. A key is invalid when it is
     * null and nulls are not allowed, when it finds no option, or when the predicate rejects the
     * option. A key that resolves to an option whose current key is different is recorded as
     * expired.
     */
    private static class RenamingOptionKeysValidator<T> implements FilterOptionKeysValidator
    {
        private final Function<String, T> optionFromKeyFunc;
        private final Predicate<T> validOptionPred;
        private final Function<T, String> currentOptionKeyFunc;
        private final boolean allowNullKey;

        public RenamingOptionKeysValidator(Function<String, T> optionFromKeyFunc, Predicate<@NonNull T> validOptionPred,
            Function<@NonNull T, @NonNull String> currentOptionKeyFunc, boolean allowNullKey)
        {
            this.optionFromKeyFunc = optionFromKeyFunc;
            this.validOptionPred = validOptionPred;
            this.currentOptionKeyFunc = currentOptionKeyFunc;
            this.allowNullKey = allowNullKey;
        }

        @Override
        public final @Nullable Set<@Nullable String>
        getInvalidOptionKeys(DynamicFilterDef dynamicFilter, Set<@Nullable String> selectedOptionKeys,
            @Nullable ApplicationUser user)
        {
            if (selectedOptionKeys.isEmpty())
            {
                return null;
            }
            // invalidKeys holds the result, and expiredKeys maps each selected key that still
            // resolves but is out of date to its option's current key.
            Set<@Nullable String> invalidKeys = new HashSet<>();
            Map<String, String> expiredKeys = new HashMap<>();
            for (String key : selectedOptionKeys)
            {
                if (null == key)
                {
                    if (!allowNullKey)
                    {
                        invalidKeys.add(null);
                    }
                    continue;
                }
                @Nullable
                T option = optionFromKeyFunc.apply(key);
                if ((null == option) || (false == validOptionPred.test(option)))
                {
                    invalidKeys.add(key);
                    continue;
                }

                String currentKey = currentOptionKeyFunc.apply(option);
                // A key that already matches the current key needs no further check.
                if (key.equals(currentKey))
                {
                    continue;
                }

                // Example: selecting "abc-1" for an option whose current key is "ABC-1" records
                // "abc-1" -> "ABC-1".
                expiredKeys.put(key, currentKey);
            }
            // An outdated key is redundant if its current key is selected as well
            expiredKeys.forEach((oldKey, newKey) -> {
                // Continuing the example, if "ABC-1" is also selected then "abc-1" is reported
                // invalid; otherwise "abc-1" is accepted.
                if (selectedOptionKeys.contains(newKey))
                {
                    invalidKeys.add(oldKey);
                }
            });
            // Unlike PredicateOptionKeysValidator, this returns null instead of an empty set when
            // a non-empty selection has no invalid key.
            if (invalidKeys.isEmpty())
            {
                return null;
            }
            return invalidKeys;
        }
    }

    @Autowired
    public OptionKeysValidators(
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
        @JiraImport OptionsManager optionsManager,
        PermissionsHelper permissionsHelper)
    {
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

    public FilterOptionKeysValidator getLabelTextValidator()
    {
        // Accepts any key that has non-whitespace text and allows a null key; nothing is looked
        // up.
        return new PredicateOptionKeysValidator(StringUtils::isNotBlank, true);
    }

    public FilterOptionKeysValidator getGroupValidator()
    {
        // Group, user, priority and resolution keys are valid when the manager lookup returns
        // non-null, and a null key is allowed.
        return new ExistingOptionKeysValidator<>(groupManager::getGroup, true);
    }

    public FilterOptionKeysValidator getUserKeyValidator()
    {
        return new ExistingOptionKeysValidator<>(userManager::getUserByKey, true);
    }

    public FilterOptionKeysValidator getPriorityIdValidator()
    {
        return new ExistingOptionKeysValidator<>(priorityManager::getPriority, true);
    }

    public FilterOptionKeysValidator getResolutionIdValidator()
    {
        return new ExistingOptionKeysValidator<>(resolutionManager::getResolution, true);
    }

    public FilterOptionKeysValidator getIssueTypeIdValidator()
    {
        // The issue type and status checks reject a null key, unlike the other existence checks
        // here.
        return new ExistingOptionKeysValidator<>(issueTypeManager::getIssueType, false);
    }

    public FilterOptionKeysValidator getStatusIdValidator()
    {
        return new ExistingOptionKeysValidator<>(statusManager::getStatus, false);
    }

    public FilterOptionKeysValidator getVersionIdValidator()
    {
        // Version, component and project category keys are numeric ids, and each is looked up with
        // its Long value.
        return new ExistingOptionIdsValidator<>(versionManager::getVersion, true);
    }

    public FilterOptionKeysValidator getComponentIdValidator()
    {
        return new ExistingOptionIdsValidator<>(componentManager::getProjectComponent, true);
    }

    public FilterOptionKeysValidator getProjectCategoryIdValidator()
    {
        return new ExistingOptionIdsValidator<>(projectManager::getProjectCategory, true);
    }

    public FilterOptionKeysValidator getOptionIdValidator(CustomField field)
    {
        String customFieldId = Utils.nn(field.getId());
        // The option must belong to this custom field, so an option whose related config is null
        // or names another field is reported invalid.
        return new ValidatedOptionIdsValidator<>(optionsManager::findByOptionId, option -> {
            FieldConfig config = option.getRelatedCustomField();
            return (config != null) && customFieldId.equals(config.getFieldId());
        }, true);
    }

    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    public FilterOptionKeysValidator
    getSprintValidator(Function<@NonNull String, @NonNull Optional<WithId>> termSprintFunc)
    {
        // Uses the Optional-returning constructor: a sprint key is valid when termSprintFunc gives
        // a present value, and a null key is allowed.
        return new ExistingOptionKeysValidator<>(true, termSprintFunc);
    }

    public FilterOptionKeysValidator getProjectKeyValidator(boolean allowNullKey, @Nullable ApplicationUser user)
    {
        // The project is found ignoring case and must be browsable by the given user. A key that
        // differs from the project's current key follows the renaming rule above.
        return new RenamingOptionKeysValidator<>(projectManager::getProjectObjByKeyIgnoreCase,
            project -> permissionsHelper.mayBrowseProject(project, user), Utils.nnr(Project::getKey),
            allowNullKey);
    }

    public FilterOptionKeysValidator getIssueKeyValidator(boolean allowNullKey, @Nullable ApplicationUser user)
    {
        // Issue keys follow the same rule as project keys, using the user's permission to browse
        // the issue.
        return new RenamingOptionKeysValidator<>(issueManager::getIssueByKeyIgnoreCase,
            issue -> permissionsHelper.mayBrowseIssue(issue, user), Utils.nnr(Issue::getKey), allowNullKey);
    }

    public FilterOptionKeysValidator getEpicValidator(boolean allowNullKey, StatisticsMapper<Issue> statsMapper,
        @Nullable ApplicationUser user)
    {
        return new RenamingOptionKeysValidator<>(issueManager::getIssueByKeyIgnoreCase,
            issue -> {
                // An epic key must name an issue that the user may browse and that the statistics
                // mapper accepts as a valid value.
                return (permissionsHelper.mayBrowseIssue(issue, user) && statsMapper.isValidValue(issue));
            }, Utils.nnr(Issue::getKey), allowNullKey);
    }

    public <T> FilterOptionKeysValidator getStatsMapperValidator(StatisticsMapper<T> statsMapper, boolean allowEmpty)
    {
        // A key is invalid if the mapper throws a RuntimeException, returns null or rejects the
        // value; allowEmpty is passed as allowNullKey, so it affects only null keys.
        return new PredicateOptionKeysValidator(key -> {
            try
            {
                @Nullable T value = statsMapper.getValueFromLuceneField(key);
                return (null != value && statsMapper.isValidValue(value));
            }
            catch (RuntimeException e)
            {
                return false;
            }
        }, allowEmpty);
    }

    public FilterOptionKeysValidator
    getHasValueValidator(Function<String, ? extends @Nullable Object> valueFromKeyFunc)
    {
        // A key is valid when valueFromKeyFunc returns non-null, and a null key is allowed.
        return new ExistingOptionKeysValidator<>(valueFromKeyFunc, true);
    }
}
