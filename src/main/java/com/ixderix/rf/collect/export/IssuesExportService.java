/*
 * Assembles an IssuesExportResult for an issue export from the caller's query, queue, column
 * handlers and request context. It adds the injected Jira services, the base URL and a set of
 * display parameters. The overloads taking an unlimited flag or a requested count first resolve an
 * ExportLimit through ExportLimitsService for the context's user. They then delegate to the
 * overload that takes a ready ExportLimit.
 */
package com.ixderix.rf.collect.export;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.util.VelocityParamFactory;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.export.results.ExportColumnHandler;
import com.ixderix.rf.collect.export.results.IssuesExportResult;
import com.ixderix.rf.collect.table.TableResultsService;
import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class IssuesExportService {

    private static final Logger log = Utils.getLogger(IssuesExportService.class);

    /**
     * Media type of an XLSX workbook.
     */
    public static final String XLSX_MEDIA_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String TEMPLATES_MODULE_KEY = "qrf-server-soy-templates";
    public static final String TEMPLATES_MODULE_COMPLETE_KEY = "com.qotilabs.jira.rich-filters-plugin:qrf-server-soy-templates";
    public static final String TEMPLATES_NAMESPACE = "qotilabs.rf.excel";
    /**
     * Namespace with a trailing dot, for prefixing template names.
     */
    public static final String TEMPLATES_NAMESPACE_PREFIX = TEMPLATES_NAMESPACE + '.';
    public static final int SECONDS_PER_MINUTE = 60;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int HOURS_PER_DAY = 24;
    /**
     * 60 × 60 × 24 gives 86400 seconds in a day.
     */
    public static final int SECONDS_PER_DAY = SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY;

    private final SoyTemplateRenderer renderer;

    private final VelocityParamFactory velocityParamFactory;

    private final IssueFactory issueFactory;

    private final FieldLayoutManager fieldLayoutManager;

    private final ApplicationProperties appProperties;

    private final SearchHelper searchHelper;

    private final StatValsHelper statValsHelper;

    private final ExportLimitsService limitsService;

    private final TableResultsService resultsService;

    @Autowired
    public IssuesExportService(
            final @JiraImport SoyTemplateRenderer renderer,
            final @JiraImport VelocityParamFactory paramFactory,
            final @JiraImport IssueFactory issueFactory,
            final @JiraImport ApplicationProperties appProperties,
            final @JiraImport FieldLayoutManager fieldLayoutManager,
            final SearchHelper searchHelper,
            final StatValsHelper statValsHelper,
            final ExportLimitsService limitsService,
            final TableResultsService resultsService
    ) {
        this.renderer = renderer;
        this.velocityParamFactory = paramFactory;
        this.issueFactory = issueFactory;
        this.fieldLayoutManager = fieldLayoutManager;
        this.appProperties = appProperties;
        this.searchHelper = searchHelper;
        this.statValsHelper = statValsHelper;
        this.limitsService = limitsService;
        this.resultsService = resultsService;
    }


    /**
     * Does no limit checking itself; the given ExportLimit is handed on unchanged together with
     * the services and settings the result is built from.
     */
    public final IssuesExportResult getIssuesExportResult(
            final GadgetQuery gadgetQuery,
            final RichQueue currentQueue,
            final ExportLimitsService.ExportLimit exportLimit,
            final List<@NonNull ExportColumnHandler> columnHandlers,
            final GadgetRequestCtx<?> ctx,
            final Optional<IndexWarningBean> indexWarning
    ) {
        // Read on every call, so a changed base URL is picked up by later exports.
        final String jiraBaseUrl = Utils.nn(this.appProperties.getString("jira.baseurl"));
        // A new map per call, so one result never shares its parameter map with another.
        final Map<String, Object> displayParams = getDisplayParams();

        return new IssuesExportResult(
                columnHandlers,
                displayParams,
                this.renderer,
                this.issueFactory,
                this.fieldLayoutManager,
                this.searchHelper,
                this.resultsService,
                this.statValsHelper,
                jiraBaseUrl,
                gadgetQuery,
                currentQueue,
                exportLimit,
                indexWarning,
                ctx
        );
    }

    public final IssuesExportResult getIssuesExportResult(
            final GadgetQuery gadgetQuery,
            final RichQueue currentQueue,
            final boolean unlimited,
            final List<@NonNull ExportColumnHandler> columnHandlers,
            final GadgetRequestCtx<?> ctx,
            final Optional<IndexWarningBean> indexWarning
    ) {
        // The limit is resolved for ctx.user, so that user's group membership decides whether an
        // unlimited request is honoured.
        return getIssuesExportResult(gadgetQuery, currentQueue, this.limitsService.getExportLimit(unlimited, ctx.user), columnHandlers, ctx, indexWarning);
    }

    public final IssuesExportResult getIssuesExportResult(
            final GadgetQuery gadgetQuery,
            final RichQueue currentQueue,
            final @Nullable Integer userLimit,
            final List<@NonNull ExportColumnHandler> columnHandlers,
            final GadgetRequestCtx<?> ctx,
            final Optional<IndexWarningBean> indexWarning
    ) {
        // A null or negative userLimit falls back to the default limit inside getExportLimit.
        return getIssuesExportResult(gadgetQuery, currentQueue, this.limitsService.getExportLimit(userLimit, ctx.user), columnHandlers, ctx, indexWarning);
    }

    /**
     * The non-null default here covers only parameters and the return type.
     */
    @NonNullByDefault(value = {DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    private final Map<String, Object> getDisplayParams() {
        final Map<String, Object> params = new HashMap<>();
        // The defaults are added first, so the four flags below override any entries of the same
        // name.
        params.putAll(Utils.nn(this.velocityParamFactory.getDefaultVelocityParams()));
        params.put("nolink", true);
        params.put("textOnly", true);
        params.put("full_link", true);
        params.put("excel_view", true);

        // Each caller gets its own mutable HashMap.
        return params;
    }
}
