package com.ixderix.rf.lifecycle;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.gadgets.event.ClearSpecCacheEvent;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Main lifecycle-enabled class; launch point of this plugin.
 * <p>
 *   Executes the load/unload of the dynamic components and modules defined as XML.
 * </p>
 */
@JiraComponent
@ExportAsService(LifecycleAware.class)
public final class RichFiltersPluginLauncher extends ReflectionToString
    implements InitializingBean, DisposableBean, LifecycleAware {

  private static final Logger log = Utils.getLogger(RichFiltersPluginLauncher.class);

  // Simplest model is to have 2 types of events - "init" and "stop" events
  private enum LifecycleEvent {
    AFTER_PROPERTIES_SET,
    PLUGIN_ENABLED,
    ON_START,
    DESTROY,
    PLUGIN_DISABLING,
    ON_STOP,
  }

  /** Initialization minimum requires. All of these must be present. */
  private static final Set<LifecycleEvent> INIT_EVENTS = Collections.unmodifiableSet(
      EnumSet.of(LifecycleEvent.AFTER_PROPERTIES_SET, LifecycleEvent.PLUGIN_ENABLED,
          LifecycleEvent.ON_START));

  /** Stopping minimum requires. Any of these is enough to stop the plugin. */
  private static final Set<LifecycleEvent> STOP_EVENTS = Collections.unmodifiableSet(
      EnumSet.of(LifecycleEvent.DESTROY, LifecycleEvent.PLUGIN_DISABLING,
          LifecycleEvent.ON_STOP));

  private final EventPublisher eventPublisher;
  private final BuildUtilsInfo buildInfo;
  private final DynamicComponentsManager components;
  private final DynamicModulesManager modules;
  /**
   * Events are only ever added, so once a stop event is seen this instance never starts again.
   */
  @GuardedBy("this") private final EnumSet<LifecycleEvent> encounteredEvents =
      EnumSet.noneOf(LifecycleEvent.class);
  @GuardedBy("this") private boolean starting;
  @GuardedBy("this") private boolean started;
  @GuardedBy("this") private boolean stopping;
  @GuardedBy("this") private boolean stopped;
  private volatile String pluginName = "Rich Filters for Jira Dashboards";

  /** Autowired constructor - here all the fields are initialized. */
  @Autowired
  public RichFiltersPluginLauncher(@JiraImport EventPublisher eventPublisher,
      @JiraImport BuildUtilsInfo buildInfo,
      DynamicComponentsManager components, DynamicModulesManager modules) {
    this.eventPublisher = eventPublisher;
    this.buildInfo = buildInfo;
    this.components = components;
    this.modules = modules;
    log.debug("new {}", this);
  }

  /**
   * Invoked when a lifecycle event occurs. Stops the plugin once any stop event was seen, or starts
   * it once all the init events were seen; otherwise this is no-op.
   */
  private void onLifecycleEvent(LifecycleEvent event) {
    log.debug("onLifecycleEvent({})", event);
    boolean shouldStop;
    // The decision is made under the lock. A start runs under it too, so no other event can start
    // the plugin again or stop it before it is started; a stop runs after the lock is released.
    synchronized (this) {
      encounteredEvents.add(event);
      log.debug("Encountered events: {}", encounteredEvents);
      if (stopped) {
        log.trace("Already stopped");
        return;
      }
      if (stopping) {
        log.trace("Already stopping");
        return;
      }
      // Stop events win: DESTROY arriving before ON_START makes stopPlugin mark the plugin stopped
      // without ever starting it.
      shouldStop = encounteredEvents.stream().anyMatch(STOP_EVENTS::contains);
      if (shouldStop) {
        log.debug("Should stop");
      } else {
        if (started) {
          log.trace("Already started");
          return;
        }
        if (starting) {
          log.trace("Already starting");
          return;
        }
        // All three init events are needed, in any order. ON_START arriving before PLUGIN_ENABLED
        // just waits.
        if (encounteredEvents.containsAll(INIT_EVENTS)) {
          log.debug("Should start");
          startPlugin();
        }
      }
    }
    if (shouldStop) {
      stopPlugin();
    }
  }

  @Override
  public void afterPropertiesSet() {
    log.debug("{}.afterPropertiesSet() - registering listener", this);
    // Registered before recording AFTER_PROPERTIES_SET, so a later PluginEnabledEvent still
    // reaches this instance.
    eventPublisher.register(this);
    onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
  }

  @Override
  public void destroy() {
    log.debug("{}.destroy() - removing listener", this);
    // Unregistered before recording DESTROY, so no further plugin events arrive once shutdown
    // begins.
    eventPublisher.unregister(this);
    onLifecycleEvent(LifecycleEvent.DESTROY);
  }

  /**
   * Detects if the plugin was completely enabled.
   * @param event the event
   */
  @EventListener
  public void onPluginEnabled(PluginEnabledEvent event) {
    // Events for other plugins are ignored.
    if (!"com.qotilabs.jira.rich-filters-plugin".equals(event.getPlugin().getKey())) {
      return;
    }
    String name = event.getPlugin().getName();
    // A blank name keeps the default; otherwise the trimmed name appears in the
    // unsupported-version error.
    if (StringUtils.isNotBlank(name)) {
      pluginName = name.trim();
    }
    onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
  }

  /**
   * Detects if the plugin is being disabled.
   * @param event the event
   */
  @EventListener
  public void onPluginDisabling(PluginDisablingEvent event) {
    if (!"com.qotilabs.jira.rich-filters-plugin".equals(event.getPlugin().getKey())) {
      return;
    }
    onLifecycleEvent(LifecycleEvent.PLUGIN_DISABLING);
  }

  @Override
  public void onStart() {
    onLifecycleEvent(LifecycleEvent.ON_START);
  }

  @Override
  public void onStop() {
    onLifecycleEvent(LifecycleEvent.ON_STOP);
  }

  private synchronized void startPlugin() {
    assert !stopped : this;
    assert !stopping : this;
    assert !starting : this;
    assert !started : this;
    // startPlugin holds the monitor throughout, so concurrent events block until the start
    // finishes.
    starting = true;
    try {
      log.debug("Build information: {}", buildInfo.getBuildInformation());
      int[] versionNumbers = buildInfo.getVersionNumbers();
      assert versionNumbers.length >= 3 : Arrays.stream(versionNumbers).boxed()
          .collect(Collectors.toList());
      int majorVersion = versionNumbers[0];
      ModulesContext modulesContext;
      // Major 10 and above uses the Jira 10 setup, 9 uses Jira 9, and anything lower, e.g. 8, gets
      // the fallback components with JIRA_9 modules.
      if (majorVersion >= 10) {
        log.info("Detected Jira version 10.x");
        components.initDynamicComponentsJira10();
        modulesContext = ModulesContext.JIRA_10;
      } else if (majorVersion == 9) {
        log.info("Detected Jira version 9.x");
        components.initDynamicComponentsJira9();
        modulesContext = ModulesContext.JIRA_9;
      } else {
        if (log.isErrorEnabled()) {
          log.error("Jira version {} is not supported by {}", buildInfo.getVersion(), pluginName);
        }
        components.initDynamicComponentsFallback();
        modulesContext = ModulesContext.JIRA_9;
      }
      modules.loadDynamicModules(modulesContext);
      log.debug("Finished loading modules, publishing a ClearSpecCacheEvent");
      // Published only after the modules have loaded.
      eventPublisher.publish(new ClearSpecCacheEvent());
    } finally {
      // Set even when starting throws, so a later stop still unregisters and shuts down, and those
      // calls throw IllegalStateException for anything never loaded.
      started = true;
      starting = false;
    }
  }

  private void stopPlugin() {
    synchronized (this) {
      assert !stopped;
      assert !starting;
      // Stopping before a start only marks the plugin stopped; there is nothing to unload.
      if (!started) {
        log.debug("Not started, nothing to do");
        stopped = true;
        return;
      }
      // Set before the lock is released, so events during shutdown return early instead of
      // waiting.
      stopping = true;
    }
    try {
      log.info("Shutting down dynamic modules and components");
      // Modules go before components, the reverse of start. If unregistering throws, components
      // stay open until DynamicComponentsManager.destroy().
      modules.unregisterDynamicModules();
      components.shutdownDynamicComponents();
    } finally {
      synchronized (this) {
        // Set even on failure, so a stop is never retried.
        stopped = true;
        stopping = false;
      }
    }
  }
}
