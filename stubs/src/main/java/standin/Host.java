// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.jaxrs.JsonMappingExceptionMapper;
import org.codehaus.jackson.jaxrs.JsonParseExceptionMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stand-in host's plug-in system: the plug-in's current Spring context, its registered
 * modules, the REST server and the ActiveObjects of its {@code ao} module.
 */
public final class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    private static final Map<String, Module> modules = new ConcurrentHashMap<>();
    private static volatile ApplicationContext pluginContext;
    private static volatile ActiveObjects activeObjects;
    private static volatile int port;
    private static volatile Consumer<String> signIn = user -> { };

    private Host() {
    }

    /** Port of the REST server and the action run with the user name of each request (null: anonymous). */
    public static void configure(int restPort, Consumer<String> requestUser) {
        port = restPort;
        signIn = requestUser;
    }

    public static void setPluginContext(ApplicationContext context) {
        pluginContext = context;
    }

    /** The plug-in's current Spring context (its child context once started). */
    public static ApplicationContext pluginContext() {
        return pluginContext;
    }

    /** The ActiveObjects of the registered {@code ao} module. */
    public static ActiveObjects activeObjects() {
        ActiveObjects ao = activeObjects;
        if (ao == null) {
            throw new IllegalStateException("No ao module is registered");
        }
        return ao;
    }

    /**
     * The plug-in's beans that it exports as services ({@code @ExportAsService}) of the type, as the host's
     * frameworks find them in the service registry; none while the plug-in is not started.
     */
    public static <T> List<T> exported(Class<T> type) {
        return beans(type, ExportAsService.class);
    }

    /** The plug-in's beans of the type whose classes carry the annotation; none while the plug-in is not started. */
    static <T> List<T> beans(Class<T> type, Class<? extends Annotation> annotation) {
        ApplicationContext context = pluginContext;
        if (context == null) {
            return List.of();
        }
        List<T> found = new ArrayList<>();
        for (T bean : BeanFactoryUtils.beansOfTypeIncludingAncestors(context, type).values()) {
            if (AopUtils.getTargetClass(bean).isAnnotationPresent(annotation)) {
                found.add(bean);
            }
        }
        return found;
    }

    public static ModuleDescriptor<?> getModuleDescriptor(String key) {
        return modules.get(key);
    }

    /** Signs the user in on this thread as a request would (null: anonymous); for driving modules in tests. */
    public static void signIn(String user) {
        signIn.accept(user);
    }

    /** Class-path locations of the {@code soy} resources of a registered web-resource module. */
    static List<String> soyLocations(String completeModuleKey) {
        Module module = modules.get(completeModuleKey.substring(completeModuleKey.indexOf(':') + 1));
        if (module == null || !module.getCompleteKey().equals(completeModuleKey)) {
            throw new IllegalArgumentException("No module " + completeModuleKey);
        }
        List<String> locations = new ArrayList<>();
        for (Node n = module.element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "soy".equals(((Element) n).getAttribute("type"))) {
                locations.add(((Element) n).getAttribute("location"));
            }
        }
        return locations;
    }

    /** Registers one module element of the plug-in's module XML; the result undoes it. */
    public static Runnable register(Plugin plugin, Element element) {
        String type = element.getTagName();
        String key = element.getAttribute("key");
        Runnable undo = () -> { };
        if ("ao".equals(type)) {
            List<Class<?>> entities = new ArrayList<>();
            for (String name : children(element, "entity")) {
                entities.add(load(name));
            }
            List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
            for (String name : children(element, "upgradeTask")) {
                tasks.add((ActiveObjectsUpgradeTask) create(load(name)));
            }
            activeObjects = new standin.ao.StandinActiveObjects(entities, tasks);
            undo = () -> activeObjects = null;
        } else if ("rest".equals(type)) {
            undo = startRest("/rest" + element.getAttribute("path") + "/" + element.getAttribute("version"),
                    children(element, "package"));
        }
        Module module = new Module(plugin, element);
        modules.put(key, module);
        log.info("Registered {} module {}", type, module.getCompleteKey());
        Runnable undoType = undo;
        return () -> {
            modules.remove(key);
            undoType.run();
            log.info("Unregistered {} module {}", type, module.getCompleteKey());
        };
    }

    /** An instance of a plug-in class, autowired from the plug-in's context. */
    static Object create(Class<?> type) {
        return pluginContext.getAutowireCapableBeanFactory().createBean(type);
    }

    static Class<?> load(String name) {
        try {
            return Class.forName(name.trim(), true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<String> children(Element element, String tag) {
        List<String> texts = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
                texts.add(n.getTextContent().trim());
            }
        }
        return texts;
    }

    /** Serves the resources and providers of the packages with Jersey at 127.0.0.1 under the path. */
    private static Runnable startRest(String path, List<String> packages) {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getSingletons().add(new JacksonJsonProvider());
        config.getSingletons().add(new JsonMappingExceptionMapper());
        config.getSingletons().add(new JsonParseExceptionMapper());
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (String pkg : packages) {
            for (BeanDefinition found : scanner.findCandidateComponents(pkg)) {
                config.getSingletons().add(create(load(found.getBeanClassName())));
            }
        }
        HttpHandler jersey = ContainerFactory.createContainer(HttpHandler.class, config);
        return serve(path, exchange -> {
            signIn.accept(basicUser(exchange.getRequestHeaders().getFirst("Authorization")));
            ExecutingHttpRequest.set(servletRequest(exchange));
            try {
                jersey.handle(exchange);
            } finally {
                ExecutingHttpRequest.set(null);
                signIn.accept(null);
            }
        });
    }

    // The one HTTP server on the host's port: the REST contexts, and the host's /secure pages (standin.Actions).
    private static final Map<Integer, HttpServer> servers = new HashMap<>();
    private static final Map<Integer, Integer> served = new HashMap<>();

    /** Serves the handler under the path; the port's server starts with its first such context and stops after the last. */
    private static synchronized Runnable serve(String path, HttpHandler handler) {
        int at = port;
        HttpServer server = servers.computeIfAbsent(at, p -> {
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", p), 0);
                created.createContext("/secure", new Actions());
                created.start();
                return created;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        server.createContext(path, handler);
        served.merge(at, 1, Integer::sum);
        log.info("Serving http://127.0.0.1:{}{}", at, path);
        return () -> {
            synchronized (Host.class) {
                server.removeContext(path);
                if (served.merge(at, -1, Integer::sum) == 0) {
                    server.stop(0);
                    servers.remove(at);
                    served.remove(at);
                }
            }
        };
    }

    /** The registered modules. */
    static Iterable<Module> modules() {
        return modules.values();
    }

    /** The exchange seen as a servlet request: its method, URL, query and headers. */
    static HttpServletRequest servletRequest(HttpExchange exchange) {
        return (HttpServletRequest) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMethod":
                            return exchange.getRequestMethod();
                        case "getQueryString":
                            return exchange.getRequestURI().getRawQuery();
                        case "getRequestURL":
                            return new StringBuffer("http://" + exchange.getRequestHeaders().getFirst("Host")
                                    + exchange.getRequestURI().getRawPath());
                        case "getHeader":
                            return exchange.getRequestHeaders().getFirst((String) args[0]);
                        case "toString":
                            return exchange.getRequestMethod() + " " + exchange.getRequestURI();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** The user named in an HTTP Basic header; the password is not checked. */
    static String basicUser(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? pair : pair.substring(0, colon);
    }
}
