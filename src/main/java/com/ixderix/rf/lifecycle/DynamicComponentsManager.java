/*
 * Opens and closes one child Spring ApplicationContext built from a version-specific XML resource,
 * with the plugin's own context as its parent. Each of the three public init methods picks a
 * resource path and funnels into one synchronized initializer, while shutdownDynamicComponents
 * funnels into one synchronized closer. The dynamicContext field is the shared state: init sets it
 * and close clears it, under the instance lock. So init must come before shutdown, and neither may
 * be repeated back to back. destroy closes a context that is still open.
 */
package com.ixderix.rf.lifecycle;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.plugin.spring.scanner.dynamic.contexts.DynamicContext;
import com.ixderix.rf.util.Utils;

import java.time.Duration;

import javax.annotation.concurrent.GuardedBy;

import org.eclipse.jdt.annotation.Nullable;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Manages dynamically loaded Spring Components - XML.
 */
@JiraComponent
public final class DynamicComponentsManager implements DisposableBean {

  private static final Logger log = Utils.getLogger(DynamicComponentsManager.class);

  private static final String JIRA_9_PATH = "/dynamic/components/jira9.xml";
  private static final String JIRA_10_PATH = "/dynamic/components/jira10.xml";
  private static final String JIRA_X_PATH = "/dynamic/components/jira.xml";
  private final ApplicationContext parentContext;
  private final DynamicContext.Installer dynamicContextInstaller;
  /**
   * Null while no context is open; holds the context from a successful init until it is closed.
   */
  @GuardedBy("this") private @Nullable ConfigurableApplicationContext dynamicContext;

  @Autowired
  public DynamicComponentsManager(@JiraImport EventPublisher eventPublisher,
      ApplicationContext parentContext, BundleContext bundleContext) {
    this.parentContext = parentContext;
    // The installer is built once, tied to this plugin key and bundle, and is used both to open
    // and to close the context.
    dynamicContextInstaller = Utils.nn(
        DynamicContext.installer(eventPublisher, bundleContext, "com.qotilabs.jira.rich-filters-plugin"));
  }

  /** Initializes the ApplicationContext for Jira version 9. */
  public void initDynamicComponentsJira9() {
    log.info("Initializing dynamic components ApplicationContext for Jira 9");
    initDynamicComponentsApplicationContext(JIRA_9_PATH);
  }

  /** Initializes the ApplicationContext for Jira version 10. */
  public void initDynamicComponentsJira10() {
    log.info("Initializing dynamic components ApplicationContext for Jira 10");
    initDynamicComponentsApplicationContext(JIRA_10_PATH);
  }

  /**
   * Initializes the fallback ApplicationContext, for Jira version unknown / unsupported.
   */
  public void initDynamicComponentsFallback() {
    log.info("Initializing dynamic components ApplicationContext (fallback)");
    initDynamicComponentsApplicationContext(JIRA_X_PATH);
  }

  /** Shuts down and closes the initialized XMLed ApplicationContext. */
  public void shutdownDynamicComponents() {
    log.info("Shutting down dynamic components");
    closeDynamicContext();
  }

  private synchronized void initDynamicComponentsApplicationContext(String springProfilePaths) {
    // A second init without a close in between throws, so at most one dynamic context exists at a
    // time.
    if (null != dynamicContext) {
      throw new IllegalStateException("Dynamic context already initialized: " + dynamicContext);
    }
    log.debug("Spring profile paths: {}", springProfilePaths);
    long startNanos = System.nanoTime();
    // If useContext throws, the field stays null and a later init may be tried again.
    dynamicContext = dynamicContextInstaller.useContext(
        new String[]{springProfilePaths}, parentContext);
    Duration duration = Duration.ofNanos(System.nanoTime() - startNanos);
    log.info("Initialized dynamic components ApplicationContext in {} ms", duration.toMillis());
    log.debug("Initialized dynamic context: {}", dynamicContext);
  }

  private synchronized void closeDynamicContext() {
    ConfigurableApplicationContext ctx = dynamicContext;
    // Closing before any init, or closing twice, throws.
    if (null == ctx) {
      throw new IllegalStateException("Dynamic context in not initialized.");
    }
    log.debug("Closing dynamic context: {}", ctx);
    // Runs only with assertions enabled; it checks that the context still hangs off the same
    // parent it was opened with.
    assert parentContext == ctx.getParent() : parentContext + " != " + ctx.getParent();
    long startNanos = System.nanoTime();
    dynamicContextInstaller.closeAndUseContext(ctx, parentContext);
    // Cleared only after closeAndUseContext returns; if that call throws, the field stays set and
    // destroy will try to close it again.
    dynamicContext = null;
    Duration duration = Duration.ofNanos(System.nanoTime() - startNanos);
    log.info("Closed dynamic components ApplicationContext in {} ms", duration.toMillis());
  }

  @Override
  public synchronized void destroy() {
    // Skipping a null context keeps destroy quiet after a normal shutdown, since
    // closeDynamicContext would otherwise throw.
    if (null != dynamicContext) {
      log.warn("Dynamic components still initialized on destroy()");
      closeDynamicContext();
    }
  }
}
