// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.pocketknife.internal.lifecycle.modules;

import com.atlassian.pocketknife.api.lifecycle.modules.LoaderConfiguration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads module XML files and registers each top-level element as a module. */
public class DynamicModuleDescriptorFactoryImpl {
    private static final Logger log = LoggerFactory.getLogger(DynamicModuleDescriptorFactoryImpl.class);
    private final DynamicModuleRegistration registration;

    public DynamicModuleDescriptorFactoryImpl(DynamicModuleRegistration registration,
            CombinedModuleDescriptorFactoryProvider provider) {
        this.registration = registration;
    }

    /** Registers the modules of every file in order; a file that is absent is skipped. */
    public Handle loadModules(LoaderConfiguration config) throws Exception {
        List<Runnable> undo = new ArrayList<>();
        try {
            for (String path : config.getPaths()) {
                try (InputStream in = standin.Host.class.getResourceAsStream(path)) {
                    if (in == null) {
                        log.warn("No module file {}", path);
                        continue;
                    }
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element) {
                            undo.add(registration.register(config.getPlugin(), (Element) n));
                        }
                    }
                }
            }
        } catch (Exception | Error e) {
            new Handle(undo).unregister();
            throw e;
        }
        return new Handle(undo);
    }

    /** Unregisters the loaded modules, the last first. */
    public static final class Handle {
        private final List<Runnable> undo;

        Handle(List<Runnable> undo) {
            this.undo = undo;
        }

        public void unregister() {
            List<Runnable> steps = new ArrayList<>(undo);
            Collections.reverse(steps);
            steps.forEach(Runnable::run);
        }
    }
}
