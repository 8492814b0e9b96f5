/*
 * Spring component, registered only under the jira profile, that holds the services a
 * configuration check needs and gives them to a new ConfigValidator on each makeValidator call.
 * The constructor receives all fifteen dependencies through autowiring, with UserManager imported
 * from Jira. The helper keeps no per-request state: the caller's RequestCtx goes only into the
 * validator it creates.
 */
package com.ixderix.rf.web.rest.config;

import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFiltersManager;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.filters.number.NumberSearchHelper;
import com.ixderix.rf.filters.text.TextSearchHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.LicensingHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.ValidJqlHelper;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.date.DateMappersHelper;
import com.ixderix.rf.stats.series.SeriesValsHelper;
import com.ixderix.rf.util.rest.RequestCtx;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This component is created only when the jira profile is active.
 */
@Profile("jira")
@JiraComponent
public final class ConfigHelper {

  /**
   * These are set once in the constructor and then shared by every validator this helper creates.
   */
  private final LicensingHelper licensingHelper;
  private final RichFiltersManager richFiltersManager;
  private final QrfSearchRequestManager searchRequestManager;
  private final PermissionsHelper permissionsHelper;
  private final DateMappersHelper dateSearchHelper;
  private final TextSearchHelper textSearchHelper;
  private final NumberSearchHelper numberSearchHelper;
  private final BaseValsHelper baseValsHelper;
  private final SeriesValsHelper seriesValHelper;
  private final FieldsHelper fieldsHelper;
  private final UserManager userManager;
  private final ValidJqlHelper validJqlHelper;
  private final DynamicFiltersHelper filtersHelper;
  private final QueryHelper queryHelper;
  private final RichPluginsService pluginsService;

  @Autowired
  public ConfigHelper(@JiraImport final UserManager userManager,
                      final QrfSearchRequestManager searchRequestManager,
                      final LicensingHelper licensingHelper,
                      final RichFiltersManager richFiltersManager,
                      final PermissionsHelper permissionsHelper,
                      final DateMappersHelper dateSearchHelper,
                      final TextSearchHelper textSearchHelper,
                      final NumberSearchHelper numberSearchHelper,
                      final BaseValsHelper baseValsHelper,
                      final SeriesValsHelper seriesValHelper,
                      final FieldsHelper fieldsHelper,
                      final ValidJqlHelper validJqlHelper,
                      final DynamicFiltersHelper filtersHelper,
                      final QueryHelper queryHelper,
                      final RichPluginsService pluginsService) {
    this.licensingHelper = licensingHelper;
    this.richFiltersManager = richFiltersManager;
    this.searchRequestManager = searchRequestManager;
    this.permissionsHelper = permissionsHelper;

    this.userManager = userManager;
    this.dateSearchHelper = dateSearchHelper;
    this.textSearchHelper = textSearchHelper;
    this.numberSearchHelper = numberSearchHelper;
    this.baseValsHelper = baseValsHelper;
    this.seriesValHelper = seriesValHelper;
    this.fieldsHelper = fieldsHelper;
    this.validJqlHelper = validJqlHelper;
    this.filtersHelper = filtersHelper;
    this.queryHelper = queryHelper;
    this.pluginsService = pluginsService;
  }

  /**
   * The argument order follows ConfigValidator's constructor, not this class's constructor;
   * userManager comes sixth here, so keep the two orders in step when adding a dependency.
   */
  public ConfigValidator makeValidator(RequestCtx ctx) {
    return new ConfigValidator(ctx, licensingHelper, richFiltersManager,
        searchRequestManager, permissionsHelper, userManager, dateSearchHelper,
        textSearchHelper, numberSearchHelper, baseValsHelper, seriesValHelper,
        fieldsHelper, validJqlHelper, filtersHelper, queryHelper, pluginsService);
  }

}
