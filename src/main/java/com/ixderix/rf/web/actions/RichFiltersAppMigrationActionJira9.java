/*
 * Subclass of the app-migration action that requires WebSudo for the whole action. It pins showing
 * the configuration to GET and updating it to POST. Each handler delegates to the superclass
 * unchanged.
 */
package com.ixderix.rf.web.actions;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.ixderix.rf.config.app.PluginConfigHelper;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@WebSudoRequired
public class RichFiltersAppMigrationActionJira9 extends RichFiltersAppMigrationAction {

  @Autowired
  public RichFiltersAppMigrationActionJira9(
      @JiraImport PluginSettingsFactory pluginSettingsFactory,
      @JiraImport EventPublisher eventPublisher,
      PluginConfigHelper configHelper) {
    super(pluginSettingsFactory, eventPublisher, configHelper);
  }

  @Override
  @SupportedMethods({RequestMethod.GET})
  public String doShowAppMigrationConfig() {
    return super.doShowAppMigrationConfig();
  }

  /**
   * The update needs a POST that passes the XSRF check. The superclass result is returned as is,
   * which may be null as declared.
   */
  @Override
  @RequiresXsrfCheck
  @SupportedMethods({RequestMethod.POST})
  public @Nullable String doUpdateAppMigrationConfig() {
    return super.doUpdateAppMigrationConfig();
  }
}
