// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Base of the plug-in's web actions: errors, texts, redirects and the current user's rights. */
public class JiraWebActionSupport {
    private final Map<String, String> errors = new LinkedHashMap<>();
    private String redirect;
    private String command;

    /** The host sets the command the URL names ({@code Alias!command.jspa}) before it calls execute(). */
    public void setCommand(String command) {
        this.command = command;
    }

    /** Runs the command's {@code do<Command>} method; without a command the result is "success". */
    public String execute() throws Exception {
        if (command == null) {
            return "success";
        }
        try {
            return (String) getClass().getMethod("do" + Character.toUpperCase(command.charAt(0)) + command.substring(1))
                    .invoke(this);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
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
