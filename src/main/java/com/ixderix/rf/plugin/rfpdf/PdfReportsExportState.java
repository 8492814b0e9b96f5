package com.ixderix.rf.plugin.rfpdf;

import com.ixderix.rf.plugin.RichPluginState;
import com.ixderix.rf.util.i18n.Msg;

/** Interface to manipulate/retrieve basic information about PDF report export
 * plugin state. See cache {@link PdfReportsExportBridge}. */
@SuppressWarnings("PMD.LongVariable")
public interface PdfReportsExportState extends RichPluginState<PdfReportsExport> {
    /** Default name key for Rich-Filters-PDF plugin name. */
    String DEFAULT_PLUGIN_NAME_KEY = "com.ixderix.qrf.plugin.rfpdf.name"; //$NON-NLS-1$
    /**
     * Fallback passed to getPluginNameMsg when resolving the PDF plugin's display name.
     */
    Msg DEFAULT_PLUGIN_NAME = Msg.of(DEFAULT_PLUGIN_NAME_KEY);
}
