/*
 * Collects project categories from two sources and turns them into option beans: project ids from
 * the index are resolved through their project, and selected keys are parsed as category ids. Both
 * sources feed one map keyed by category id, so a category reached both ways appears once. A null
 * selected key, or a project without a category, adds a single "no category" entry that stays
 * first and out of the sort. Each loop pass lets WatchdogService check the task's time limit.
 */
package com.ixderix.rf.filters.options.beans;

import static com.ixderix.rf.util.Utils.nn;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.plugin.WatchdogService;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ProjectCategoryOptionBeansConverter implements OptionBeansConverter {
  private static final Msg NO_CATEGORY_MSG = Msg.of("browse.projects.none");

  private final ProjectManager projectManager;

  public ProjectCategoryOptionBeansConverter(final ProjectManager projectManager) {
    this.projectManager = projectManager;
  }

  @Override
  public @NonNull DynamicOptionBean @Nullable[] getOptionBeans(
      final DynamicFilterDef dynamicFilter,
      @Nullable final Set<@Nullable String> luceneTerms,
      @Nullable final Set<@Nullable String> selectedOptionKeys,
      final RequestCtx ctx) {
    // With neither set there is nothing to show, so no beans are returned.
    if (null == luceneTerms && null == selectedOptionKeys) return null;
    // Keyed by category id; putIfAbsent keeps the first category object seen for an id.
    final Map<Long, ProjectCategory> categories = new HashMap<>();
    boolean emptyCategory = false;
    if (null != luceneTerms) {
      for (final String luceneTerm : luceneTerms) {
        WatchdogService.checkTaskTimeout();
        // A null index term is skipped and does not mark the empty category; a null selected key
        // does.
        if (null == luceneTerm) continue;
        final Long projectId;
        // Terms that are not numeric are skipped; RuntimeException covers NumberFormatException.
        try {
          projectId = Long.parseLong(luceneTerm);
        } catch (final RuntimeException e) {
          continue;
        }
        final Project project = projectManager.getProjectObj(projectId);
        if (null == project) continue;
        final ProjectCategory category = projectManager.getProjectCategoryForProject(project);
        // A project with no category counts as the "no category" option.
        if (null == category)
          emptyCategory = true;
        else
          categories.putIfAbsent(nn(category.getId()), category);
      }
    }
    if (null != selectedOptionKeys) {
      for (final String optionKey : selectedOptionKeys) {
        WatchdogService.checkTaskTimeout();
        if (null == optionKey) {
          emptyCategory = true;
          continue;
        }
        final Long categoryId;
        try {
          categoryId = Long.parseLong(optionKey);
        } catch (final RuntimeException e) {
          continue;
        }
        // Unknown category ids are skipped.
        final ProjectCategory category = projectManager.getProjectCategory(categoryId);
        if (null != category) categories.putIfAbsent(nn(category.getId()), category);
      }
    }
    // If only the empty marker was found, the result is the single "no category" bean.
    if (categories.isEmpty()) {
      if (emptyCategory)
        return new @NonNull DynamicOptionBean[]{DynamicOptionBean.empty(NO_CATEGORY_MSG.get(ctx))};
      return null;
    }
    final int categoryCount = categories.size();
    // One extra slot at index 0 for the empty entry; 3 categories plus it gives length 4.
    final@NonNull  DynamicOptionBean[] beans = new @NonNull
        DynamicOptionBean[categoryCount + (emptyCategory ? 1 : 0)];
    int index = 0;
    if (emptyCategory)
      beans[index++] = DynamicOptionBean.empty(NO_CATEGORY_MSG.get(ctx));
    for (final ProjectCategory category : categories.values()) {
      beans[index++] =
          new DynamicOptionBean(nn(category.getName()), category.getId().toString());
    }
    // With one category there is nothing to sort. Starting at index 1 keeps the empty entry first,
    // so [none, B, A] becomes [none, A, B], or the reverse when the filter asks for reversed
    // order.
    if (categoryCount > 1) {
      final Comparator<DynamicOptionBean> comparator =
          DynamicOptionBean.labelComparator(dynamicFilter.isReversedOrder());
      if (emptyCategory)
        Arrays.sort(beans, 1, beans.length, comparator);
      else
        Arrays.sort(beans, comparator);
    }
    return beans;
  }
}
