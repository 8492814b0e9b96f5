/*
 * Checks how the bridges to the three sibling plug-ins (PDF export, service desk dashboards, time
 * tracking dashboards) report their state. The host starts with no sibling installed, so the PDF
 * export endpoint answers 403 with the "not-installed" text, and each bridge state is empty and
 * fails validation. After the siblings are installed as disabled, an unrelated refresh event
 * changes nothing. One refresh event per sibling key then makes every bridge report DISABLED, and
 * the export endpoint switches to the "not-enabled" text.
 */
package com.ixderix.rf.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.plugin.api.RichPluginRefreshEvent;
import com.ixderix.rf.plugin.rfpdf.PdfReportsExportBridge;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboardsBridge;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboardsBridge;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Plugins;
import standin.TestHost;

/** The bridges to the sibling plug-ins: absent siblings are "not installed" until a refresh event makes a bridge look again. */
class RichPluginsServiceTest {
    /**
     * Keys of the three siblings; each one is installed and later named by its own refresh event.
     */
    private static final List<String> SIBLINGS = List.of(PdfReportsExportBridge.RFPDF_PLUGIN_KEY,
            ServiceDeskDashboardsBridge.RFSDD_PLUGIN_KEY, TimeTrackingDashboardsBridge.RFTTD_PLUGIN_KEY);

    @Test
    void absentSiblingsAreNotInstalledAndRefreshEventsRedetectThem() throws Exception {
        // The empty sibling setting starts the host with none of the siblings installed.
        try (TestHost host = TestHost.start(true, "")) {
            // The req parameter is the URL-encoded empty JSON object; the request fails on the
            // missing sibling before the request body matters.
            HttpResponse<String> pdf = host.call("GET", "/gadgets/counter/export-counter?req=%7B%7D", "admin", null);
            assertEquals(403, pdf.statusCode());
            assertEquals(pdfError("com.ixderix.qrf.plugin.not-installed", null), pdf.body());

            RichPluginsService service = Host.pluginContext().getBean(RichPluginsService.class);
            // Suppliers call the getter anew on each check, so the state read after a refresh
            // event is the bridge's current one.
            List<Supplier<RichPluginState<?>>> states = List.of(service::getPdfReportsExportState,
                    service::getServiceDeskDashboardsState, service::getTimeTrackingDashboardsState);
            for (Supplier<RichPluginState<?>> state : states) {
                // A missing sibling gives no validity result and no plug-in state at all, rather
                // than a disabled one.
                assertEquals(Optional.empty(), state.get().valid());
                assertEquals(Optional.empty(), state.get().getPluginState());
                assertThrows(RichPluginException.class, state.get()::validate);
            }

            // the siblings get installed, disabled: the bridges keep their state until told to refresh
            SIBLINGS.forEach(key -> ComponentAccessor.getComponent(Plugins.class).install(disabled(key)));
            EventPublisher events = Host.pluginContext().getBean(EventPublisher.class);
            // A refresh naming a foreign key must not make any bridge look again.
            events.publish(new RichPluginRefreshEvent("com.example.other"));
            states.forEach(state -> assertEquals(Optional.empty(), state.get().getPluginState()));
            SIBLINGS.forEach(key -> events.publish(new RichPluginRefreshEvent(key)));
            for (Supplier<RichPluginState<?>> state : states) {
                // The installed sibling's DISABLED state is now seen, and validation still throws
                // because it is not enabled.
                assertEquals(Optional.of(PluginState.DISABLED), state.get().getPluginState());
                assertThrows(RichPluginException.class, state.get()::validate);
            }
            // The disabled sibling's name is its key, so the "not-enabled" text carries the key
            // instead of the default i18n name.
            assertEquals(pdfError("com.ixderix.qrf.plugin.not-enabled", PdfReportsExportBridge.RFPDF_PLUGIN_KEY),
                    host.call("GET", "/gadgets/counter/export-counter?req=%7B%7D", "admin", null).body());
        }
    }

    /**
     * An installed sibling with version 3.0.0, its key as its name, the DISABLED state and no
     * module descriptors.
     */
    private static Plugin disabled(String key) {
        return new Plugin() {
            public String getKey() { return key; }
            public String getName() { return key; }
            public String getI18nNameKey() { return null; }
            public PluginInformation getPluginInformation() { return new PluginInformation("3.0.0"); }
            public PluginState getPluginState() { return PluginState.DISABLED; }
            public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) { return null; }
        };
    }

    /** The plug-in's error body for the PDF sibling, its text read from the host's i18n by key; name null: the default name. */
    private static String pdfError(String key, String name) {
        // The expected text uses the English bundle, which the response body must match.
        I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(Locale.ENGLISH);
        String pluginName = name != null ? name : i18n.getText("com.ixderix.qrf.plugin.rfpdf.name");
        // The body is built by concatenation, so it matches only while the message needs no JSON
        // escaping.
        return "{\"errorMessages\":[\"" + i18n.getText(key, pluginName) + "\"]}";
    }
}
