/*
 * Builds the export settings JSON for a dashboard web resource. All lookups run only when the
 * returned Jsonable is written, not when get() is called. A generator from the shared mapper
 * writes one object into the given writer. It holds a "pdf" flag, the absolute limit with the
 * unlimited-group details for the logged-in user, and the default limit.
 */
package com.ixderix.rf.web.data;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.json.marshal.Jsonable;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.ixderix.rf.collect.export.ExportLimitsService;
import com.ixderix.rf.helpers.LicensingHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.json.ObjectMapperFactory;
import com.ixderix.rf.util.json.QotiJsonGenerator;
import com.ixderix.rf.util.json.QotiObjectMapper;

import java.io.Writer;
import java.util.OptionalInt;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public final class DashboardExportDataProvider implements WebResourceDataProvider {
    private static final Logger log = Utils.getLogger(DashboardExportDataProvider.class);

    final private JiraAuthenticationContext authCtx;
    final private GroupManager groupManager;
    final private ExportLimitsService limitsService;
    final private LicensingHelper licensingHelper;
    final private RichPluginsService pluginsService;
    final private QotiObjectMapper mapper;

    @Autowired
    public DashboardExportDataProvider(final @JiraImport JiraAuthenticationContext authCtx,
                                       final @JiraImport GroupManager groupManager,
                                       final ExportLimitsService exportLimitsService,
                                       final LicensingHelper licensingHelper,
                                       final RichPluginsService pluginsService) {
        this.authCtx = authCtx;
        this.groupManager = groupManager;
        this.limitsService = exportLimitsService;
        this.licensingHelper = licensingHelper;
        this.pluginsService = pluginsService;

        // One mapper is created and configured here and shared by every later get() call; each
        // write asks it for a fresh generator over that call's writer.
        mapper = ObjectMapperFactory.getObjectMapper();
        mapper.withAutoCloseTargetFalse();
    }

    @Override
    public Jsonable get() {

        // The license, limits and group lookups run each time the framework writes this value, so
        // they reflect the request being rendered.
        return (Writer writer) -> {
            try (QotiJsonGenerator json = mapper.getJsonGenerator(writer/*NB: OutputStream is not used */)) {

                json.useDefaultPrettyPrinter();
                json.writeStartObject();

                // Both checks must pass for "pdf" to be true; the && short-circuits, so the PDF
                // export state is not queried at all when the license check fails.
                final boolean enabled = licensingHelper.isPluginLicenseValid() &&
                                        pluginsService.getPdfReportsExportState().valid().isPresent();
                json.writeBooleanField("pdf", enabled);

                final OptionalInt absoluteLimit = limitsService.getAbsoluteLimit();
                final OptionalInt defaultLimit = limitsService.getDefaultLimit();

                // Group details are written only under an absolute limit and only for a logged-in
                // user. Example: absolute 1000, default 100, user outside group "g" gives pdf,
                // absoluteLimit 1000, unlimitedGroup "g" and defaultLimit 100, with no
                // unlimitedAllowed field. An anonymous user gets no group fields.
                if (absoluteLimit.isPresent()) {
                    json.writeNumberField("absoluteLimit", absoluteLimit.getAsInt());

                    final ApplicationUser loggedInUser = authCtx.getLoggedInUser();
                    if (null != loggedInUser) {
                        final String unlimitedGroup = limitsService.getUnlimitedGroupName().orElse(null);
                        if (null != unlimitedGroup) {
                            // A RuntimeException from the group check is logged and swallowed so
                            // defaultLimit is still written; "unlimitedGroup" may already be out
                            // while "unlimitedAllowed" is then missing. Missing "unlimitedAllowed"
                            // means not allowed, since false is never written.
                            try {
                                json.writeStringField("unlimitedGroup", unlimitedGroup);
                                if (groupManager.isUserInGroup(loggedInUser, unlimitedGroup)) {
                                    json.writeBooleanField("unlimitedAllowed", true);
                                }
                            } catch (RuntimeException e) {
                                log.warn("Unexpected exception", e);
                            }
                        }
                    }
                }

                // The default limit is written independently of the absolute limit, so either,
                // both or neither may appear.
                if (defaultLimit.isPresent()) {
                    json.writeNumberField("defaultLimit", defaultLimit.getAsInt());
                }
            }
        };
    }
}
