/*
 * Spring component, active in the jira profile, that hands out one formatter per kind of
 * statistics value. These kinds include versions, components, users, issue constants, select and
 * cascading options, labels, groups, projects, issues, organizations, service desk request types,
 * sprints and worklog entries. Each factory pairs a formatter with the message shown when a value
 * is null. Only the formatters that need a service receive it: the project manager, the
 * permissions helper, the Soy renderer or the base URLs. Many plain kinds reuse OptionStrFormatter
 * with a function that maps the value to its label text.
 */
package com.ixderix.rf.stats.mapper.format;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.plugin.rfsdd.org.Organization;
import com.ixderix.rf.plugin.rfsdd.req.ProjectRequestType;
import com.ixderix.rf.stats.terms.FoldedKeysTermsMapper;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class OptionFormattersHelper {
  /**
   * These message keys are resolved through the request context only when a null value is
   * formatted, so each user sees the empty label in their own language.
   */
  private static final Msg NONE = Msg.of("common.words.none");

  private static final Msg ANONYMOUS_CREATOR = Msg.of("common.concepts.anonymous.creator");

  private static final Msg NO_PRIORITY = Msg.of("gadget.filterstats.priority.nopriority");

  private static final Msg NO_REPORTER = Msg.of("common.concepts.no.reporter");

  private static final Msg NO_COMPONENT = Msg.of("common.filters.nocomponent");

  private static final Msg NO_AFFECTS_VERSION = Msg.of("gadget.filterstats.raisedin.unscheduled");

  private static final Msg NO_FIX_VERSION = Msg.of("gadget.filterstats.fixfor.unscheduled");

  private static final Msg UNASSIGNED = Msg.of("common.concepts.unassigned");

  private static final Msg UNRESOLVED = Msg.of("common.concepts.unresolved");

  /**
   * The injected services are kept only to pass on: project manager and permissions helper to
   * version and component formatters, renderer to the status formatter, base URLs to icon-bearing
   * formatters.
   */
  private final ProjectManager projectManager;

  private final PermissionsHelper permissionsHelper;

  private final SoyTemplateRenderer soyRenderer;

  private final JiraBaseUrls jiraBaseUrls;

  @Autowired
  public OptionFormattersHelper(@JiraImport final ProjectManager projectManager,
      @JiraImport final SoyTemplateRenderer soyRenderer,
      @JiraImport final JiraBaseUrls jiraBaseUrls,
      final PermissionsHelper permissionsHelper) {
    this.projectManager = projectManager;
    this.permissionsHelper = permissionsHelper;
    this.soyRenderer = soyRenderer;
    this.jiraBaseUrls = jiraBaseUrls;
  }

  public OptionFormatter<Version> forAffectsVersion() {
    // Affects and fix versions use the guaranteed-visible variant, while forVersionCustomField
    // uses the potentially-hidden one with the user and the permissions helper.
    return ProjectConstantFormatter.guaranteedVisible(NO_AFFECTS_VERSION, this.projectManager);
  }

  public OptionFormatter<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> forAssignee() {
    // User fields arrive folded into key groups and are labelled by the group key. Only the null
    // label differs per field: unassigned, anonymous creator, no reporter or none.
    return groupKeyAsLabel(UNASSIGNED);
  }

  public OptionFormatter<FoldedKeysTermsMapper.KeyGroup<Pair<String, @Nullable String>, CascadingOption>> forCascadingOption() {
    return new CascadingOptionFormatter(NONE);
  }

  public OptionFormatter<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> forCreator() {
    return groupKeyAsLabel(ANONYMOUS_CREATOR);
  }

  public OptionFormatter<Version> forFixVersion() {
    return ProjectConstantFormatter.guaranteedVisible(NO_FIX_VERSION, this.projectManager);
  }

  /**
   * Leverage group name as label text.
   */
  public OptionFormatter<Group> forGroup() {
    return new OptionStrFormatter<>(Utils.nnr(Group::getName), NONE);
  }

  public OptionFormatter<Long> forIssueIds() {
    // Issue ids are labelled by their decimal number, for example 10023 gives "10023".
    return new OptionStrFormatter<>(Object::toString, NONE);
  }

  public OptionFormatter<IssueType> forIssueType() {
    return new IssueConstantFormatter<>(NONE, this.jiraBaseUrls);
  }

  public OptionFormatter<FoldedKeysTermsMapper.KeyGroup<String, String>> forLabels() {
    // One folded label key can hold several raw values. The label shown is the first of them in
    // natural String order, so values {"bug", "Bug"} give "Bug", because uppercase sorts before
    // lowercase. An empty group throws AssertionError.
    return new OptionStrFormatter<>(group -> group.getValues().stream().sorted().findFirst().orElseThrow(AssertionError::new), NONE);
  }

  public OptionFormatter<FoldedKeysTermsMapper.KeyGroup<String, Option>> forOption() {
    return new SelectOptionFormatter(NONE);
  }

  public OptionFormatter<Priority> forPriority() {
    return new IssueConstantFormatter<>(NO_PRIORITY, this.jiraBaseUrls);
  }

  public OptionFormatter<Project> forProject() {
    return new OptionStrFormatter<>(Utils.nnr(Project::getName), NONE);
  }

  public OptionFormatter<ProjectComponent> forProjectComponent() {
    return ProjectConstantFormatter.guaranteedVisible(NO_COMPONENT, this.projectManager);
  }

  public OptionFormatter<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> forReporter() {
    return groupKeyAsLabel(NO_REPORTER);
  }

  public OptionFormatter<Resolution> forResolution() {
    return new IssueConstantFormatter<>(UNRESOLVED, this.jiraBaseUrls);
  }

  public OptionFormatter<Issue> forSimpleLink() {
    // Joins the issue key and summary with " - ", for example "ABC-1 - Fix login". A null summary
    // would appear as the text "null" through string concatenation.
    return new OptionStrFormatter<>(issue -> issue.getKey() + " - " + issue.getSummary(), NONE);
  }

  public OptionFormatter<Status> forStatus() {
    return new StatusFormatter(NONE, this.soyRenderer);
  }

  public OptionFormatter<FoldedKeysTermsMapper.KeyGroup<String, ApplicationUser>> forUserCustomField() {
    return groupKeyAsLabel(NONE);
  }

  /**
   * N O T E: takes the user's permissions into account, as version labels may be hidden.
   */
  public OptionFormatter<Version> forVersionCustomField(@Nullable final ApplicationUser user) {
    // This is the only factory tied to a user, which may be null. Its formatter cannot be shared
    // across users.
    return ProjectConstantFormatter.potentiallyHidden(NONE, this.projectManager, this.permissionsHelper, user);
  }

  public OptionFormatter<String> forPowerDbField() {
    // Power database values, global request types and worklog strings are already label text, so
    // the identity function passes them through.
    return passThrough();
  }

  /**
   * N O T E: THIS CAN BE EXTREMELY INEFFICIENT if underlying searcher uses heavyweight objects as values!
   */
  public <T> OptionFormatter<T> forModuleDescriptor(final CustomField field,
      final CustomFieldSearcherModuleDescriptor moduleDescriptor) {
    return new GenericOptionFormatter<>(NONE, field, moduleDescriptor);
  }

  /**
   * N O T E: can cause slow pages if underlying values are heavyweight objects!
   *
   * @param <T> type of value from DB
   * @return formatter
   */
  public <T> OptionFormatter<StatTermsMapper.MappedOpt<T>> mappedOption() {
    return new OptionStrFormatter<StatTermsMapper.MappedOpt<T>>(StatTermsMapper.MappedOpt<T>::getLabel, NONE);
  }

  public OptionFormatter<Organization> forOrganization() {
    // An organization with no name falls back to its id, for example id 7 gives "[id:7]".
    return new OptionStrFormatter<Organization>(org -> {
      final String name = org.getName();
      if (null != name)
        return name;

      return "[id:" + org.getId() + "]";
    }, NONE);
  }

  public OptionFormatter<String> forGlobalRequestType() {
    return passThrough();
  }

  public OptionFormatter<ProjectRequestType> forProjectRequestType() {
    return new ProjectRequestTypeOptionFormatter(NONE, this.jiraBaseUrls);
  }

  public OptionFormatter<StatTermsMapper.MappedOpt<Issue>> forEpicLink() {
    return new EpicLinkFormatter(NONE);
  }

  /**
   * Sprint here is a type parameter name, not a class, so any sprint value type is accepted.
   */
  public <Sprint> OptionFormatter<StatTermsMapper.MappedOpt<Sprint>> forSprint() {
    return new SprintFormatter<Sprint>(NONE);
  }

  public OptionFormatter<String> forWorklogString() {
    return passThrough();
  }

  @NonNullByDefault(DefaultLocation.RETURN_TYPE)
  public OptionFormatter<FoldedKeysTermsMapper.KeyGroup<String, StatTermsMapper.SequencedOpt<Integer>>> forWorklogOption() {
    // Worklog options are folded by a string key, which becomes the label, so the sequenced
    // integer values inside the group are not used for display.
    return groupKeyAsLabel(NONE);
  }

  /**
   * A fresh identity formatter on each call, labelled NONE when the value is null.
   */
  private static OptionFormatter<String> passThrough() {
    return new OptionStrFormatter<>(s -> s, NONE);
  }

  /**
   * Shared by the user and worklog-option factories. The label is always the group's key, and only
   * the empty label passed in varies.
   */
  private static <T> OptionFormatter<FoldedKeysTermsMapper.KeyGroup<String, T>> groupKeyAsLabel(final Msg emptyLabel) {
    return new OptionStrFormatter<>(FoldedKeysTermsMapper.KeyGroup<String, T>::getKey, emptyLabel);
  }
}
