/*
 * Collects the fully qualified names of the application's classes into an ordered, duplicate-free
 * set. It first opens every source APK (the base APK, then each split) that holds a classesN.dex
 * entry with DexFile. When no source has dex code, it scans the class loader's class path roots
 * and the code source of this class instead, walking folders for .class files and reading .class
 * entries out of jars. Unreadable archives and class path entries are logged as warnings and
 * skipped rather than thrown.
 */
package com.torberex.gma.core.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexFile;

/**
 * Lists the classes of the application, across all its dex files (classes.dex, classes2.dex...)
 * and split APKs.
 */
public class MultiDexHelper {

    /**
     * @return the fully qualified names of the application's classes
     * @throws IOException when an APK cannot be read
     */
    public static List<String> getAllClasses(Context context, ApplicationInfo appInfo) throws IOException {
        Log.v("public static List<String> getAllClasses(context='", context, "', appInfo='", appInfo, "')");
        // A LinkedHashSet keeps the first-seen order and drops a class name that appears in
        // several dex files or roots.
        final Set<String> classNames = new LinkedHashSet<>();

        // The base APK comes first, so its classes lead the list; null directories are skipped.
        final List<String> sources = new ArrayList<>();
        if (appInfo.sourceDir != null) {
            sources.add(appInfo.sourceDir);
        }
        if (appInfo.splitSourceDirs != null) {
            for (String splitSourceDir : appInfo.splitSourceDirs) {
                sources.add(splitSourceDir);
            }
        }

        boolean foundDex = false;
        for (String source : sources) {
            // Only archives with a dex entry are opened as DexFile; a split holding only resources
            // is passed over.
            if (hasDexEntry(new File(source))) {
                foundDex = true;
                @SuppressWarnings("deprecation")
                final DexFile dexFile = new DexFile(source);
                try {
                    final Enumeration<String> entries = dexFile.entries();
                    while (entries.hasMoreElements()) {
                        classNames.add(entries.nextElement());
                    }
                } finally {
                    // Closed in finally so that a failure while enumerating still releases the dex
                    // file.
                    dexFile.close();
                }
            }
        }

        // foundDex also stays false when there are no sources at all, so that case falls through
        // to the class path scan too.
        if (!foundDex) {
            // The code runs from class files (a JVM host): the classes are those of the class
            // path folders of the application's class loader, and of the place this class was
            // loaded from.
            final Set<File> roots = new LinkedHashSet<>();
            // Prefers the context's class loader and falls back to the loader of this class when
            // that is null.
            final ClassLoader classLoader = context.getClassLoader() != null ? context.getClassLoader() : MultiDexHelper.class.getClassLoader();
            // getResources("") gives the root folders of the class path as URLs, one per entry.
            final Enumeration<URL> urls = classLoader.getResources("");
            while (urls.hasMoreElements()) {
                addRoot(roots, urls.nextElement());
            }
            // Adds the folder or jar this class was loaded from, which getResources("") does not
            // list when it is a jar.
            final CodeSource codeSource = MultiDexHelper.class.getProtectionDomain().getCodeSource();
            if (codeSource != null && codeSource.getLocation() != null) {
                addRoot(roots, codeSource.getLocation());
            }
            // A root that no longer exists is neither a folder nor a file and is ignored.
            for (File root : roots) {
                if (root.isDirectory()) {
                    listClassFiles(root, "", classNames);
                } else if (root.isFile()) {
                    listJarClasses(root, classNames);
                }
            }
        }

        return new ArrayList<>(classNames);
    }

    /**
     * Only top-level entry names match, because matches() tests the whole name: "classes.dex" and
     * "classes2.dex" match, while "lib/classes.dex" does not.
     */
    private static boolean hasDexEntry(File file) {
        if (!file.isFile()) {
            return false;
        }
        try (ZipFile zipFile = new ZipFile(file)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final String name = entries.nextElement().getName();
                if (name.matches("classes\\d*\\.dex")) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.w("[CORE] ", file, " is not a readable archive: ", e.getMessage());
        }
        return false;
    }

    private static void addRoot(Set<File> roots, URL url) {
        // Only file: URLs map to local files; jar: or other URLs are dropped without a warning.
        if ("file".equals(url.getProtocol())) {
            try {
                roots.add(new File(url.toURI()));
            } catch (URISyntaxException | IllegalArgumentException e) {
                Log.w("[CORE] Unable to read the class path entry ", url, ": ", e.getMessage());
            }
        }
    }

    /**
     * The package prefix grows by one segment for each folder level: com/a/B.class under the root
     * becomes "com.a.B". Nested classes keep their "$" names, and folders that cannot be listed
     * are skipped.
     */
    private static void listClassFiles(File folder, String packagePrefix, Set<String> classNames) {
        final File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            final String name = child.getName();
            if (child.isDirectory()) {
                listClassFiles(child, packagePrefix + name + ".", classNames);
            } else if (name.endsWith(".class") && !name.equals("module-info.class") && !name.equals("package-info.class")) {
                classNames.add(packagePrefix + name.substring(0, name.length() - ".class".length()));
            }
        }
    }

    private static void listJarClasses(File jar, Set<String> classNames) {
        try (ZipFile zipFile = new ZipFile(jar)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final String name = entries.nextElement().getName();
                // META-INF entries are excluded so that versioned copies under META-INF/versions
                // are not listed as classes.
                if (name.endsWith(".class") && !name.endsWith("module-info.class") && !name.endsWith("package-info.class")
                        && !name.startsWith("META-INF/")) {
                    // Turns an entry path into a class name: "com/a/B.class" becomes "com.a.B".
                    classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                }
            }
        } catch (IOException e) {
            Log.w("[CORE] Unable to read the classes of ", jar, ": ", e.getMessage());
        }
    }
}
