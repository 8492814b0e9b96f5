// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** Base of the plug-in's web actions: errors, texts, redirects and the current user's rights. */
public class JiraWebActionSupport {
    private final Map<String, String> errors = new LinkedHashMap<>();
    private String redirect;

    public String execute() throws Exception {
        return "success";
    }

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public String getText(String key) {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key);
    }

    /** Records the URL to send the browser to; the host answers with the redirect. */
    public String getRedirect(String url) {
        this.redirect = url;
        return "none";
    }

    public String getRedirectUrl() {
        return redirect;
    }

    public boolean hasGlobalPermission(GlobalPermissionKey permission) {
        return ComponentAccessor.getComponent(GlobalPermissionManager.class)
                .hasPermission(permission, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }
}
