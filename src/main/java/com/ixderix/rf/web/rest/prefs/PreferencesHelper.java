/*
 * Jira component, created only under the "jira" profile, that gathers the services a
 * PreferencesValidator needs and hands them to a new validator on each request. Jira's own
 * services arrive through @JiraImport, and the plugin's helpers through autowiring. All of them
 * are stored once in final fields. The class holds no per-request state: makeValidator joins the
 * caller's RequestCtx to the shared services, so each validator works for a single request and
 * user. Callers should obtain a fresh validator per request rather than reuse one across requests,
 * since the context is fixed at construction.
 */
package com.ixderix.rf.web.rest.prefs;

import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.component.TableLayoutUtils;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFiltersManager;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.filters.QuickFiltersHelper;
import com.ixderix.rf.filters.number.NumberSearchHelper;
import com.ixderix.rf.filters.text.TextSearchHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.helpers.LicensingHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.helpers.SpecialColsHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.ValidJqlHelper;
import com.ixderix.rf.stats.base.BaseValsHelper;
import com.ixderix.rf.stats.date.DateMappersHelper;
import com.ixderix.rf.stats.gauge.GaugeTypeHelper;
import com.ixderix.rf.stats.series.SeriesValsHelper;
import com.ixderix.rf.stats.split.SplitTypeHelper;
import com.ixderix.rf.stats.type.StatTypeHelper;
import com.ixderix.rf.stats.vals.CustomRatiosHelper;
import com.ixderix.rf.stats.vals.CustomValsHelper;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.util.rest.RequestCtx;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class PreferencesHelper {

    /**
     * Each of these fields is stored only to be handed on in makeValidator; no method here calls
     * them directly.
     */
    private final LicensingHelper licensingHelper;
    private final RichFiltersManager richFiltersManager;
    private final QrfSearchRequestManager searchRequestManager;
    /**
     * Host-provided Jira services, imported from the platform instead of being defined by the
     * plugin, together with projectManager below.
     */
    private final SearchHandlerManager searchHandlerManager;
    private final JqlDateSupport jqlDateSupport;
    private final TableLayoutUtils tableLayoutUtils;
    private final ColumnLayoutManager columnLayoutManager;
    private final PermissionsHelper permissionsHelper;
    private final GaugeTypeHelper gaugeTypeHelper;
    private final StatTypeHelper statTypeHelper;
    private final DateMappersHelper dateSearchHelper;
    private final SplitTypeHelper splitTypeHelper;
    private final BaseValsHelper baseValsHelper;
    private final StatValsHelper statValsHelper;
    private final SeriesValsHelper seriesValueHelper;
    private final FieldsHelper fieldsHelper;
    private final RichPluginsService pluginsService;
    private final ValidJqlHelper validJqlHelper;
    private final TextSearchHelper textSearchHelper;
    private final NumberSearchHelper numberSearchHelper;
    private final DynamicFiltersHelper dynamicFiltersHelper;
    private final QuickFiltersHelper filtersHelper;
    private final CustomValsHelper customValsHelper;
    private final SpecialColsHelper specialColsHelper;
    private final QueryHelper queryHelper;
    private final ProjectManager projectManager;

    /**
     * Spring supplies every argument once, when the component is created, and the stored fields
     * then serve every validator made afterwards. The parameter order differs from both the field
     * order and the PreferencesValidator argument order. A new service therefore has to be added
     * by name in the parameter list, the assignments, the fields and makeValidator.
     */
    @Autowired
    public PreferencesHelper(
        @JiraImport ProjectManager projectManager,
        @JiraImport SearchHandlerManager searchHandlerManager,
        @JiraImport JqlDateSupport jqlDateSupport,
        @JiraImport TableLayoutUtils tableLayoutUtils,
        @JiraImport ColumnLayoutManager columnLayoutManager,
        QrfSearchRequestManager searchRequestManager,
        RichFiltersManager richFiltersManager,
        RichPluginsService pluginsService,
        LicensingHelper licensingHelper,
        PermissionsHelper permissionsHelper,
        GaugeTypeHelper gaugeTypeHelper,
        StatTypeHelper statTypeHelper,
        DateMappersHelper dateSearchHelper,
        SplitTypeHelper splitTypeHelper,
        BaseValsHelper baseValsHelper,
        StatValsHelper statValsHelper,
        SeriesValsHelper seriesValueHelper,
        FieldsHelper fieldsHelper,
        ValidJqlHelper validJqlHelper,
        TextSearchHelper textSearchHelper,
        NumberSearchHelper numberSearchHelper,
        DynamicFiltersHelper dynamicFiltersHelper,
        QuickFiltersHelper filtersHelper,
        CustomValsHelper customValsHelper,
        CustomRatiosHelper customRatiosHelper,
        SpecialColsHelper specialColsHelper,
        QueryHelper queryHelper
    ) {
        this.licensingHelper = licensingHelper;
        this.richFiltersManager = richFiltersManager;
        this.searchRequestManager = searchRequestManager;
        this.searchHandlerManager = searchHandlerManager;
        this.jqlDateSupport = jqlDateSupport;
        this.tableLayoutUtils = tableLayoutUtils;
        this.columnLayoutManager = columnLayoutManager;
        this.permissionsHelper = permissionsHelper;
        this.gaugeTypeHelper = gaugeTypeHelper;
        this.statTypeHelper = statTypeHelper;
        this.dateSearchHelper = dateSearchHelper;
        this.splitTypeHelper = splitTypeHelper;
        this.baseValsHelper = baseValsHelper;
        this.statValsHelper = statValsHelper;
        this.seriesValueHelper = seriesValueHelper;
        this.fieldsHelper = fieldsHelper;
        this.pluginsService = pluginsService;
        this.validJqlHelper = validJqlHelper;
        this.textSearchHelper = textSearchHelper;
        this.numberSearchHelper = numberSearchHelper;
        this.dynamicFiltersHelper = dynamicFiltersHelper;
        this.filtersHelper = filtersHelper;
        this.customValsHelper = customValsHelper;
        this.specialColsHelper = specialColsHelper;
        this.queryHelper = queryHelper;
        this.projectManager = projectManager;
    }

    /**
     * Returns a new validator on every call. ctx is the only argument that changes between calls;
     * the rest are the shared services, passed positionally in the order the validator's
     * constructor expects.
     */
    public PreferencesValidator makeValidator(final RequestCtx ctx) {
        return new PreferencesValidator(
            ctx,
            this.licensingHelper,
            this.richFiltersManager,
            this.searchRequestManager,
            this.searchHandlerManager,
            this.permissionsHelper,
            this.gaugeTypeHelper,
            this.statTypeHelper,
            this.dateSearchHelper,
            this.splitTypeHelper,
            this.baseValsHelper,
            this.statValsHelper,
            this.seriesValueHelper,
            this.fieldsHelper,
            this.pluginsService,
            this.validJqlHelper,
            this.textSearchHelper,
            this.numberSearchHelper,
            this.dynamicFiltersHelper,
            this.filtersHelper,
            this.customValsHelper,
            this.queryHelper,
            this.specialColsHelper,
            this.projectManager,
            this.jqlDateSupport,
            this.tableLayoutUtils,
            this.columnLayoutManager
        );
    }
}
