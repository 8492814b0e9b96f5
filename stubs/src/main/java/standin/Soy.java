// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.soy.renderer.CustomSoyDataMapper;
import com.atlassian.soy.renderer.SoyDataMapper;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SoyValueConverter;
import com.google.template.soy.data.SoyValueProvider;
import com.google.template.soy.jbcsrc.api.SoySauce;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders Soy templates of a web-resource module (its {@code soy} resources), or of the host's own
 * status template. The data reaches the templates as the host hands it: maps and lists as Soy maps and lists,
 * an object as a record of its bean properties, each read when a template reads it; a value whose class
 * carries {@link CustomSoyDataMapper} through the plug-in's exported {@link SoyDataMapper} of that name.
 */
public final class Soy implements SoyTemplateRenderer {
    /**
     * Of the host's own web-resource modules, only this one has templates here. Any other module
     * key is looked up among the plug-in's modules through Host.soyLocations, so a template of any
     * other host module cannot be rendered.
     */
    private static final Map<String, List<String>> HOST_TEMPLATES =
            Map.of("jira.webresources:issue-statuses", List.of("standin/issue-statuses.soy"));
    private final Map<String, SoySauce> compiled = new ConcurrentHashMap<>();

    @Override
    public String render(String completeModuleKey, String templateName, Map<String, Object> data) {
        try {
            SoySauce templates = compiled.computeIfAbsent(completeModuleKey, this::compile);
            SoySauce.Renderer renderer = templates.renderTemplate(templateName).setData(soyMap(data));
            try {
                return renderer.renderHtml().get().getContent();
            } catch (IllegalStateException notHtml) {
                return templates.renderTemplate(templateName).setData(soyMap(data)).renderText().get();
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

    private static Map<String, SoyValueProvider> soyMap(Map<?, ?> map) {
        Map<String, SoyValueProvider> values = new LinkedHashMap<>();
        map.forEach((key, value) -> values.put(String.valueOf(key), soy(value)));
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static SoyValueProvider soy(Object value) {
        if (value instanceof Optional) {
            return soy(((Optional<?>) value).orElse(null));
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof SoyValueProvider) {
            return SoyValueConverter.INSTANCE.convert(value);
        }
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            CustomSoyDataMapper custom = type.getAnnotation(CustomSoyDataMapper.class);
            if (custom != null) {
                SoyDataMapper mapper = Host.exported(SoyDataMapper.class).stream()
                        .filter(m -> custom.value().equals(m.getName())).findFirst()
                        .orElseThrow(() -> new IllegalStateException("No SoyDataMapper named " + custom.value()));
                return soy(mapper.convert(value));
            }
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return SoyValueConverter.INSTANCE.convert(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return SoyValueConverter.INSTANCE.convert(((Number) value).doubleValue());
        }
        if (value instanceof Map) {
            return SoyValueConverter.INSTANCE.convert(soyMap((Map<?, ?>) value));
        }
        List<SoyValueProvider> items = new ArrayList<>();
        if (value instanceof Iterable) {
            ((Iterable<?>) value).forEach(item -> items.add(soy(item)));
            return SoyValueConverter.INSTANCE.convert(items);
        }
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(soy(Array.get(value, i)));
            }
            return SoyValueConverter.INSTANCE.convert(items);
        }
        if (value instanceof Enum) {
            return SoyValueConverter.INSTANCE.convert(((Enum<?>) value).name());
        }
        if (value.getClass().getName().startsWith("java.")) { // Instant, URI, Locale, Character...: their text
            return SoyValueConverter.INSTANCE.convert(value.toString());
        }
        Map<String, SoyValueProvider> properties = new LinkedHashMap<>();
        try {
            for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
                Method getter = property.getReadMethod();
                if (getter != null && getter.trySetAccessible()) {
                    properties.put(property.getName(), SoyValueConverter.INSTANCE.convertLazy(() -> soy(get(getter, value))));
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
        return SoyValueConverter.INSTANCE.convert(properties);
    }

    private static Object get(Method getter, Object bean) {
        try {
            return getter.invoke(bean);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot read " + getter.getName() + " of " + bean.getClass().getName(), e.getCause());
        }
    }
}
