// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.ixderix.rf.lifecycle.DynamicComponentsManager;
import com.ixderix.rf.lifecycle.DynamicModulesManager;
import com.ixderix.rf.lifecycle.RichFiltersPluginLauncher;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.BundleContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;

import standin.data.JiraData;
import standin.jira.HostServices;
import standin.siblings.Sibling;

/**
 * The host's part: builds the stand-in services over the data file, puts them and the plug-in's
 * launcher components in the parent Spring context, then enables and starts the plug-in, which
 * loads its components and modules. Settings (system properties): {@code standin.port} (REST
 * port, default 2990), {@code standin.jira.version} (default 10.0.0), {@code standin.data},
 * {@code standin.siblings} (the sibling plug-ins installed, comma-separated; default {@link Sibling#DEFAULT}).
 */
public final class Main {
    private final Events events = new Events();
    private final Plugins plugin = readDescriptor();
    private final AnnotationConfigApplicationContext parent = new AnnotationConfigApplicationContext();

    public static void main(String[] args) throws Exception {
        Main main = new Main(Integer.getInteger("standin.port", 2990), System.getProperty("standin.jira.version", "10.0.0"));
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
    }

    /** Starts the host with the plug-in enabled and its REST resources served at the port. */
    public Main(int port, String version) throws Exception {
        this(port, version, new Unlicensed());
    }

    /** As above, with the app store's licence manager handed in. */
    @SuppressWarnings("unchecked")
    public Main(int port, String version, PluginLicenseManager licences) throws Exception {
        JiraData data = JiraData.load();
        List<Sibling> siblings = Sibling.create(System.getProperty("standin.siblings", Sibling.DEFAULT), data, licences);
        HostServices jira = new HostServices(data, version, "http://127.0.0.1:" + port);
        List<Object> services = new ArrayList<>(jira.all());
        services.addAll(data.services("http://127.0.0.1:" + port));
        services.addAll(standin.index.SearchServices.all(data, siblings));
        services.add(events);
        services.add(plugin);
        services.add(new Caches());
        services.add(new Locks());
        services.add(new Settings());
        services.add(licences);
        services.add(new WebResources(jira.i18n));
        services.add(new Soy());
        services.add(delegate(ActiveObjects.class, Host::activeObjects));
        services.add(delegate(BundleContext.class, () -> {
            throw new UnsupportedOperationException("No OSGi framework in the stand-in host");
        }));
        for (Object service : services) {
            HostServices.register(service);
            for (Class<?> type = service.getClass(); type != Object.class; type = type.getSuperclass()) {
                ComponentAccessor.register((Class<Object>) type, service);
            }
            parent.getBeanFactory().registerSingleton(service.getClass().getName() + "#" + services.indexOf(service), service);
        }
        Host.configure(port, name -> jira.auth.setLoggedInUser(name == null ? null : jira.users.getUserByName(name)));
        parent.register(RichFiltersPluginLauncher.class, DynamicComponentsManager.class, DynamicModulesManager.class);
        parent.refresh();
        Host.setPluginContext(parent);
        siblings.forEach(plugin::install);
        plugin.setState(PluginState.ENABLED);
        events.publish(new PluginEnabledEvent(plugin));
        Host.exported(LifecycleAware.class).forEach(LifecycleAware::onStart);
    }

    /** Disables the plug-in, which unloads its modules and components, and stops the host. */
    public void stop() {
        events.publish(new PluginDisablingEvent(plugin));
        Host.exported(LifecycleAware.class).forEach(LifecycleAware::onStop);
        plugin.setState(PluginState.DISABLED);
        parent.close();
        events.publish(new PluginDisabledEvent(plugin));
    }

    /** The plug-in's key, name and version from its descriptor. */
    private static Plugins readDescriptor() {
        try (InputStream in = Main.class.getResourceAsStream("/atlassian-plugin.xml")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            return new Plugins(root.getAttribute("key"), root.getAttribute("name"),
                    root.getElementsByTagName("version").item(0).getTextContent().trim());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the plug-in descriptor", e);
        }
    }

    /** A proxy of the interface that calls the target got at each call. */
    private static <T> T delegate(Class<T> type, Supplier<Object> target) {
        return type.cast(Proxy.newProxyInstance(Main.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "equals".equals(method.getName()) ? proxy == args[0]
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            try {
                return method.invoke(target.get(), args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }
}
