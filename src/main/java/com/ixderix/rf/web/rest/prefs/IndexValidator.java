/*
 * Collects the parts of a gadget configuration that depend on worklog data. If any exist, it asks
 * the time-tracking dashboards' worklog index validator whether projects in the query's scope have
 * index problems. Callers chain the add and addXxx overloads, each returning this, to feed in
 * filters, axes, series, statistic values and views. Each overload drills into nested clauses and
 * records only worklog-dependent items. getWarning must come after all inputs are added, because
 * it sees only items recorded so far. It then narrows the base query's projects to those the user
 * may browse and returns a scoped or unscoped IndexWarningBean, or nothing.
 */
package com.ixderix.rf.web.rest.prefs;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.config.filters.quick.DynamicFilter;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.view.RichView;
import com.ixderix.rf.filters.handler.WorklogAttrFilterHandler;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.WorklogIndexValidator;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.axis.ClausesStatAxis;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.WorklogTermsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.date.WorklogTermsDateMapper;
import com.ixderix.rf.stats.series.TimeSeriesAxis;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.jql.ProjectScopeClauseVisitor;
import com.ixderix.rf.util.jql.ProjectScopes;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;
import com.ixderix.rf.web.rest.beans.gadget.SmartFilterBean;
import com.ixderix.rf.web.rest.beans.gadget.StaticFilterBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public final class IndexValidator extends ReflectionToString {
    private static final Logger log = Utils.getLogger(IndexValidator.class);
    /**
     * Above this many visible projects, getWarning skips the per-project check and reports an
     * unscoped warning. For example, 11 browsable projects give an unscoped result, while 10 are
     * checked by key.
     */
    private static final long MAX_PROJECT_CHECK_COUNT = 10;

    private final RichPluginsService pluginsService;
    private final ProjectManager projectManager;
    private final PermissionsHelper permissionsHelper;
    /**
     * Query whose WHERE clause decides which projects are checked for index problems.
     */
    private final JqlQuery scopeJqlQuery;
    /**
     * Items found to need the worklog index. They are held as Object because they come from
     * unrelated types, and getWarning only tests whether the list is empty.
     */
    private final List<Object> worklogItems = new ArrayList<>();
    /**
     * Carries the request's user, which may be null, and is passed into every warning bean.
     */
    private final RequestCtx ctx;

    public IndexValidator(
        final JqlQuery baseJqlQuery,
        final RichPluginsService pluginsService,
        final ProjectManager projectManager,
        final PermissionsHelper permissionsHelper,
        final RequestCtx ctx
    ) {
        this.scopeJqlQuery = baseJqlQuery;
        this.pluginsService = pluginsService;
        this.projectManager = projectManager;
        this.permissionsHelper = permissionsHelper;
        this.ctx = ctx;
    }

    /**
     * Most other overloads funnel into this one. A split clause union counts only when it holds
     * worklog clauses, and then the union itself is recorded.
     */
    public IndexValidator add(final SplitClauseUnion splitClauses) {
        if (splitClauses.hasWorklogClauses()) {
            addWorklogItem(splitClauses);
        }
        return this;
    }

    private IndexValidator add(final SmartFilterClause smartClause) {
        return add(smartClause.getSplitClause());
    }

    private IndexValidator add(final SmartFilter smartFilter) {
        // Only the smart filter's valid clauses are inspected, each through its split clause.
        smartFilter.getValidFilterClauses().forEach(this::add);
        return this;
    }

    public IndexValidator addSmartFilters(
        final @NonNull Map<Integer, SmartFilterBean> smartFilters
    ) {
        // A null map adds nothing. Beans whose filter is not a SmartFilter are skipped.
        if (null != smartFilters) {
            smartFilters.values().stream()
                .map(bean -> bean.filter)
                .filter(SmartFilter.class::isInstance)
                .map(SmartFilter.class::cast)
                .forEach(this::add);
        }
        return this;
    }

    private IndexValidator add(final StaticFilter staticFilter) {
        return add(staticFilter.getSplitClause());
    }

    public IndexValidator addStaticFilters(
        final @NonNull Map<Integer, StaticFilterBean> staticFilters
    ) {
        // Same shape as addSmartFilters: a null map adds nothing, and only StaticFilter instances
        // are followed down to their split clause.
        if (null != staticFilters) {
            staticFilters.values().stream()
                .map(bean -> bean.filter)
                .filter(StaticFilter.class::isInstance)
                .map(StaticFilter.class::cast)
                .forEach(this::add);
        }
        return this;
    }

    public IndexValidator add(final DynamicFilter dynamicFilter) {
        // A dynamic filter counts only when its handler is the worklog-attribute handler; the
        // filter itself is then recorded.
        if (dynamicFilter.getHandler() instanceof WorklogAttrFilterHandler) {
            addWorklogItem(dynamicFilter);
        }
        return this;
    }

    public IndexValidator add(final DynamicFilter @Nullable... dynamicFilters) {
        // A null array and null elements are both skipped, so callers can pass optional filters
        // directly.
        if (null != dynamicFilters) {
            for (final DynamicFilter dynamicFilter : dynamicFilters) {
                if (null != dynamicFilter) {
                    add(dynamicFilter);
                }
            }
        }
        return this;
    }

    /**
     * Dispatches on the runtime axis type. Worklog-term axes are recorded directly, while
     * time-series and clause axes are unpacked into their parts. Any other axis adds nothing.
     */
    public IndexValidator add(final StatAxis<?> statAxis) {
        if (statAxis instanceof WorklogTermsStatAxis) {
            return addWorklogItem(statAxis);
        }
        if (statAxis instanceof TimeSeriesAxis) {
            return add((TimeSeriesAxis) statAxis);
        }
        if (statAxis instanceof ClausesStatAxis) {
            return add((ClausesStatAxis) statAxis);
        }
        return this;
    }

    public IndexValidator add(final TimeSeriesAxis seriesAxis) {
        seriesAxis.getTimeSeries().forEach(this::add);
        return this;
    }

    public <T, S extends AxisItem<T>> IndexValidator add(final ClausesStatAxis<T, S> clausesAxis) {
        // Each ordered clause item is resolved to its split clause, so every bucket of the axis
        // goes through the split-clause rule.
        clausesAxis.getOrderedClauseItems().stream()
            .map(clausesAxis::getSplitClause)
            .forEach(this::add);
        return this;
    }

    public IndexValidator add(final TimeSeries timeSeries) {
        // A series counts when any of three things holds: its date mapper is a worklog-terms
        // mapper, its statistic value passes the worklog test, or its series filter has worklog
        // clauses. The series is recorded once even if several hold.
        if (
            timeSeries.optDateMapper().filter(WorklogTermsDateMapper.class::isInstance)
                .isPresent() ||
                timeSeries.getStatVal().test(p -> p.worklog().elseFalse()) ||
                timeSeries.getSeriesFilter().hasWorklogClauses()
        ) {
            return addWorklogItem(timeSeries);
        }
        return this;
    }

    public IndexValidator add(final StatisticValue statVal) {
        if (statVal.test(p -> p.worklog().elseFalse())) {
            addWorklogItem(statVal);
        }
        // Independently of the check above, a value backed by a custom value is also passed to the
        // CustomValue overload, so one statistic value can add two items. When the map yields
        // null, the Optional is empty and nothing more is added.
        Optional.ofNullable(statVal.<CustomValue>map(m ->
                m.customStatVal(CustomStatVal::getCustomValue).orElse(null)))
            .ifPresent(cv -> add(cv));
        return this;
    }

    public IndexValidator add(final CustomValue customVal) {
        // Values sourced from worklog attributes or worklog entities always count. Any other
        // source counts only if its value filter has worklog clauses.
        switch (customVal.getBaseValue().getValueSource()) {
            case WORKLOG_ATTR:
            case WORKLOG_ENTITY:
                addWorklogItem(customVal);
                break;

            default:
                if (customVal.getValueFilter().hasWorklogClauses()) {
                    addWorklogItem(customVal);
                }
                break;
        }
        return this;
    }

    public IndexValidator add(final Iterable<? extends StatisticValue> statVals) {
        statVals.forEach(this::add);
        return this;
    }

    public IndexValidator add(final RichView richView) {
        // Only smart-filter and custom-value columns are inspected; field and special columns add
        // nothing.
        richView.getValidColumns().forEach(column -> column.visit(
            field -> {},
            smart -> add(smart.getSmartFilter()),
            custom -> add(custom.getCustomValue()),
            special -> {}
        ));
        return this;
    }

    public IndexValidator add(final RichView @Nullable... richViews) {
        if (null != richViews) {
            for (final RichView richView : richViews) {
                if (null != richView) {
                    add(richView);
                }
            }
        }
        return this;
    }

    /**
     * Duplicates are not removed, since getWarning only tests for emptiness.
     */
    private IndexValidator addWorklogItem(final Object item) {
        worklogItems.add(item);
        return this;
    }

    public Optional<IndexWarningBean> getWarning() {
        // Nothing worklog-dependent was added, so neither the plugin nor the query scope is
        // consulted.
        if (worklogItems.isEmpty()) {
            return Optional.empty();
        }
        // The result is empty when the dashboards state is not valid or offers no worklog index
        // validator. A null returned by the lambda below also ends as an empty Optional.
        return this.pluginsService.getTimeTrackingDashboardsState().valid()
            .flatMap(TimeTrackingDashboards::getWorklogIndexValidator)
            .map(validator -> {
                // A request with no user is treated as a non-admin. That hides the recovery URL
                // and applies the per-project browse check.
                final boolean isJiraAdmin = null != ctx.user &&
                    this.permissionsHelper.isJiraAdmin(ctx.user);
                final ProjectScopes queryScope = getQueryProjectScope(this.scopeJqlQuery);
                final Set<Project> scopeProjects = queryScope.getScopeProjects();
                log.debug("Extracted scope projects for query '{}': {}",
                    this.scopeJqlQuery, scopeProjects);
                // A null project set means the scope is not limited to a known project list, so
                // only an unscoped check is possible.
                if (null == scopeProjects) {
                    return getUnscopedIndexError(validator, isJiraAdmin);
                }
                // An empty scope matches no projects, so there is nothing to warn about.
                if (scopeProjects.isEmpty()) {
                    return null;
                }
                final Set<Project> visibleProjects;
                if (isJiraAdmin) {
                    visibleProjects = scopeProjects;
                }
                else {
                    // Non-admins are only checked against projects they may browse, so a scoped
                    // warning lists only projects visible to them.
                    visibleProjects = scopeProjects.stream()
                        .filter(this::userCanBrowseProject)
                        .collect(Utils.toImmutableSet());
                }
                // If the user can browse none of the scoped projects, no warning is produced.
                if (visibleProjects.isEmpty()) {
                    return null;
                }
                if (visibleProjects.size() > MAX_PROJECT_CHECK_COUNT) {
                    return getUnscopedIndexError(validator, isJiraAdmin);
                }
                return getScopedIndexError(visibleProjects, validator, isJiraAdmin);
            });
    }

    /**
     * Builds a warning not tied to projects. It exists only when the validator reports a warning
     * type. Admins also get the recovery URL if the validator has one, and others get no URL.
     */
    private @Nullable IndexWarningBean getUnscopedIndexError(
        final WorklogIndexValidator validator,
        final boolean isJiraAdmin
    ) {
        return validator.getIndexWarningType()
            .map(wt -> {
                if (isJiraAdmin) {
                    return IndexWarningBean.unscoped(
                        validator.getWarningMsg(wt),
                        validator.getIndexRecoveryUrl(),
                        this.ctx);
                }
                return IndexWarningBean.unscoped(
                    validator.getWarningMsg(wt),
                    Optional.empty(),
                    this.ctx);
            })
            .orElse(null);
    }

    private @Nullable IndexWarningBean getScopedIndexError(
        final Set<Project> visibleProjects,
        final WorklogIndexValidator validator,
        final boolean isJiraAdmin
    ) {
        try {
            // The validator is queried by project key, while the warning it returns reports
            // project ids.
            final Set<String> projectKeys = visibleProjects.stream()
                .map(Project::getKey).collect(Utils.toImmutableSet());
            return validator.getIndexErrorProjects(projectKeys)
                .map(warningProjects -> {
                    if (isJiraAdmin) {
                        final Optional<String> recoveryUrl = validator.getIndexRecoveryUrl()
                            .map(baseRecoveryUrl -> {
                                try {
                                    // The admin recovery link is narrowed to the affected
                                    // projects. For example, ids 10000 and 10001 are joined to
                                    // "10000 10001" before URL-encoding.
                                    return baseRecoveryUrl + "?projectKeys=" +
                                        Utils.urlEncode(StringUtils.join(
                                            warningProjects.getProjectIds(), ' '
                                        ));
                                }
                                catch (final Exception e) {
                                    // An encoding failure is rethrown as an AssertionError. Being
                                    // an Error, it is not caught by the RuntimeException handler
                                    // below.
                                    throw new AssertionError(e);
                                }
                            });
                        return IndexWarningBean.forProjects(
                            validator.getWarningMsg(warningProjects.getType()),
                            warningProjects.getProjectIds(),
                            recoveryUrl,
                            this.ctx);
                    }
                    return IndexWarningBean.forProjects(
                        validator.getWarningMsg(warningProjects.getType()),
                        warningProjects.getProjectIds(),
                        Optional.empty(),
                        this.ctx);
                })
                .orElse(null);
        }
        catch (final RuntimeException e) {
            // Any runtime failure during the project-level check degrades to the unscoped warning
            // instead of failing the request.
            return getUnscopedIndexError(validator, isJiraAdmin);
        }
    }

    private boolean userCanBrowseProject(final Project project) {
        // Only reached for non-admins; checks browse permission for the request's user.
        return this.permissionsHelper.mayBrowseProject(project, this.ctx.user);
    }

    private ProjectScopes getQueryProjectScope(final JqlQuery jqlQuery) {
        final Clause whereClause = jqlQuery.getWhereClause();
        // A query without a WHERE clause spans all projects and maps to the unrestricted scope.
        // Otherwise a visitor walks the clause tree to find the projects the query is limited to.
        if (null == whereClause) {
            return ProjectScopes.UNRESTRICTED;
        }
        return whereClause.accept(new ProjectScopeClauseVisitor(this.projectManager));
    }
}
