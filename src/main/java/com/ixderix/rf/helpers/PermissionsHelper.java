/*
 * Answers access questions for rich filters, Jira filters, dashboards, issues and projects by
 * delegating to Jira's global permission, project permission, share and group managers. The
 * rich-filter checks build on each other: mayView grants access to admins first, and otherwise
 * falls back to mayQuery, which asks whether the user can load the rich filter's underlying Jira
 * filter. Filter creation is limited by the creator groups from the plugin configuration. Methods
 * that take a nullable user pass it straight to Jira unless they test for null themselves.
 */
package com.ixderix.rf.helpers;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.AdminUserDef;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.util.Utils;

import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile(value = {"jira"})
public final class PermissionsHelper {

	private static final GlobalPermissionKey JIRA_ADMIN_PERMISSION = Utils
			.nn(GlobalPermissionKey.ADMINISTER);
	private static final GlobalPermissionKey SYSTEM_ADMIN_PERMISSION = Utils
			.nn(GlobalPermissionKey.SYSTEM_ADMIN);
	private static final GlobalPermissionKey BULK_CHANGE_PERMISSION = Utils
			.nn(GlobalPermissionKey.BULK_CHANGE);

	private static final ProjectPermissionKey BROWSE_PERMISSION = Utils
			.nn(ProjectPermissions.BROWSE_PROJECTS);

	private final GlobalPermissionManager globalPermissionManager;
	private final QrfSearchRequestManager searchRequestManager;
	private final PermissionManager permissionManager;
	private final ShareManager shareManager;
	private final GroupManager groupManager;

	private final PluginConfigHelper configHelper;

	@Autowired
	public PermissionsHelper(
			@JiraImport final GlobalPermissionManager _globalPermissionManager,
			@JiraImport final PermissionManager _permissionManager,
			@JiraImport final ShareManager _shareManager,
			@JiraImport final GroupManager _groupManager,
			final QrfSearchRequestManager _searchRequestManager,
			final PluginConfigHelper _configHelper) {
		this.globalPermissionManager = _globalPermissionManager;
		this.searchRequestManager = _searchRequestManager;
		this.permissionManager = _permissionManager;
		this.shareManager = _shareManager;
		this.groupManager = _groupManager;
		this.configHelper = _configHelper;
	}

	public final boolean isSystemAdmin(
			final ApplicationUser _user) {
		return this.globalPermissionManager
				.hasPermission(SYSTEM_ADMIN_PERMISSION, _user);
	}

	public final boolean isJiraAdmin(
			final ApplicationUser _user) {
		return this.globalPermissionManager
				.hasPermission(JIRA_ADMIN_PERMISSION, _user);
	}

	// A null user is never an admin. Otherwise a Jira administrator qualifies, as does any user
	// whose key appears among the filter's admin entries. For example, a user with key u1 on a
	// filter whose admins list u1 and u2 counts as admin even without the global permission.
	public final boolean isAdmin(
			final @Nullable ApplicationUser _user,
			final RichFilterDef _richFilter) {
		return (null != _user) && (this.isJiraAdmin(_user)
				|| _richFilter.getAdmins().stream().map(AdminUserDef::getUserKey)
						.anyMatch(_user.getKey()::equals));
	}

	// Admins pass without any lookup; everyone else needs access to the underlying Jira filter
	// through mayQuery.
	public final boolean mayView(
			final @Nullable ApplicationUser _user,
			final RichFilterDef _richFilter) {
		return this.isAdmin(_user, _richFilter)
				|| this.mayQuery(_user, _richFilter);
	}

	// Access is inferred only from the lookup result. A non-null search request for the filter's
	// Jira filter id, fetched on behalf of the user, counts as permission, and a null result for
	// any cause counts as denial.
	public final boolean mayQuery(
			final @Nullable ApplicationUser _user,
			final RichFilterDef _richFilter) {
		final SearchRequest searchRequest = this.searchRequestManager
				.getSearchRequestById(_user, _richFilter.getJiraFilterId());
		return null != searchRequest;
	}

	// Compares the filter's owner with the user by equals; a null user is never the owner.
	@SuppressWarnings("null")
	public static boolean isOwner(
			final @Nullable ApplicationUser _user,
			final SearchRequest _jiraFilter) {
		return (null != _user) && Objects.equals(_jiraFilter.getOwner(), _user);
	}

	// Share checks go through Jira's share manager, with VIEW for viewing and VIEW_EDIT for
	// editing, for filters and dashboards alike.
	public boolean mayView(
			final @Nullable ApplicationUser _user,
			final SearchRequest _jiraFilter) {
		return this.shareManager.isSharedWith(_user, _jiraFilter,
				ShareRights.VIEW);
	}

	public boolean mayEdit(
			final @Nullable ApplicationUser _user,
			final SearchRequest _jiraFilter) {
		return this.shareManager.isSharedWith(_user, _jiraFilter,
				ShareRights.VIEW_EDIT);
	}

	@SuppressWarnings("null")
	public static boolean isOwner(
			final @Nullable ApplicationUser _user,
			final PortalPage _dashboard) {
		return (null != _user)
				&& Objects.equals(_dashboard.getOwner(), _user);
	}

	public boolean mayView(
			final @Nullable ApplicationUser _user,
			final PortalPage _dashboard) {
		return this.shareManager.isSharedWith(_user, _dashboard,
				ShareRights.VIEW);
	}

	public boolean mayEdit(
			final @Nullable ApplicationUser _user,
			final PortalPage _dashboard) {
		return this.shareManager.isSharedWith(_user, _dashboard,
				ShareRights.VIEW_EDIT);
	}

	// The order of checks matters: a null user is refused, a Jira admin is always allowed, and
	// only then are the configured creator groups consulted. An empty group list matches nobody,
	// since anyMatch on an empty stream is false, which leaves creation to admins only.
	public final boolean mayCreateRichFilters(
			final @Nullable ApplicationUser _user) {
		if (null == _user) {
			return false;
		}
		if (this.isJiraAdmin(_user)) {
			return true;
		}
		final List<Group> group = this.configHelper
				.getFilterCreatorsGroups();
		// If admin didn't set any limitations allow any user to create:
		return (null == group) || group.stream().anyMatch(
				g -> this.groupManager.isUserInGroup(_user, g));
	}

	public final boolean mayBulkChangeIssues(
			final @Nullable ApplicationUser _user) {
		return this.globalPermissionManager.hasPermission(BULK_CHANGE_PERMISSION,
				_user);
	}

	// Both browse checks use the BROWSE_PROJECTS project permission, one for a whole project and
	// one for a single issue.
	public final boolean mayBrowseProject(
			final Project _project,
			final @Nullable ApplicationUser _user) {
		return this.permissionManager.hasPermission(BROWSE_PERMISSION, _project,
				_user);
	}

	public final boolean mayBrowseIssue(
			final Issue _issue,
			final @Nullable ApplicationUser _user) {
		return this.permissionManager.hasPermission(BROWSE_PERMISSION, _issue,
				_user);
	}

}
