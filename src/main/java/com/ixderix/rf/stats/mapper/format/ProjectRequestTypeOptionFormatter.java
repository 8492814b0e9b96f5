package com.ixderix.rf.stats.mapper.format;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.ixderix.rf.plugin.rfsdd.req.ProjectRequestType;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Generates text and HTML labels for project request types, with the request type icon
 * in the HTML form if there is one.
 *
 */
public final class ProjectRequestTypeOptionFormatter extends OptionHtmlFormatter<ProjectRequestType> {

  private final JiraBaseUrls jiraBaseUrls;

  /**
   * Creates an instance that uses the given base URLs as the prefix for the icon links.
   */
  /* package */ ProjectRequestTypeOptionFormatter(Msg emptyLabelText, JiraBaseUrls jiraBaseUrls) {
    super(emptyLabelText);
    this.jiraBaseUrls = jiraBaseUrls;
  }


  @Override
  protected String valueHtml(final ProjectRequestType value, final RequestCtx ctx) {

    // Generate the vanilla text label for this object, which is the body of the HTML.

    final String label = valueText(value, ctx);

    // Get the icon ID, if any. If we have one, generate the avatar HTML to go
    // along with the text.

    final String iconId = value.getIconId();
    final StringBuilder sb = new StringBuilder();
    if (null != iconId) {
      // A null base URL leaves a site-relative src starting with "/secure/viewavatar".
      String jiraBaseUrl = getBaseUrl();
      sb.append("<img src='");
      if (null != jiraBaseUrl) {
        sb.append(Utils.encodeHtml(jiraBaseUrl));
      }
      // "&amp;" is written literally because this is markup; the browser reads it as "&".
      sb.append("/secure/viewavatar?avatarType=SD_REQTYPE&amp;avatarId=");
      sb.append(Utils.encodeHtml(iconId));
      sb.append("' class='qrf-sd-rqtype-icon' />");
    }
    sb.append(Utils.encodeHtml(label));
    return sb.toString();
  }

  private @Nullable String getBaseUrl() {
    return this.jiraBaseUrls.baseUrl();
  }

  @Override
  protected String valueText(ProjectRequestType value, RequestCtx ctx) {
    // Without a name the key is the label; with a name the project key is added if known,
    // otherwise the request type key.

    final String name = value.getName();
    final String projectKey = value.getProjectKey();
    // Examples: no name with key "help" gives "[help]". Name "Get help" without a project key
    // gives "Get help [help]". With project key "SD" it gives "Get help (SD)".
    if (null == name) {
      return "[" + value.getKey() + ']';
    } else {
      if (null == projectKey) {
        return name + " [" + value.getKey() + ']';
      } else {
        return name + " (" + projectKey + ')';
      }
    }
  }

  @Override
  public boolean hasCheapTextLabels() {
    return true;
  }
}
