/*
 * Serves the rich filters admin pages as a Jira web action. execute first requires the page's web
 * resource context, then returns "permissionviolation" for anonymous users and otherwise defers to
 * the default execute. The GET command methods only pick the view name, and the view reads the
 * login state and whether the current user may run user searches.
 */
package com.ixderix.rf.web.actions;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.ActionViewData;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class RichFiltersAdminAction extends JiraWebActionSupport {

    private final PageBuilderService pageBuilderService;
    private final JiraAuthenticationContext authenticationContext;
    private final UserSearchService userSearchService;

    @Autowired
    public RichFiltersAdminAction(//
            @JiraImport PageBuilderService pageBuilderService, //
            @JiraImport JiraAuthenticationContext authenticationContext, //
            @JiraImport UserSearchService userSearchService) {
        this.pageBuilderService = pageBuilderService;
        this.authenticationContext = authenticationContext;
        this.userSearchService = userSearchService;
    }

    /**
     * Requires the page resources and ensures that only authenticated users can access the action.
     */
    @Override
    public @Nullable String execute() throws Exception {
        // Runs before the login check, so the resource context is required even when the request
        // is refused.
        requireResources();

        // Anonymous requests get the "permissionviolation" result instead of the default one.
        if (getAuthenticatedUser() == null)
            return "permissionviolation";

        return super.execute();
    }

    @SupportedMethods(RequestMethod.GET)
    public String doEditFilter() {
        // Only selects the "filter" view; no data is loaded here.
        return "filter";
    }

    @SupportedMethods(RequestMethod.GET)
    public String doListFilters() {
        return "list";
    }

    private @Nullable ApplicationUser getAuthenticatedUser() {
        return authenticationContext.getLoggedInUser();
    }

    private void requireResources() {
        pageBuilderService.assembler().resources().requireContext("qrf-rich-filters-admin");
    }

    @ActionViewData
    public boolean isAuthenticated() {
        return authenticationContext.isLoggedInUser();
    }

    @ActionViewData
    public boolean getCurrentUserCanBrowseUsers() {
        // The user may be null here; the result comes straight from the user search service.
        return userSearchService.canPerformAjaxSearch(getAuthenticatedUser());
    }

}
