// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Static access to the host's components; the host registers them at start. */
public final class ComponentAccessor {
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ComponentAccessor() {
    }

    /** Registers a component under the type callers ask for. */
    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }

    /** The component registered for the type, or null. */
    public static <T> T getComponent(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return getComponent(type);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory() {
        return getComponent(I18nHelper.BeanFactory.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static ProjectManager getProjectManager() {
        return getComponent(ProjectManager.class);
    }
}
