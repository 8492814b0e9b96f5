/*
 * State of the PDF export plugin once its bridge has supplied a PDF writer; the object is both the
 * state, always ENABLED, and the exporter. Licence validity is asked again on each valid or
 * validate call, through a supplier found in the bridge parameters. makePdfDocument renders each
 * request with a Soy template into HTML and hands that HTML stream to the bridge's writer when the
 * returned file is written.
 */
package com.ixderix.rf.plugin.rfpdf;

import com.atlassian.plugin.PluginState;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.plugin.RichPluginLicenceException;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.writer.SelfWritingPdfFile;

import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

final class PdfReportsExportAvailable extends ReflectionToString
implements PdfReportsExportState, PdfReportsExport {
    private static final Logger log = Utils.getLogger(PdfReportsExportAvailable.class);

    private static final String TEMPLATES_MODULE_KEY = "qrf-server-soy-templates";
    /**
     * The complete key is plugin key, colon, module key, the form the Soy renderer takes as its
     * first argument.
     */
    private static final String TEMPLATES_MODULE_COMPLETE_KEY =
            "com.qotilabs.jira.rich-filters-plugin" + ':' + TEMPLATES_MODULE_KEY;
    private static final String TEMPLATES_NAMESPACE =
            "qotilabs.rf.pdf";
    private static final String TEMPLATES_NAMESPACE_PREFIX =
            TEMPLATES_NAMESPACE + '.';

    /** Key to look for license-related error key's supplier. */
    private static final String BK_LICENSE_ERROR_KEY_SUPPLIER =
            "license-error-key-supplier";

    private final Msg pluginName;
    private final Optional<String> pluginVersion;

    /**
     * Raw parameter map from the bridge field type; here only the licence error supplier is read
     * from it.
     */
    private final Map<String, ?> parameters;

    /** Takes the HTML documents and writes the PDF file to the output stream. */
    private final BiConsumer<OutputStream, Stream<String>> pdfExportProc;
    @SuppressWarnings("hiding")
    private final SoyTemplateRenderer soyRenderer;

    public PdfReportsExportAvailable(final Msg pluginName, final String pluginVersion,
            final BiConsumer<OutputStream, Stream<String>> pdfExportProc,
            final Map<String, ?> parameters,
            final SoyTemplateRenderer soyRenderer) {
        this.pluginName = pluginName;
        // Optional.of throws NullPointerException for a null version, so the version is always
        // present.
        this.pluginVersion = Optional.of(pluginVersion);
        this.pdfExportProc = pdfExportProc;
        this.parameters = parameters;
        this.soyRenderer = soyRenderer;
    }

    @Override
    public Msg getPluginName() {
        return pluginName;
    }

    @Override
    public Optional<String> getPluginVersion() {
        return pluginVersion;
    }

    @Override
    public Optional<PluginState> getPluginState() {
        return Optional.of(PluginState.ENABLED);
    }

    /** @return license error key, can return `null` for success */
    private @Nullable String errorKey() {
        // The supplier is called on each check rather than once at construction. Anything other
        // than a Supplier returning a non-blank String means no error.
        final Object errorChecker = parameters.get(BK_LICENSE_ERROR_KEY_SUPPLIER);
        if (errorChecker instanceof Supplier<?>) {
            final Object errorObj = ((Supplier<?>) errorChecker).get();
            if (errorObj instanceof String) {
                // should be error string key which is not empty
                final String errorKey = (String) errorObj;
                if (StringUtils.isNotBlank(errorKey)) {
                    return errorKey;
                }
            }
        }
        // no error reported
        return null;
    }

    @Override
    public Optional<PdfReportsExport> valid() {
        return null == errorKey() ? Optional.of(this) : Optional.empty();
    }

    @Override
    public PdfReportsExport validate() throws RichPluginException {
        final String errorKey = errorKey();
        if (null == errorKey) {
            return this;
        } else if (errorKey.startsWith("license.error.")) {
            throw new RichPluginLicenceException(errorKey, getPluginName());
        } else {
            throw new RichPluginException(errorKey, getPluginName());
        }
    }

    @Override
    public SelfWritingPdfFile makePdfDocument(final Stream<Supplier<SoyExportRequest>> requestSuppliers) {
        // Stream.map is lazy: no supplier or render runs until the writer consumes the stream. So
        // rendering happens inside the Writing PDF timing, and the returned file can be written
        // only once, since a stream can be consumed only once.
        final Stream<String> htmlSuppliers = requestSuppliers
                .map(requestSupplier -> {
                    final SoyExportRequest req = requestSupplier.get();
                    final String htmlString = Perf.getStr("Rendering SOY template",
                            () -> soyRenderer.render(
                                    TEMPLATES_MODULE_COMPLETE_KEY,
                                    /* templateName: */ TEMPLATES_NAMESPACE_PREFIX + req.soyTemplateName,
                                    req.soyTemplateParams));
                    log.trace("Rendered HTML string:\n--------------------\n{}\n====================", htmlString);
                    return htmlString;
                });

        // The returned file is a lambda on the output stream that passes the lazy HTML stream to
        // the bridge's writer.
        return os -> Perf.runStr("Writing PDF (multi-document)",
                () -> pdfExportProc.accept(os, htmlSuppliers));
    }
}
