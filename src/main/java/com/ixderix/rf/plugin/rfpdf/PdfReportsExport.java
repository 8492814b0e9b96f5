package com.ixderix.rf.plugin.rfpdf;

import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.writer.SelfWritingPdfFile;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Export API of the PDF plugin; obtained from the state's valid() or validate() only after the
 * licence check passes.
 */
@NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
public interface PdfReportsExport {
    /** @return the plugin name for information purposes */
    Msg getPluginName();

    /** @return the plugin version; may be empty for unknown version */
    Optional<String> getPluginVersion();

    /** @param requests suppliers of the export requests, one per rendered
     *                  document part
     * @return the PDF report file */
    SelfWritingPdfFile makePdfDocument(Stream<Supplier<SoyExportRequest>> requests);
}
