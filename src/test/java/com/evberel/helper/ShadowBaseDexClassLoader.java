package com.evberel.helper;

import dalvik.system.BaseDexClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host glue for Robolectric, registered in robolectric.properties: the JVM runs no dex code, so a
 * DexClassLoader (helper/LibraryLoader's) finds the classes that its parent does not have in the
 * .class files of the jars on its path, as a device finds them in their classes.dex.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    @RealObject
    private BaseDexClassLoader realLoader;
    private JarClassLoader jarLoader;

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (jarLoader == null) {
            List<String> jars = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(realLoader, "pathList"), "getDexPaths");
            jarLoader = new JarClassLoader(jars, realLoader.getParent());
        }
        return jarLoader.loadClass(name);
    }

    private static final class JarClassLoader extends ClassLoader {
        private final List<String> jars;

        JarClassLoader(List<String> jars, ClassLoader parent) {
            super(parent);
            this.jars = jars;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            String entryName = name.replace('.', '/') + ".class";
            for (String jar : jars) {
                try (ZipFile zip = new ZipFile(jar)) {
                    ZipEntry entry = zip.getEntry(entryName);
                    if (entry != null) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            byte[] code = in.readAllBytes();
                            return defineClass(name, code, 0, code.length);
                        }
                    }
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            throw new ClassNotFoundException(name);
        }
    }
}
