// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.botronsoft.cmj.spi.configuration.global;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import java.util.Optional;

public interface GlobalConfigurationHandler {
    Optional<String> exportConfiguration(ExportContext exportContext);

    void importConfiguration(String json, ImportContext importContext);

    void deleteConfiguration();
}
