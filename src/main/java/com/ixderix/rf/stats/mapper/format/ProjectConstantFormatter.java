package com.ixderix.rf.stats.mapper.format;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Formats project constants as HTML labels with a tooltip showing the project key (if visible),
 * the name and the description.
 */
public final class ProjectConstantFormatter<T extends ProjectConstant> extends OptionHtmlFormatter<T> {

  // A cached function that maps a project ID to its key, or to empty if the project is
  // missing or may not be browsed.

  private final Function<Long, Optional<String>> projectIdKeyFunc;

  private ProjectConstantFormatter(Msg emptyLabelText, ProjectManager projectManager, @Nullable PermissionsHelper permissionsHelper, @Nullable ApplicationUser user) {
    super(emptyLabelText);
    // A user only matters together with a permissions helper. A null user with a helper is allowed
    // and goes to the browse check as is.
    assert (user == null || permissionsHelper != null);
    // This cache is per instance and keyed by project ID. It also stores empty results, so missing
    // or hidden projects are not looked up again; it is never cleared.
    final Map<Long, Optional<String>> projectIdKeyCache = new HashMap<>();
    if (null == permissionsHelper) {
      this.projectIdKeyFunc = projectId -> projectIdKeyCache.computeIfAbsent(projectId, id -> {
        final Project project = projectManager.getProjectObj(projectId);
        return Optional.ofNullable(project).map(Project::getKey);
      });
    } else {
      // The user is fixed at construction and answers are cached, so an instance serves that one
      // user only.
      this.projectIdKeyFunc = projectId -> projectIdKeyCache.computeIfAbsent(projectId, id -> {
        final Project project = projectManager.getProjectObj(projectId);
        if (null != project && permissionsHelper.mayBrowseProject(project, user)) {
          return Optional.of(Utils.nn(project.getKey()));
        }
        return Optional.empty();
      });
    }
  }

  /**
   * Creates an instance that assumes the project labels are guaranteed to be visible.
   */
  public static <T extends ProjectConstant> ProjectConstantFormatter<T> guaranteedVisible(final Msg emptyLabelText, final ProjectManager projectManager) {
    // With no helper, any existing project's key is shown.
    return new ProjectConstantFormatter<>(emptyLabelText, projectManager, null, null);
  }

  /**
   * Creates an instance that takes into account the possibility that the project labels might be
   * hidden (depending on the user).
   */
  public static <T extends ProjectConstant> ProjectConstantFormatter<T> potentiallyHidden(final Msg emptyLabelText, final ProjectManager projectManager, final PermissionsHelper permissionsHelper, final @Nullable ApplicationUser user) {
    return new ProjectConstantFormatter<>(emptyLabelText, projectManager, permissionsHelper, user);
  }

  @Override
  public String valueHtml(final T value, final RequestCtx ctx) {
    final String projectKey = getProjectKey(value);
    final String description = StringUtils.trimToNull(value.getDescription());
    return makeHtml(value, projectKey, description);
  }

  @Override
  public String valueText(final T value, final RequestCtx ctx) {
    return Utils.nn(value.getName());
  }

  @Override
  public boolean hasCheapTextLabels() {
    return true;
  }

  /**
   * Gets the project key (aka the "PROJ" in "PROJ-123") of the constant's project, or null if
   * there is none or it may not be shown.
   */
  private @Nullable String getProjectKey(T value) {
    // Convert the project to a project key we can display, if possible.
    final Long projectId = value.getProjectId();
    if (null == projectId) {
      return null;
    }
    // Get the project info we need to display this label.
    return this.projectIdKeyFunc.apply(projectId).orElse(null);
  }

  /**
   * Makes a span with a tooltip holding the project key, the name and the description
   * if we can get the information.
   */
  private static <T extends ProjectConstant> String makeHtml(T value, final @Nullable String projectKey, @Nullable final String description) {

    final StringBuilder sb = new StringBuilder();

    // Encode the name to an HTML string.

    final String encodedName = Utils.encodeHtml(Utils.nn(value.getName()));

    // Add the HTML tooltip:
    // <span title='prefix: name - description'>

    sb.append("<span title='");

    // Append the encoded prefix if we have one.
    if (null != projectKey) {
      // The key is encoded because it sits inside a single-quoted attribute.
      sb.append(Utils.encodeHtml(projectKey));
      sb.append(": ");
    }

    // Append the encoded name.
    sb.append(encodedName);

    // If we didn't have a prefix, we append the (ID:nnn) string.
    // If we did then we skip that part -- no reason for show
    // the internal ID.
    if (null == projectKey) {
      // Example: key hidden gives "Backend (ID:10200) - Server side"; key known gives "PROJ:
      // Backend - Server side".
      sb.append(" (ID:");
      sb.append(value.getId());
      sb.append(")");
    }

    // Add in the description (if any).

    if (null != description) {
      sb.append(" - ");
      sb.append(Utils.encodeHtml(description));
    }

    // Finish up our HTML string buffer by closing the tooltip and adding the plain
    // encoded name as the interior of the span.

    sb.append("'>");
    // The name appears twice: in the tooltip and as the visible text.
    sb.append(encodedName);
    sb.append("</span>");

    // Done.
    return sb.toString();
  }
}
