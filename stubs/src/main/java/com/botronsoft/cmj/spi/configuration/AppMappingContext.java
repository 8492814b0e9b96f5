// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.botronsoft.cmj.spi.configuration;

import java.util.Optional;

public interface AppMappingContext {
    Optional<String> lookupMapping(String type, String sourceId);

    void recordMapping(String type, String sourceId, String targetId);
}
