// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.botronsoft.cmj.spi.configuration.gadget;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import java.util.Map;

public interface DashboardGadgetHandler {
    Map<String, String> transformUserPreferencesForExport(String uri, Map<String, String> prefs, ExportContext exportContext);

    Map<String, String> transformUserPreferencesForImport(String uri, Map<String, String> prefs, ImportContext importContext);
}
