/*
 * Builds option beans for project fields, labelled "Name (KEY)" and keyed by the project's current
 * key. The factories differ in how an index term becomes a Project: a plain id lookup for the
 * system field, the same lookup filtered by browse permission for custom fields, or a
 * StatisticsMapper value that must be a valid Project the user may browse. Selected keys are
 * resolved by key, ignoring case; a selected key that resolves to a project whose current key
 * differs and is not itself selected is kept as an old key, so the bean matches both. makeBeans
 * builds the array, puts an optional "no project" bean first and sorts the rest by label.
 */
package com.ixderix.rf.filters.options.beans;

import static com.ixderix.rf.util.Utils.ifParseLongId;
import static com.ixderix.rf.util.Utils.nn;

import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.plugin.WatchdogService;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ProjectFieldOptionKeysConverter
    implements OptionBeansConverter {

  /**
   * Used only to resolve selected keys; terms go through projectFromTermFunc.
   */
  private final ProjectManager projectManager;
  /**
   * Returns null for a term that must not produce an option.
   */
  private final Function<String, @Nullable Project> projectFromTermFunc;
  /**
   * When null, no "no project" bean is ever built, even if an empty key occurs.
   */
  private final @Nullable Msg emptyValueLabel;

  private ProjectFieldOptionKeysConverter(final ProjectManager projectManager,
      @Nullable final Msg emptyValueLabel,
      final Function<String, @Nullable Project> projectFromTermFunc) {
    this.projectManager = projectManager;
    this.projectFromTermFunc = projectFromTermFunc;
    this.emptyValueLabel = emptyValueLabel;
  }

  public static ProjectFieldOptionKeysConverter forSystemField(final ProjectManager projectManager) {
    // No empty-value label and no permission check.
    return new ProjectFieldOptionKeysConverter(projectManager,
        null,
        ifParseLongId(projectManager::getProjectObj));
  }

  public static ProjectFieldOptionKeysConverter forCustomField(final ProjectManager projectManager,
      final PermissionsHelper permissionsHelper,
      final Msg emptyValueLabel,
      @Nullable final ApplicationUser user) {
    return new ProjectFieldOptionKeysConverter(projectManager,
        emptyValueLabel,
        ifParseLongId(id -> {
          final Project project = projectManager.getProjectObj(id);
          // A project the user may not browse is treated like an unknown id.
          if (null != project && permissionsHelper.mayBrowseProject(project, user))
            return project;
          return null;
        }));
  }

  public static <P> ProjectFieldOptionKeysConverter forCustomMapper(
      final ProjectManager projectManager,
      final StatisticsMapper<P> statsMapper,
      final PermissionsHelper permissionsHelper,
      final Msg emptyValueLabel,
      @Nullable final ApplicationUser user) {
    return new ProjectFieldOptionKeysConverter(projectManager,
        emptyValueLabel,
        term -> {
          P value = statsMapper.getValueFromLuceneField(term);
          // Values that are not Project instances, or that the mapper reports invalid, yield null.
          if (value instanceof Project && statsMapper.isValidValue(value)) {
            final Project project = (Project) value;
            if (permissionsHelper.mayBrowseProject(project, user))
              return project;
          }
          return null;
        });
  }

  @Override
  public @NonNull DynamicOptionBean @Nullable [] getOptionBeans(
      final DynamicFilterDef dynamicFilter,
      @Nullable final Set<@Nullable String> luceneTerms,
      @Nullable final Set<@Nullable String> selectedOptionKeys,
      final RequestCtx ctx) {
    // With no selection there are no old keys to track, so the shorter term-only path is used.
    if (null == selectedOptionKeys)
      return getOptionBeans(dynamicFilter, luceneTerms, ctx);
    // Created only when needed; a null map tells makeBeans that no project resolved.
    Map<String, String> namesByCurrentKey = null;
    SetMultimap<String, String> oldIssueKeysByCurrentKey = null;
    final boolean hasEmptyKey;
    if (null != luceneTerms) {
      // An empty key counts when either set contains null; without terms, only the selection is
      // checked.
      hasEmptyKey = selectedOptionKeys.contains(null) || luceneTerms.contains(null);
      for (final String term : luceneTerms) {
        WatchdogService.checkTaskTimeout();
        if (null == term) continue;
        final Project project = projectFromTermFunc.apply(term);
        if (null == project) continue;
        if (null == namesByCurrentKey) namesByCurrentKey = new HashMap<>();
        // Keyed by current key, so a project reached by a term and by a selected key gives one
        // bean.
        namesByCurrentKey.put(nn(project.getKey()), nn(project.getName()));
      }
    } else
      hasEmptyKey = selectedOptionKeys.contains(null);
    for (final String key : selectedOptionKeys) {
      WatchdogService.checkTaskTimeout();
      if (null == key) continue;
      // Ignoring case lets a key in another case, or a key the project no longer uses, still
      // resolve.
      final Project project = projectManager.getProjectObjByKeyIgnoreCase(key);
      if (null == project) continue;
      final String currentKey = nn(project.getKey());
      if (null == namesByCurrentKey) namesByCurrentKey = new HashMap<>();
      namesByCurrentKey.put(currentKey, nn(project.getName()));
      // Selecting "OLD" for a project now keyed "NEW" records NEW→OLD unless "NEW" is selected
      // too; selecting "abc" for project "ABC" is recorded the same way.
      if (false == currentKey.equals(key) && false == selectedOptionKeys.contains(currentKey)) {
        // key is an old key (which now has a different key)
        if (null == oldIssueKeysByCurrentKey) oldIssueKeysByCurrentKey = HashMultimap.create();
        oldIssueKeysByCurrentKey.put(currentKey, key);
      }
    }
    return makeBeans(dynamicFilter,
        namesByCurrentKey,
        oldIssueKeysByCurrentKey,
        hasEmptyKey,
        ctx);
  }

  /**
   * Term-only variant: never records old keys and passes null for them.
   */
  private @NonNull DynamicOptionBean @Nullable [] getOptionBeans(
      final DynamicFilterDef dynamicFilter,
      @Nullable final Set<@Nullable String> luceneTerms,
      final RequestCtx ctx) {
    if (null == luceneTerms) return null;
    final boolean hasEmptyKey = luceneTerms.contains(null);
    Map<String, String> namesByCurrentKey = null;
    for (final String term : luceneTerms) {
      if (null == term) continue;
      final Project project = projectFromTermFunc.apply(term);
      if (null == project) continue;
      if (null == namesByCurrentKey) namesByCurrentKey = new HashMap<>();
      namesByCurrentKey.put(nn(project.getKey()), nn(project.getName()));
    }
    return makeBeans(dynamicFilter, namesByCurrentKey, null, hasEmptyKey, ctx);
  }

  private @NonNull DynamicOptionBean @Nullable [] makeBeans(
      final DynamicFilterDef dynamicFilter,
      @Nullable final Map<String, String> namesByCurrentKey,
      @Nullable final SetMultimap<String, String> extraKeys,
      final boolean hasEmptyKey,
      final RequestCtx ctx) {
    final @Nullable DynamicOptionBean noProject;
    // Only converters created with an empty-value label can produce this bean.
    if (hasEmptyKey && null != emptyValueLabel)
      noProject = DynamicOptionBean.empty(emptyValueLabel.get(ctx));
    else
      noProject = null;
    // No project resolved: return just the "no project" bean, or null if there is none.
    if (null == namesByCurrentKey) {
      if (null != noProject)
        return new @NonNull DynamicOptionBean[]{noProject};
      return null;
    }
    final int projectsCount = namesByCurrentKey.size();
    int index = 0;
    final @NonNull DynamicOptionBean[] beans;
    if (null != noProject) {
      // One slot more than the project count, for the "no project" bean at index 0.
      beans = new @NonNull DynamicOptionBean[projectsCount + 1];
      beans[index++] = noProject;
    } else
      beans = new @NonNull DynamicOptionBean[projectsCount];
    if (null != extraKeys) {
      for (final Entry<String, String> entry : namesByCurrentKey.entrySet()) {
        final String currentKey = nn(entry.getKey());
        final String name = nn(entry.getValue());
        final Set<String> oldIssueKeys = extraKeys.get(currentKey);
        // HashMultimap.get returns an empty set, not null, for a key with no old keys.
        if (oldIssueKeys.isEmpty())
          beans[index++] =
              new DynamicOptionBean(name + " (" + currentKey + ")", currentKey);
        else {
          // LinkedHashSet keeps the current key first, followed by the old keys.
          final Set<String> allIssueKeys = new LinkedHashSet<>();
          allIssueKeys.add(currentKey);
          allIssueKeys.addAll(oldIssueKeys);
          beans[index++] =
              new DynamicOptionBean(name + " (" + currentKey + ")", allIssueKeys);
        }
      }
    } else {
      for (final Entry<String, String> entry : namesByCurrentKey.entrySet()) {
        final String key = nn(entry.getKey());
        final String name = nn(entry.getValue());
        beans[index++] =
            new DynamicOptionBean(name + " (" + key + ")", key);
      }
    }
    // A single project needs no sort; starting at index 1 keeps "no project" first.
    if (projectsCount > 1) {
      final Comparator<DynamicOptionBean> comparator =
          DynamicOptionBean.labelComparator(dynamicFilter.isReversedOrder());
      if (null != noProject)
        Arrays.sort(beans, 1, beans.length, comparator);
      else
        Arrays.sort(beans, comparator);
    }
    return beans;
  }
}
