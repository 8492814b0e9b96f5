/*
 * Registers an ordered list of module-descriptor XML files for the plugin through a
 * PocketknifeWrapper, and later unregisters them. loadDynamicModules creates the wrapper on first
 * use, looks up the plugin, builds the path list and keeps the registration handle it gets back.
 * unregisterDynamicModules hands that handle back. The handle and the wrapper are shared state
 * under the instance lock: the handle must be null before a load and set before an unregister.
 * destroy unregisters anything still loaded, then destroys the wrapper.
 */
package com.ixderix.rf.lifecycle;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.PocketknifeWrapper;
import com.ixderix.rf.util.Utils;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.concurrent.GuardedBy;

import org.eclipse.jdt.annotation.Nullable;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

/** Responsible for loading and unregistering the dynamic modules upon the plugin's start / stop. */
@JiraComponent
public final class DynamicModulesManager implements DisposableBean {

  private static final Logger log = Utils.getLogger(DynamicModulesManager.class);

  private static final String DYNAMIC_MODULES_ROOT = "/dynamic/modules/";
  private static final String WEBPACK_MODULE_DEFS = "/assets/wr-defs.xml";
  /**
   * At load time the head, the mid list, the webpack definitions file and the tail are joined in
   * that order, so the order here is the registration order.
   */
  private static final List<String> COMMON_MODULES_HEAD = Immutable.immutableList("ao");
  private static final List<String> COMMON_MODULES_MID =
      Immutable.immutableList("actions", "rest", "web-resources");
  private static final List<String> COMMON_MODULES_TAIL = Immutable.immutableList("gadgets", "misc");
  private final PluginAccessor pluginAccessor;
  private final BundleContext bundleContext;
  @GuardedBy("this") private @Nullable PocketknifeWrapper pocketknifeWrapper;
  @GuardedBy("this") private @Nullable Object registrationHandle;

  /** Autowiring constructor. */
  @Autowired
  public DynamicModulesManager(@JiraImport PluginAccessor pluginAccessor,
      BundleContext bundleContext) {
    this.pluginAccessor = pluginAccessor;
    this.bundleContext = bundleContext;
  }

  /**
   * Loads the dynamic modules at runtime.
   *
   * @param ctx the runtime context instance
   */
  public synchronized void loadDynamicModules(ModulesContext ctx) {
    log.info("Loading dynamic modules for {}", ctx);
    if (null != registrationHandle) {
      throw new IllegalStateException("Module registration handle already exists!");
    }
    // The wrapper is built from the first context's major version and reused by later loads, even
    // one passed a different context, until destroy clears it.
    if (pocketknifeWrapper == null) {
      pocketknifeWrapper = PocketknifeWrapper.create(bundleContext, ctx.getMajor());
    }
    Plugin plugin = pluginAccessor.getPlugin("com.qotilabs.jira.rich-filters-plugin");
    // A missing plugin throws before anything is registered, which leaves the handle null.
    if (null == plugin) {
      throw new IllegalStateException(
          "Could not find plugin for key com.qotilabs.jira.rich-filters-plugin");
    }
    // Short names become full paths, while the webpack file, already a path, passes through
    // unchanged. For example, "ao" becomes "/dynamic/modules/ao.xml", and the result holds seven
    // paths with "/assets/wr-defs.xml" fifth.
    List<String> modulePaths =
        Stream.of(COMMON_MODULES_HEAD.stream(), COMMON_MODULES_MID.stream(),
            Stream.of(WEBPACK_MODULE_DEFS), COMMON_MODULES_TAIL.stream())
            .flatMap(s -> s)
            .map(file -> WEBPACK_MODULE_DEFS.equals(file) ? file
                : DYNAMIC_MODULES_ROOT + file + ".xml")
            .collect(Collectors.toList());
    log.debug("Dynamic modules path: {}", modulePaths);
    Object config = pocketknifeWrapper.createConfig(plugin);
    pocketknifeWrapper.addPathsToXml(config, modulePaths);
    long startNanos = System.nanoTime();
    // The handle is stored only if loadModules returns; on failure it stays null, so a later load
    // is allowed.
    registrationHandle = pocketknifeWrapper.loadModules(config);
    Duration duration = Duration.ofNanos(System.nanoTime() - startNanos);
    log.info("Loaded the dynamic modules in {} ms", duration.toMillis());
    log.debug("Loaded registration handle: {}", registrationHandle);
  }

  /**
   * Unregisters the loaded modules at runtime.
   */
  public synchronized void unregisterDynamicModules() {
    log.info("Shutting down dynamic modules");
    Object handle = registrationHandle;
    if (null == handle) {
      throw new IllegalStateException("No module registration handle!");
    }
    if (null == pocketknifeWrapper) {
      throw new IllegalStateException("PocketknifeWrapper is null!");
    }
    log.debug("Module registration handle: {}", handle);
    long startNanos = System.nanoTime();
    pocketknifeWrapper.unregister(registrationHandle);
    // Cleared only after unregister succeeds; if that call throws, the handle stays set and
    // destroy tries again.
    registrationHandle = null;
    Duration duration = Duration.ofNanos(System.nanoTime() - startNanos);
    log.info("Unregistered the dynamic modules in {} ms", duration.toMillis());
  }

  @Override
  public synchronized void destroy() {
    // The wrapper is destroyed whether or not modules were still registered at destroy time.
    if (null != registrationHandle) {
      log.warn("Dynamic modules still registered on destroy()");
      unregisterDynamicModules();
    }
    // The wrapper is destroyed only after the modules are unregistered, since unregistering needs
    // it; a later load would build a fresh one.
    PocketknifeWrapper wrapper = pocketknifeWrapper;
    if (null != wrapper) {
      wrapper.destroy();
      pocketknifeWrapper = null;
    }
  }
}
