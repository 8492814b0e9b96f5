// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.help.HelpUrl;
import com.atlassian.jira.help.HelpUrls;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserIssueHistoryManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.VelocityParamFactory;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.component.TableLayoutUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * The host services with nothing to hold: one platform application, avatar URLs under the base
 * URL, no help links, project roles, issue history or hidden fields; the columns are the user's navigator columns.
 */
public final class PlainServices implements ApplicationManager, AvatarService, HelpUrls,
        VelocityParamFactory, VelocityRequestContextFactory, FieldVisibilityManager, ProjectRoleManager,
        UserIssueHistoryManager, TableLayoutUtils, SearchRequestService {
    private final ApplicationProperties properties;
    private final BuildUtilsInfo buildInfo;
    private final ThreadLocal<String> requestBaseUrl = new ThreadLocal<>();

    public PlainServices(ApplicationProperties properties, BuildUtilsInfo buildInfo) {
        this.properties = properties;
        this.buildInfo = buildInfo;
    }

    private String baseUrl() {
        String url = requestBaseUrl.get();
        return url != null ? url : properties.getString("jira.baseurl");
    }

    @Override
    public Iterable<Application> getApplications() {
        return List.of(getPlatform());
    }

    @Override
    public Application getPlatform() {
        return new Application() {
            @Override
            public com.atlassian.application.api.ApplicationKey getKey() {
                // The key reads as its value, as the plug-in writes it into "version-<key>".
                return new com.atlassian.application.api.ApplicationKey() {
                    @Override
                    public String value() {
                        return "platform";
                    }

                    @Override
                    public String toString() {
                        return value();
                    }
                };
            }

            @Override
            public String getName() {
                return "Stand-in host";
            }

            @Override
            public String getVersion() {
                return buildInfo.getVersion();
            }
        };
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        String owner = avatarUser == null ? "" : URLEncoder.encode(avatarUser.getKey(), StandardCharsets.UTF_8);
        // The size argument is ignored: every URL asks for the small avatar, where Jira's avatar
        // service gives a URL for the size requested.
        return URI.create(baseUrl() + "/secure/useravatar?size=small&ownerId=" + owner);
    }

    @Override
    public URI getProjectAvatarURL(Project project, Avatar.Size size) {
        // The size is ignored here too, so project avatars are always the small ones.
        return URI.create(baseUrl() + "/secure/projectavatar?size=small&pid=" + project.getId());
    }

    @Override
    public HelpUrl getUrl(String key) {
        // Always null, unlike Jira, whose help URLs fall back to a default link for a key they do
        // not know.
        return null;
    }

    @Override
    public Set<String> getUrlKeys() {
        return Set.of();
    }

    @Override
    public Map<String, Object> getDefaultVelocityParams() {
        // Only the base URL is set, where Jira fills in many more default parameters.
        Map<String, Object> params = new HashMap<>();
        params.put("baseurl", baseUrl());
        return params;
    }

    @Override
    public Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams, JiraAuthenticationContext authenticationContext) {
        Map<String, Object> params = getDefaultVelocityParams();
        params.putAll(startingParams);
        params.put("i18n", authenticationContext.getI18nHelper());
        return params;
    }

    @Override
    public VelocityRequestContext getJiraVelocityRequestContext() {
        String url = baseUrl();
        return () -> url;
    }

    @Override
    public void setVelocityRequestContext(String baseUrl, HttpServletRequest request) {
        // The request is ignored; only the base URL is kept, for this thread.
        requestBaseUrl.set(baseUrl);
    }

    @Override
    public boolean isFieldHidden(Long projectId, String fieldId, String issueTypeId) {
        // No field is ever hidden, whatever Jira's field configuration would say.
        return false;
    }

    @Override
    public ProjectRole getProjectRole(Long id) {
        // Always null, even for a role id that Jira would find.
        return null;
    }

    @Override
    public List<UserHistoryItem> getFullIssueHistoryWithoutPermissionChecks(ApplicationUser user) {
        return List.of();
    }

    /** The user's navigator columns (the host's default columns for a user with none of their own). */
    @Override
    public List<ColumnLayoutItem> getColumns(ApplicationUser user, List<String> fieldIds) {
        // The field ids are ignored: the user's navigator columns come back whatever ids are asked
        // for, unlike Jira, which lays out the named fields.
        return ComponentAccessor.getComponent(ColumnLayoutManager.class).getEditableUserColumnLayout(user).getColumns()
                .stream().map(ColumnLayoutItem::new).collect(Collectors.toList());
    }

    /** The saved filter if the user of the context may view it, otherwise null. */
    @Override
    public SearchRequest getFilter(JiraServiceContextImpl serviceContext, Long filterId) {
        SearchRequest filter = ComponentAccessor.getComponent(SearchRequestManager.class).getSearchRequestById(filterId);
        boolean visible = filter != null && ComponentAccessor.getComponent(ShareManager.class)
                .isSharedWith(serviceContext.getLoggedInApplicationUser(), filter);
        // A missing or hidden filter gives null with no error in the service context, which Jira's
        // filter service would fill in.
        if (!visible) {
            return null;
        }
        // Each load is a new object: changing it changes no saved filter.
        SearchRequest copy = new SearchRequest(filter.getQuery(), filter.getOwner(), filter.getName(),
                filter.getDescription(), filter.getId());
        copy.setUseColumns(filter.useColumns());
        copy.permissions.addAll(filter.permissions);
        return copy;
    }
}
