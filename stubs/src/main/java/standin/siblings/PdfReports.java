// Stand-in for a sibling plug-in (not its code): written from the plug-in's bridge calls (plugin/rfpdf).
package standin.siblings;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.ixderix.rf.plugin.rfpdf.PdfReportsExportBridge;
import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The PDF reports plug-in: its bridge field type hands over a consumer that writes HTML documents as one PDF
 * (each from a new page) and a licence check through the host's licence manager.
 */
final class PdfReports extends Sibling {
    PdfReports(PluginLicenseManager licences) {
        super(PdfReportsExportBridge.RFPDF_PLUGIN_KEY, "Rich Filters PDF Reports", "1.0.0");
        Map<String, Object> parameters = Map.of(
                "output-stream-and-html-stream-biconsumer", (BiConsumer<OutputStream, Stream<String>>) PdfReports::write,
                "license-error-key-supplier", licenceErrorKey(licences));
        addFieldType(PdfReportsExportBridge.BRIDGE_FIELD_TYPE_COMPLETE_KEY, () -> parameters);
    }

    private static void write(OutputStream out, Stream<String> documents) {
        try (PDDocument pdf = new PDDocument()) {
            for (String html : (Iterable<String>) documents::iterator) {
                PdfRendererBuilder builder = new PdfRendererBuilder();
                builder.usePDDocument(pdf);
                builder.withHtmlContent(html, null);
                try (PdfBoxRenderer renderer = builder.buildPdfRenderer()) {
                    renderer.layout();
                    renderer.createPDFWithoutClosing();
                }
            }
            pdf.save(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
