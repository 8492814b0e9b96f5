/*
 * Loads the Pocketknife dynamic-modules library from a jar bundled under META-INF/lib through a
 * separate class loader and drives it only by reflection, so none of its types appear in this
 * class's signatures. The constructor builds the library's descriptor factory from a module
 * registration bound to the bundle context and a combined descriptor factory provider. Callers
 * then create a loader configuration for a plugin, add auxiliary plugin XML paths to it, and pass
 * it to loadModules. Later they unregister the returned handle and call destroy to close the class
 * loader. Checked reflective failures are rethrown as AssertionError.
 */
package com.ixderix.rf.util;

import com.atlassian.plugin.Plugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

/**
 * Wrapper for Pocketknife's {@code DynamicModuleDescriptorFactoryImpl}.
 *
 * Pocketknife is loaded from the bundled jar through its own class loader
 * and is accessed via reflection.
 */
public class PocketknifeWrapper {

    private static final Logger log = Utils.getLogger(PocketknifeWrapper.class);

    private @Nullable Object dynamicModuleDescriptorFactory;
    private @Nullable CustomClassLoader classLoader;

    private PocketknifeWrapper(BundleContext bundleContext, String version) {
        try {
            String artifactId = "atlassian-pocketknife-dynamic-modules";
            // The loader receives this class's loader, that loader's parent, the package prefix
            // and the versioned jar path; for example, version 3.0.3 gives
            // META-INF/lib/atlassian-pocketknife-dynamic-modules-3.0.3.jar.
            classLoader = new CustomClassLoader(getClass().getClassLoader(), getClass().getClassLoader().getParent(), "com.atlassian.pocketknife",
                    String.format("META-INF/lib/%s-%s.jar", artifactId, version));
            Class<?> dynamicModuleDescriptorFactoryImpl = classLoader.loadClass("com.atlassian.pocketknife.internal.lifecycle.modules.DynamicModuleDescriptorFactoryImpl");
            Class<?> dynamicModuleRegistration = classLoader.loadClass("com.atlassian.pocketknife.internal.lifecycle.modules.DynamicModuleRegistration");
            Class<?> combinedModuleDescriptorFactoryProvider = classLoader.loadClass("com.atlassian.pocketknife.internal.lifecycle.modules.CombinedModuleDescriptorFactoryProvider");
            // create resolves classes through classLoader, so the loader must be assigned before
            // these calls; both constructor arguments of the factory are themselves built
            // reflectively.
            dynamicModuleDescriptorFactory = dynamicModuleDescriptorFactoryImpl.getDeclaredConstructor(dynamicModuleRegistration, combinedModuleDescriptorFactoryProvider).newInstance(
                    create("com.atlassian.pocketknife.internal.lifecycle.modules.DynamicModuleRegistration", Collections.singletonList(BundleContext.class), bundleContext),
                    create("com.atlassian.pocketknife.internal.lifecycle.modules.CombinedModuleDescriptorFactoryProvider", Collections.emptyList()));
        } catch (Exception e) {
            // Any failure while loading or constructing aborts wrapper creation.
            throw new AssertionError(e);
        }
    }

    /**
     * Creates a wrapper using Pocketknife version 1.1.
     */
    public static PocketknifeWrapper createJiraUnsupported(BundleContext bundleContext) {
        return new PocketknifeWrapper(bundleContext, "1.1");
    }

    /**
     * Create an instance wrapper of the correct version for the current Jira version.
     *
     * @param bundleContext Bundle context
     * @param majorVersion Major version of Jira
     * @return New wrapper instance
     */
    public static PocketknifeWrapper create(BundleContext bundleContext, int majorVersion) {
        // Jira 9 gets library version 1.1; every other major version, older or newer, gets 3.0.3.
        return new PocketknifeWrapper(bundleContext, majorVersion == 9 ? "1.1" : "3.0.3");
    }

    public Object createConfig(Plugin plugin) {
        return create("com.atlassian.pocketknife.api.lifecycle.modules.LoaderConfiguration", Collections.singletonList(Plugin.class), plugin);
    }

    public void addPathsToXml(Object config, List<String> paths) {
        // getDeclaredMethod sees only methods declared on config's own class, and the lookup
        // matches the declared parameter type List.
        invoke(config, "addPathsToAuxAtlassianPluginXMLs", Collections.singletonList(List.class), paths);
    }

    public Object loadModules(Object config) {
        // loadModules is looked up with config's runtime class as its exact parameter type, so
        // config should be an object returned by createConfig.
        return invoke(Utils.nn(dynamicModuleDescriptorFactory), "loadModules", Collections.singletonList(config.getClass()), config);
    }

    public void unregister(Object handle) {
        try {
            Method uregisterMethod = handle.getClass().getDeclaredMethod("unregister");
            // Allows the call when the handle's class or its unregister method is not accessible
            // to this code.
            uregisterMethod.setAccessible(true);
            uregisterMethod.invoke(handle);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new AssertionError(e);
        }
    }

    public void destroy() {
        try {
            // Call this last, because create and loadModules resolve classes and instances through
            // this loader.
            Utils.nn(classLoader).close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // - Internal

    private Object create(String className, List<Class<?>> parameterTypes, Object ...values) {
        try {
            // The values must match parameterTypes in count and order, and the class is resolved
            // through the bundled-jar loader rather than this class's own loader.
            return Utils.nn(classLoader).loadClass(className).getDeclaredConstructor(parameterTypes.toArray(new Class[0])).newInstance(values);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Object invoke(Object object, String methodName, List<Class<?>> parameterTypes, Object ...values) {
        try {
            return object.getClass().getDeclaredMethod(methodName, parameterTypes.toArray(new Class[0])).invoke(object, values);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }
}
