/*
 * Subclass of the plugin configuration action that requires WebSudo and allows showing the config
 * page only over GET. The superclass does the work.
 */
package com.ixderix.rf.web.actions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import org.springframework.beans.factory.annotation.Autowired;

@WebSudoRequired
public class RichFiltersPluginConfigActionJira9 extends RichFiltersPluginConfigAction {

  @Autowired
  public RichFiltersPluginConfigActionJira9(@JiraImport PageBuilderService pageBuilderService) {
    super(pageBuilderService);
  }

  @Override
  @SupportedMethods({RequestMethod.GET})
  public String doShowConfigPage() {
    return super.doShowConfigPage();
  }
}
