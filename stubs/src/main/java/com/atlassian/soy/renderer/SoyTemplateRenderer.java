// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    String render(String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;
}
