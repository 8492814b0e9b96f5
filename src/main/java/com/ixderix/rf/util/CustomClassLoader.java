package com.ixderix.rf.util;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Loads the classes of one package prefix from a jar nested in the plug-in (a resource of the
 * plug-in's class loader), before asking any parent. Every other class comes from the parent,
 * then from the plug-in's class loader. The jar's classes are read into memory when created;
 * close drops them.
 */
public class CustomClassLoader extends ClassLoader implements Closeable {

    private final ClassLoader pluginLoader;
    private final String packagePrefix;
    private final Map<String, byte[]> classes = new HashMap<>();

    public CustomClassLoader(ClassLoader pluginLoader, ClassLoader parent, String packagePrefix, String jarResource) throws IOException {
        super(parent);
        this.pluginLoader = pluginLoader;
        this.packagePrefix = packagePrefix + ".";
        final InputStream in = pluginLoader.getResourceAsStream(jarResource);
        if (null == in) {
            throw new FileNotFoundException(jarResource);
        }
        final String pathPrefix = this.packagePrefix.replace('.', '/');
        try (JarInputStream jar = new JarInputStream(in)) {
            for (JarEntry entry; null != (entry = jar.getNextJarEntry()); ) {
                if (entry.getName().startsWith(pathPrefix) && entry.getName().endsWith(".class")) {
                    classes.put(entry.getName(), jar.readAllBytes());
                }
            }
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith(packagePrefix)) {
            try {
                return super.loadClass(name, resolve);
            } catch (ClassNotFoundException e) {
                return pluginLoader.loadClass(name);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (null == c) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        final byte[] bytes = classes.get(name.replace('.', '/') + ".class");
        if (null == bytes) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public void close() throws IOException {
        classes.clear();
    }
}
