// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.comparator.ConstantsComparator;
import com.atlassian.jira.issue.comparator.VersionComparator;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstantsWithEmpty;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Comparator;
import java.util.function.Function;

/** The statistics mappers of the system fields, by statistic type key. */
public class FilterStatisticsValuesGenerator {

    /** The mapper for the key ("assignees", "statuses", "allFixfor", ...), or null for an unknown key. */
    public StatisticsMapper<?> getStatsMapper(String key) {
        if (key == null) return null;
        switch (key) {
            case "assignees": return user(SystemSearchConstants.forAssignee());
            case "reporter": return user(SystemSearchConstants.forReporter());
            case "creator": return user(SystemSearchConstants.forCreator());
            case "statuses": return constant(SystemSearchConstants.forStatus(), id -> get(StatusManager.class).getStatus(id));
            case "priorities": return constant(SystemSearchConstants.forPriority(), id -> get(PriorityManager.class).getPriority(id));
            case "resolution": return constant(SystemSearchConstants.forResolution(), id -> get(ResolutionManager.class).getResolution(id));
            case "issuetype": return constant(SystemSearchConstants.forIssueType(), id -> get(IssueTypeManager.class).getIssueType(id));
            case "project": {
                SimpleFieldSearchConstants c = SystemSearchConstants.forProject();
                return mapper(c, null, id -> ComponentAccessor.getProjectManager().getProjectObj(Long.valueOf(id)),
                        p -> String.valueOf(p.getId()), Comparator.comparing(Project::getName, String.CASE_INSENSITIVE_ORDER));
            }
            case "components": {
                SimpleFieldSearchConstantsWithEmpty c = SystemSearchConstants.forComponent();
                return mapper(c, c.getEmptyIndexValue(), id -> get(ProjectComponentManager.class).getProjectComponent(Long.valueOf(id)),
                        pc -> String.valueOf(pc.getId()), Comparator.comparing(ProjectComponent::getName, String.CASE_INSENSITIVE_ORDER));
            }
            case "version":
            case "allVersion": return version(SystemSearchConstants.forAffectedVersion());
            case "fixfor":
            case "allFixfor": return version(SystemSearchConstants.forFixForVersion());
            case "labels": {
                SimpleFieldSearchConstantsWithEmpty c = SystemSearchConstants.forLabels();
                return mapper(c, c.getEmptyIndexValue(), Function.identity(), Function.identity(), String.CASE_INSENSITIVE_ORDER);
            }
            // Any other key, a custom field id included, gives null in this stub, whereas Jira
            // also turns a custom field id into that field's statistics mapper.
            default: return null;
        }
    }

    private static <T> T get(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }

    private static <T> StatisticsMapper<T> mapper(SimpleFieldSearchConstants c, String empty, Function<String, T> decoder,
            Function<T, String> idOf, Comparator<T> comparator) {
        return new SystemStatisticsMapper<>(c.getJqlClauseNames().getPrimaryName(), c.getIndexField(), empty, decoder, idOf,
                Comparator.nullsLast(comparator));
    }

    private static <T extends IssueConstant> StatisticsMapper<T> constant(SimpleFieldSearchConstants c, Function<String, T> decoder) {
        String empty = c == SystemSearchConstants.forResolution() || c == SystemSearchConstants.forPriority() ? "-1" : null;
        return mapper(c, empty, decoder, IssueConstant::getId, ConstantsComparator.COMPARATOR::compare);
    }

    private static StatisticsMapper<ApplicationUser> user(SimpleFieldSearchConstantsWithEmpty c) {
        return mapper(c, c.getEmptyIndexValue(), key -> get(UserManager.class).getUserByKey(key), ApplicationUser::getUsername,
                Comparator.comparing(ApplicationUser::getDisplayName, String.CASE_INSENSITIVE_ORDER));
    }

    private static StatisticsMapper<Version> version(SimpleFieldSearchConstantsWithEmpty c) {
        return mapper(c, c.getEmptyIndexValue(), id -> get(VersionManager.class).getVersion(Long.valueOf(id)),
                v -> String.valueOf(v.getId()), VersionComparator.COMPARATOR);
    }
}
