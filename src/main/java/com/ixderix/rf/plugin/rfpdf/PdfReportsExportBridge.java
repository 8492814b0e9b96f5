/*
 * Finds the Rich-Filters-PDF-Reports plugin and turns what it exposes into a
 * PdfReportsExportState, kept in a Jira cached reference. The state is built by
 * makePdfReportsExportingState on the first get after a reset. Plugin and module events of that
 * plugin, refresh events for its key, licence changes, plugin configuration updates and Jira cache
 * clears each reset the cache. Registration and a reset happen at bean start; unregistration and a
 * reset happen at destroy.
 */
package com.ixderix.rf.plugin.rfpdf;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CachedReference;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.license.LicenseChangedEvent;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.events.PluginEvent;
import com.atlassian.plugin.event.events.PluginModuleEvent;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.ixderix.rf.config.app.PluginConfigUpdatedEvent;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.api.RichPluginRefreshEvent;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/** The connector class to the Rich-Filters-PDF-Reports Jira plugin. */
@JiraComponent
@Profile("jira")
public final class PdfReportsExportBridge implements InitializingBean, DisposableBean {
    /** Bridged API key for license check error. */
    private static final String LICENSE_ERROR_KEY = "license-error-key";

    /** Plugin key of the Rich-Filters-PDF-Reports plugin. */
    public static final String RFPDF_PLUGIN_KEY =
            "com.qotilabs.jira.rich-filters-pdf-reports";
    /** Module key of the bridge custom field type. */
    public static final String BRIDGE_FIELD_TYPE_KEY = "rf-pdf";
    /** Complete module key of the bridge custom field type. */
    public static final String BRIDGE_FIELD_TYPE_COMPLETE_KEY =
            RFPDF_PLUGIN_KEY + ":" + BRIDGE_FIELD_TYPE_KEY;

    /** Bridged API input key for PDF-creating BiConsumer entry. */
    private static final String BK_OUTPUT_STREAM_AND_HTML_STREAM_BI_CONSUMER =
            "output-stream-and-html-stream-biconsumer";

    private static final Logger log = Utils.getLogger(PdfReportsExportBridge.class);

    private final EventPublisher eventPublisher;
    private final PluginAccessor pluginAccessor;
    private final SoyTemplateRenderer soyRenderer;

    /**
     * Shared through the cache manager under a fixed name, with this bridge's builder as loader
     * and the Utils settings object.
     */
    private final CachedReference<PdfReportsExportState> cachedPdfReportsExportingState;

    /** Creates a new bridge object. */
    @Autowired
    public PdfReportsExportBridge(@JiraImport final EventPublisher eventPublisher,
            @JiraImport final PluginAccessor pluginAccessor,
            @JiraImport final SoyTemplateRenderer soyRenderer,
            @JiraImport final CacheManager cacheManager) {
        this.eventPublisher = eventPublisher;
        this.pluginAccessor = pluginAccessor;
        this.soyRenderer = soyRenderer;

        this.cachedPdfReportsExportingState = cacheManager
                .getCachedReference("com.qotilabs.jira.rich-filters-plugin:pdfReportsState",
                        this::makePdfReportsExportingState, Utils.CACHED_REF_SETTINGS_AW_1H);
    }

    @Override
    public void afterPropertiesSet() {
        // Registering makes the listener methods below receive events; the reset makes the next
        // get rebuild the state with this bean's accessors.
        eventPublisher.register(this);
        resetCachedPdfReportsExportingState();
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
        // Drops the cached state, which holds the renderer and the other plugin's writer.
        resetCachedPdfReportsExportingState();
    }

    @EventListener
    public void onPluginEvent(final PluginEvent event) {
        // Only events of the PDF plugin reset the state; events of other plugins are ignored.
        if (RFPDF_PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            log.debug("RFPDF plugin event, resetting accessor: {}", event);
            resetCachedPdfReportsExportingState();
        }
    }

    @EventListener
    public void onPluginModuleEvent(final PluginModuleEvent event) {
        if (RFPDF_PLUGIN_KEY.equals(event.getModule().getPluginKey())) {
            log.debug("RFPDF plugin module event, resetting accessor: {}", event);
            resetCachedPdfReportsExportingState();
        }
    }

    @EventListener
    public void onRichPluginRefreshEvent(final RichPluginRefreshEvent event) {
        if (RFPDF_PLUGIN_KEY.equals(event.getRichPluginKey())) {
            log.debug("Rich plugin refresh event, resetting accessor: {}", event);
            resetCachedPdfReportsExportingState();
        }
    }

    @EventListener
    public void onLicenseChangedEvent(final LicenseChangedEvent event) {
        // Resets for any licence event, since the licence error key is read only when the state is
        // built.
        log.debug("Jira license changed event, resetting accessor: {}", event);
        resetCachedPdfReportsExportingState();
    }

