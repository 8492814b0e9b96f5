// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.jbcsrc.api.SoySauce;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders Soy templates of a web-resource module (its {@code soy} resources), or of the host's own
 * status template; the data is turned into maps and lists first.
 */
public final class Soy implements SoyTemplateRenderer {
    private static final Map<String, List<String>> HOST_TEMPLATES =
            Map.of("jira.webresources:issue-statuses", List.of("standin/issue-statuses.soy"));
    private final Map<String, SoySauce> compiled = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    @SuppressWarnings("unchecked")
    public String render(String completeModuleKey, String templateName, Map<String, Object> data) {
        try {
            SoySauce templates = compiled.computeIfAbsent(completeModuleKey, this::compile);
            SoySauce.Renderer renderer = templates.renderTemplate(templateName).setData(mapper.convertValue(data, Map.class));
            try {
                return renderer.renderHtml().get().getContent();
            } catch (IllegalStateException notHtml) {
                return templates.renderTemplate(templateName).setData(mapper.convertValue(data, Map.class)).renderText().get();
            }
        } catch (RuntimeException e) {
            throw new SoyException("Cannot render " + templateName + " of " + completeModuleKey, e);
        }
    }

    private SoySauce compile(String completeModuleKey) {
        List<String> locations = HOST_TEMPLATES.get(completeModuleKey);
        if (locations == null) {
            locations = Host.soyLocations(completeModuleKey);
        }
        SoyFileSet.Builder files = SoyFileSet.builder();
        for (String location : locations) {
            files.add(Soy.class.getClassLoader().getResource(location), location);
        }
        return files.build().compileTemplates();
    }
}
