// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.query.Query;
import com.botronsoft.cmj.spi.annotations.handlers.ConfigurationManagerSpiHandler;
import com.botronsoft.cmj.spi.annotations.handlers.DashboardGadgets;
import com.botronsoft.cmj.spi.annotations.handlers.HandlesDashboardGadget;
import com.botronsoft.cmj.spi.configuration.AppMappingContext;
import com.botronsoft.cmj.spi.configuration.ConfigurationReferenceCollector;
import com.botronsoft.cmj.spi.configuration.ConfigurationReferenceLookup;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.ImportMode;
import com.botronsoft.cmj.spi.configuration.gadget.DashboardGadgetHandler;
import com.botronsoft.cmj.spi.configuration.global.GlobalConfigurationHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.aop.support.AopUtils;

/**
 * The configuration-manager app of the host. Its handlers are the plug-in's beans whose classes are annotated
 * {@code @ConfigurationManagerSpiHandler}. An export takes the configuration of each global configuration handler
 * and the user prefs of the dashboard gadgets whose spec a gadget handler names, with the references they collect
 * (by kind and id). An import maps those references to the target, this instance, then hands the configurations
 * and the gadget prefs back to the handlers in the mode, with one mapping context for the whole import.
 */
public final class ConfigurationManager {
    /** An export: configurations by handler class, gadget specs and prefs by gadget id, references by "kind:id". */
    public static final class Snapshot {
        public final Map<String, String> configurations = new LinkedHashMap<>();
        public final Map<Long, String> gadgetSpecs = new LinkedHashMap<>();
        public final Map<Long, Map<String, String>> gadgetPrefs = new LinkedHashMap<>();
        public final Map<String, Object> references = new LinkedHashMap<>();
    }

    /** An import: the mappings recorded, by "type:sourceId", and the gadgets' imported prefs by gadget id. */
    public static final class Imported {
        public final Map<String, String> mappings = new HashMap<>();
        public final Map<Long, Map<String, String>> gadgetPrefs = new LinkedHashMap<>();
    }

    public Snapshot export() {
        Snapshot out = new Snapshot();
        ConfigurationReferenceCollector collector = new ConfigurationReferenceCollector() {
            public void collectField(String id, Field field) { out.references.put("field:" + id, field); }
            public void collectQuery(String id, Query query) { out.references.put("query:" + id, query); }
            public void collectSearchRequest(String id, SearchRequest filter) { out.references.put("filter:" + id, filter); }
            public void collectUser(String id, ApplicationUser user) { out.references.put("user:" + id, user); }
        };
        ExportContext context = () -> collector;
        for (GlobalConfigurationHandler handler : handlers(GlobalConfigurationHandler.class)) {
            handler.exportConfiguration(context).ifPresent(json -> out.configurations.put(name(handler), json));
        }
        Map<String, DashboardGadgetHandler> gadgetHandlers = gadgetHandlers();
        PortletConfigurationManager gadgets = ComponentAccessor.getComponent(PortletConfigurationManager.class);
        ComponentAccessor.getComponent(PortalPageManager.class).getAll().foreach(page -> {
            gadgets.getByPortalPage(page.getId()).forEach(gadget -> {
                String uri = gadget.getOpenSocialSpecUri().map(Object::toString).getOrNull();
                DashboardGadgetHandler handler = gadgetHandlers.get(uri);
                if (handler != null) {
                    out.gadgetSpecs.put(gadget.getId(), uri);
                    out.gadgetPrefs.put(gadget.getId(), handler.transformUserPreferencesForExport(uri, gadget.getUserPrefs(), context));
                }
            });
        });
        return out;
    }

    public Imported importSnapshot(Snapshot in, ImportMode mode) {
        Map<String, Object> target = onTarget(in.references);
        Imported out = new Imported();
        ConfigurationReferenceLookup lookup = new ConfigurationReferenceLookup() {
            public Optional<Field> lookupField(String id) { return Optional.ofNullable((Field) target.get("field:" + id)); }
            public Optional<Query> lookupQuery(String id) { return Optional.ofNullable((Query) target.get("query:" + id)); }
            public Optional<SearchRequest> lookupSearchRequest(String id) { return Optional.ofNullable((SearchRequest) target.get("filter:" + id)); }
            public Optional<ApplicationUser> lookupUser(String id) { return Optional.ofNullable((ApplicationUser) target.get("user:" + id)); }
        };
        AppMappingContext mappings = new AppMappingContext() {
            public Optional<String> lookupMapping(String type, String id) { return Optional.ofNullable(out.mappings.get(type + ":" + id)); }
            public void recordMapping(String type, String id, String targetId) { out.mappings.put(type + ":" + id, targetId); }
        };
        ImportContext context = new ImportContext() {
            public ImportMode getImportMode() { return mode; }
            public ConfigurationReferenceLookup getReferenceLookup() { return lookup; }
            public AppMappingContext getAppMappingContext() { return mappings; }
        };
        for (GlobalConfigurationHandler handler : handlers(GlobalConfigurationHandler.class)) {
            String json = in.configurations.get(name(handler));
            if (json != null) {
                handler.importConfiguration(json, context);
            }
        }
        Map<String, DashboardGadgetHandler> gadgetHandlers = gadgetHandlers();
        in.gadgetSpecs.forEach((id, uri) -> out.gadgetPrefs.put(id,
                gadgetHandlers.get(uri).transformUserPreferencesForImport(uri, new HashMap<>(in.gadgetPrefs.get(id)), context)));
        return out;
    }

    /** The target's own objects for the references (queries carry over as they are); those it lacks are left out. */
    private static Map<String, Object> onTarget(Map<String, Object> references) {
        FieldManager fields = ComponentAccessor.getComponent(FieldManager.class);
        UserManager users = ComponentAccessor.getComponent(UserManager.class);
        SearchRequestManager filters = ComponentAccessor.getComponent(SearchRequestManager.class);
        Map<String, Object> found = new HashMap<>();
        references.forEach((key, source) -> {
            Object target = source instanceof Field ? fields.getField(((Field) source).getId())
                    : source instanceof ApplicationUser ? users.getUserByKey(((ApplicationUser) source).getKey())
                    : source instanceof SearchRequest ? filters.getSearchRequestById(((SearchRequest) source).getId())
                    : source;
            if (target != null) {
                found.put(key, target);
            }
        });
        return found;
    }

    /** The gadget handlers by the spec URIs their {@code @DashboardGadgets} name. */
    private static Map<String, DashboardGadgetHandler> gadgetHandlers() {
        Map<String, DashboardGadgetHandler> byUri = new HashMap<>();
        for (DashboardGadgetHandler handler : handlers(DashboardGadgetHandler.class)) {
            DashboardGadgets gadgets = AopUtils.getTargetClass(handler).getAnnotation(DashboardGadgets.class);
            for (HandlesDashboardGadget gadget : gadgets == null ? new HandlesDashboardGadget[0] : gadgets.value()) {
                byUri.put(gadget.URI(), handler);
            }
        }
        return byUri;
    }

    /** The plug-in's beans of the type whose classes are annotated {@code @ConfigurationManagerSpiHandler}. */
    private static <T> List<T> handlers(Class<T> type) {
        return Host.beans(type, ConfigurationManagerSpiHandler.class);
    }

    private static String name(Object handler) {
        return AopUtils.getTargetClass(handler).getName();
    }
}
