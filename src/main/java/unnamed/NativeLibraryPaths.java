/*
 * Gathers native library locations by scanning the app's APKs and, on API 26 and above, the
 * current WebView package's APKs for lib/<abi>/lib*.so entries. create feeds ApplicationInfo
 * objects and APK paths into a LibraryPathsBuilder, which keeps unique paths in insertion order,
 * then freezes them into this object. Problems such as a null context, an unreadable APK, an
 * exceeded limit or an old API level set failed instead of throwing, so the list can be partial.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Collects native library search paths from the APKs of the application and of its WebView package.
 */
public final class NativeLibraryPaths {
    /**
     * Each entry is either an APK path with "!/" and the entry name, or an extracted directory
     * plus the file name, in the order they were found.
     */
    public final String[] libraryPaths;
    /**
     * True if any step failed; libraryPaths still holds whatever was collected up to that point.
     */
    public final boolean failed;
    /**
     * Empty unless running below API 26 and the code-cache path resolved.
     */
    public final String optimizedDir;

    public NativeLibraryPaths(LibraryPathsBuilder builder) {
        // Copies the builder's set into a new array, so later changes to the builder do not show
        // up here.
        libraryPaths = (String[]) builder.paths.toArray(new String[0]);
        failed = builder.failedFlag;
        optimizedDir = builder.builderOptimizedDir;
    }

    public static NativeLibraryPaths create(Context context) {
        LibraryPathsBuilder builder = new LibraryPathsBuilder();
        // A null context yields an empty, failed result instead of an exception.
        if (context == null) {
            builder.failedFlag = true;
            return new NativeLibraryPaths(builder);
        }

        try {
            // The app's own APKs are scanned first, so their entries come before WebView entries
            // in the ordered set.
            builder.addApplicationInfo(context.getApplicationInfo());
        } catch (RuntimeException e) {
            builder.failedFlag = true;
        }

        // Below API 26 the optimized directory is resolved under the code cache; getCanonicalPath
        // can throw IOException, which marks failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                File dir = new File(context.getCodeCacheDir(), "demoapp_core/optimized");
                builder.builderOptimizedDir = dir.getCanonicalPath();
            } catch (IOException | RuntimeException e) {
                builder.failedFlag = true;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
                if (webViewPackage != null) {
                    // GET_SHARED_LIBRARY_FILES fills sharedLibraryFiles. Those APKs are scanned
                    // too, but without an extracted directory.
                    ApplicationInfo info = context
                            .getPackageManager()
                            .getApplicationInfo(webViewPackage.packageName, PackageManager.GET_SHARED_LIBRARY_FILES);
                    builder.addApplicationInfo(info);
                    if (info.sharedLibraryFiles != null) {
                        for (String apk : info.sharedLibraryFiles) {
                            builder.addApk(apk, null);
                        }
                    }
                } else {
                    // Having no current WebView package counts as a failure.
                    builder.failedFlag = true;
                }
            } catch (PackageManager.NameNotFoundException | RuntimeException | LinkageError e) {
                // LinkageError is also caught, so a missing WebView class or method marks failure
                // instead of crashing.
                builder.failedFlag = true;
            }
        } else {
            // Below API 26 the WebView lookup is skipped, so the result is always marked failed
            // there.
            builder.failedFlag = true;
        }
        return new NativeLibraryPaths(builder);
    }

    public static final class LibraryPathsBuilder {
        /**
         * paths holds the results; apks remembers which APK paths have already been scanned. Both
         * keep insertion order.
         */
        public final LinkedHashSet paths = new LinkedHashSet();
        public final LinkedHashSet apks = new LinkedHashSet();
        public boolean failedFlag;
        public String builderOptimizedDir = "";

        public void addPath(String path) {
            // Limits are 256 paths and 4096 characters per path. Anything past a limit is dropped
            // and marks failure.
            if (paths.size() >= 256 || path.length() > 4096) {
                failedFlag = true;
                return;
            }
            paths.add(path);
        }

        public void addApk(String apkPath, String extractedPath) {
            // Accepts only paths ending in .apk; null or any other file marks failure.
            if (apkPath == null || !apkPath.endsWith(".apk")) {
                failedFlag = true;
                return;
            }
            // Each APK is scanned only once
            if (!apks.add(apkPath)) {
                return;
            }
            // The size is checked after insertion, so the 33rd distinct APK is refused. Duplicates
            // are detected on the path as given, before it is made canonical.
            if (apks.size() > 32) {
                failedFlag = true;
                return;
            }

            try {
                // The canonical forms are the ones that end up in the recorded paths.
                apkPath = new File(apkPath).getCanonicalPath();
                if (extractedPath != null) {
                    extractedPath = new File(extractedPath).getCanonicalPath();
                }
                try (ZipFile apk = new ZipFile(apkPath)) {
                    int entries = 0;
                    final Enumeration<? extends ZipEntry> apkEntries = apk.entries();
                    while (apkEntries.hasMoreElements()) {
                        entries++;
                        // Stops scanning an APK after 32768 entries; paths found before the limit
                        // are kept.
                        if (entries > 32768) {
                            failedFlag = true;
                            return;
                        }
                        final ZipEntry entry = apkEntries.nextElement();
                        String name = entry.getName();
                        // A limit of -1 keeps empty parts, so only names with exactly three
                        // segments pass. For example, lib/arm64-v8a/libfoo.so splits into three
                        // parts, while lib/arm64-v8a/sub/libfoo.so has four and is skipped.
                        String[] splitName = name.split("/", -1);
                        if (entry.isDirectory() || (splitName.length != 3 || !splitName[0].equals("lib"))) {
                            continue;
                        }
                        if (!isSupportedAbi(splitName[1])) {
                            continue;
                        }
                        if (!isValidLibName(splitName[2])) {
                            continue;
                        }
                        // Each match adds the path inside the APK and, when an extracted directory
                        // is known, the file with the same name there, e.g.
                        // base.apk!/lib/arm64-v8a/libfoo.so plus nativeLibraryDir/libfoo.so.
                        addPath(apkPath + "!/" + name);
                        if (extractedPath != null) {
                            addPath(extractedPath + "/" + splitName[2]);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                failedFlag = true;
            }
        }

        public void addApplicationInfo(ApplicationInfo info) {
            // The base APK and the split APKs share nativeLibraryDir as their extracted location.
            addApk(info.sourceDir, info.nativeLibraryDir);
            if (info.splitSourceDirs != null) {
                for (String apk : info.splitSourceDirs) {
                    addApk(apk, info.nativeLibraryDir);
                }
            }
        }

        public final boolean isSupportedAbi(String requestedAbi) {
            // The ABI directory must exactly equal one of the device's supported ABIs, so entries
            // for other architectures are ignored.
            for (String abi : Build.SUPPORTED_ABIS) {
                if (abi.equals(requestedAbi)) {
                    return true;
                }
            }
            return false;
        }

        public final boolean isValidLibName(String libName) {
            // Requires a "lib" prefix and a ".so" suffix, and rejects backslashes, '!' and line
            // breaks. A '/' cannot occur because the name was already split on it.
            return libName.startsWith("lib")
                    && libName.endsWith(".so")
                    && libName.indexOf('\\') < 0
                    && libName.indexOf('!') < 0
                    && libName.indexOf('\n') < 0
                    && libName.indexOf('\r') < 0;
        }
    }
}
