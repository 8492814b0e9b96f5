// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin.spring.scanner.dynamic.contexts;

import com.atlassian.event.api.EventPublisher;

import org.osgi.framework.BundleContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

/** Installs a Spring child context read from the plug-in's XML under the plug-in's context. */
public final class DynamicContext {
    private DynamicContext() {
    }

    public static Installer installer(EventPublisher eventPublisher, BundleContext bundleContext, String pluginKey) {
        return new Installer();
    }

    /** Builds and closes child contexts; the newest one is handed to the stand-in host for its modules. */
    public static final class Installer {
        public ConfigurableApplicationContext useContext(String[] configPaths, ApplicationContext parent) {
            GenericXmlApplicationContext context = new GenericXmlApplicationContext();
            context.setParent(parent);
            context.setClassLoader(Installer.class.getClassLoader());
            context.getBeanFactory().addBeanPostProcessor(new standin.ao.Transactions());
            for (String path : configPaths) {
                context.load("classpath:" + path);
            }
            context.refresh();
            standin.Host.setPluginContext(context);
            return context;
        }

        public void closeAndUseContext(ConfigurableApplicationContext context, ApplicationContext parent) {
            standin.Host.setPluginContext(parent);
            context.close();
        }
    }
}
