/*
 * Subclass of the admin action that narrows both handlers to HTTP GET through SupportedMethods.
 * Each override only delegates to the superclass, so the behaviour stays in
 * RichFiltersAdminAction.
 */
package com.ixderix.rf.web.actions;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.springframework.beans.factory.annotation.Autowired;

public class RichFiltersAdminActionJira9 extends RichFiltersAdminAction {

  /**
   * Spring injects the three host components, which are imported from Jira through JiraImport, and
   * passes them straight to the superclass.
   */
  @Autowired
  public RichFiltersAdminActionJira9(
      @JiraImport PageBuilderService pageBuilderService,
      @JiraImport JiraAuthenticationContext authenticationContext,
      @JiraImport UserSearchService userSearchService) {
    super(pageBuilderService, authenticationContext, userSearchService);
  }

  @Override
  @SupportedMethods({RequestMethod.GET})
  public String doEditFilter() {
    return super.doEditFilter();
  }

  @Override
  @SupportedMethods({RequestMethod.GET})
  public String doListFilters() {
    return super.doListFilters();
  }
}
