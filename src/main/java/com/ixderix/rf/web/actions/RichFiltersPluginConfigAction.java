/*
 * Serves the plugin configuration page as a Jira web action guarded by WebSudo. execute requires
 * the page's web resource context, returns "permissionviolation" for users without global
 * ADMINISTER permission, and otherwise defers to the default execute; the GET command only selects
 * the "success" view.
 */
package com.ixderix.rf.web.actions;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@WebSudoRequired
public class RichFiltersPluginConfigAction extends JiraWebActionSupport {

    private final PageBuilderService pageBuilderService;

    @Autowired
    public RichFiltersPluginConfigAction(//
            @JiraImport PageBuilderService pageBuilderService //
    ) {
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    public @Nullable String execute() throws Exception {
        // Runs before the permission check, so the context is required even for refused requests.
        requireResources();

        // Only users with global ADMINISTER permission reach the default execute.
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return "permissionviolation";
        }

        return super.execute();
    }

    @SupportedMethods(RequestMethod.GET)
    public String doShowConfigPage() {
        return "success";
    }

    private void requireResources() {
        pageBuilderService.assembler().resources().requireContext("qrf-rich-filters-config");
    }
}