    @EventListener
    public void onPluginConfigUpdatedEvent(final PluginConfigUpdatedEvent event) {
        log.debug("Plugin configuration updated event, resetting accessor: {}", event);
        resetCachedPdfReportsExportingState();
    }

    @EventListener
    public void onClearCacheEvent(final ClearCacheEvent event) {
        log.debug("Jira clear cache event, resetting accessor: {}", event);
        resetCachedPdfReportsExportingState();
    }

    /** Retrieves `PdfReportsExportState` representing the current state of the
     * Rich-Filters-PDF-Reports plugin.
     * @return state of plugin */
    public PdfReportsExportState getPdfReportsExportingState() {
        // Builds the state on the first call after a reset; later calls return the cached object
        // until the cache drops it.
        return cachedPdfReportsExportingState.get();
    }

    /**
     * Checks in order and returns the first failure as an unavailable state: not installed, not
     * enabled, no custom field type module under rf-pdf, empty parameter map, licence error key
     * present, and no BiConsumer writer entry. Only when every check passes is an available state
     * built.
     */
    private PdfReportsExportState makePdfReportsExportingState() {
        final Plugin plugin = pluginAccessor.getPlugin(RFPDF_PLUGIN_KEY);

        if (null == plugin) {
            return PdfReportsExportUnavailable.notInstalled();
        }

        final Msg name = RichPluginsService.getPluginNameMsg(plugin,
                PdfReportsExportState.DEFAULT_PLUGIN_NAME);
        final String version = Utils.nn(plugin.getPluginInformation().getVersion());
        @SuppressWarnings("null")
        final PluginState state = Utils.nn(plugin.getPluginState());

        if (state != PluginState.ENABLED) {
            return PdfReportsExportUnavailable.notEnabled(name, version, state);
        }

        // ok
        final CustomFieldType<?, ?> customFieldType;

        try {
            // Any exception while fetching the module becomes an unavailable state carrying its
            // message, so such failures do not escape the cache loader.
            customFieldType = Optional.ofNullable(plugin.getModuleDescriptor(BRIDGE_FIELD_TYPE_KEY))
                    .filter(CustomFieldTypeModuleDescriptor.class::isInstance)
                    .map(CustomFieldTypeModuleDescriptor.class::cast)
                    .map(ModuleDescriptor::getModule)
                    .orElse(null);
        } catch (final Exception e) {
            log.warn("Unexpected exception", e);
            return PdfReportsExportUnavailable.unavailable(name, version, state,
                    "Bridge field type access error: " + e.getMessage());
        }

        if (null == customFieldType) {
            return PdfReportsExportUnavailable.unavailable(name, version, state,
                    "Bridge field type not available");
        }

        // ok
        try {
            // The other plugin's custom field type serves as the API: its velocity parameters,
            // asked for with null issue, field and layout item, carry the bridge entries.
            final Map<String, ?> parameters = customFieldType.getVelocityParameters(null, null, null);
            log.debug("Received parameters map from bridge plugin: {}", parameters);

            if (MapUtils.isEmpty(parameters)) {
                return PdfReportsExportUnavailable.unavailable(name, version, state,
                        "No bridge parameters received.");
            }

            // A non-null value must be a String; otherwise the cast throws and the catch below
            // reports a parameter access error.
            final String licenseErrorKey = (String) parameters.get(LICENSE_ERROR_KEY);
            if (null != licenseErrorKey) {
                return PdfReportsExportUnavailable.licenseError(name, licenseErrorKey, version, state);
            }

            // operational
            @SuppressWarnings("unchecked")
            final BiConsumer<OutputStream, Stream<String>> pdfExportProc =
                    (BiConsumer<OutputStream, Stream<String>>) Optional.ofNullable(
                            parameters.get(BK_OUTPUT_STREAM_AND_HTML_STREAM_BI_CONSUMER))
                    .filter(BiConsumer.class::isInstance)
                    .map(BiConsumer.class::cast)
                    .orElse(null);

            // Only the raw BiConsumer type was checked above, not its type arguments; a missing or
            // non-BiConsumer entry ends here as unavailable.
            if (null == pdfExportProc) {
                return PdfReportsExportUnavailable.unavailable(name, version, state,
                        "Did not receive input-and-HTML-stream-to-PDF consumer from bridge");
            }

            // The whole parameter map is kept so the available state can ask the licence supplier
            // again later.
            return new PdfReportsExportAvailable(name, version, pdfExportProc, parameters, soyRenderer);
        } catch (final Exception e) {
            log.warn("Unexpected exception", e);
            return PdfReportsExportUnavailable.unavailable(name, version, state,
                    "Bridge parameters access error: " + e.getMessage());
        }
    }

    /** Drops the cached report exporting state. */
    protected void resetCachedPdfReportsExportingState() {
        // Reset only discards the value; the next get calls makePdfReportsExportingState again.
        cachedPdfReportsExportingState.reset();
    }
}
