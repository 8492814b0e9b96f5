/*
 * Jira component, active under the jira profile, that gives table columns access to issue comments
 * and service-desk satisfaction data. Comment lookup goes straight to Jira's CommentManager. The
 * satisfaction helpers ask the plugins service for the service-desk dashboards state and fall back
 * to null results when that state is not valid or offers no matching function.
 */
package com.ixderix.rf.collect.table;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.util.Utils;

import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

@JiraComponent
@Profile("jira")
public class SpecialColumnService {

    private static final Logger log = Utils.getLogger(SpecialColumnService.class);

    private final CommentManager commentManager;
    private final RichPluginsService pluginsService;

    public SpecialColumnService(@JiraImport CommentManager commentManager, RichPluginsService pluginsService) {
        this.commentManager = commentManager;
        this.pluginsService = pluginsService;
    }

    public @Nullable List<Comment> getCommentsForUser(Issue issue, @Nullable ApplicationUser user) {
        return commentManager.getCommentsForUser(issue, user);
    }

    /**
     * The returned function is resolved once per call: either the dashboards' feedback-date
     * function or one that gives null for every issue.
     */
    public Function<Issue, @Nullable Date> getSatisfactionDateFunc() {
        return pluginsService.getServiceDeskDashboardsState()
                .valid()
                .map(sdd -> (Function<Issue, @Nullable Date>) sdd.getRequestFeedbackDateFunc()
                        .orElse((issue) -> null))
                .orElse((issue) -> null);
    }

    /**
     * Evaluated at once for this issue and user; the result is null when the state is invalid,
     * when there is no comment function, or when the function itself returns null.
     */
    public @Nullable String getSatisfactionCommentForIssue(Issue issue, @Nullable ApplicationUser user) {
        return pluginsService.getServiceDeskDashboardsState()
                .valid()
                .flatMap(sdd -> sdd.getRequestFeedbackCommentFunc().map(func -> func.apply(issue, user)))
                .orElse(null);
    }
}
