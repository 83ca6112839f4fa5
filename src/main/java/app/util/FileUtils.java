/*
 * Provides file and directory helpers for the app: reading and writing text and JSON, copying
 * assets and files, moving, unzipping, deleting, listing, sizing, and finding a storage root. Most
 * relative paths are appended to App.rootDir, and a path ending in the separator, or an empty
 * path, is treated as a directory throughout. rename, writeText, writeStream and unzip call
 * notifyWaiter on each path they produce. notifyWaiter then wakes a PathListener registered
 * through waitFor, either right away or, between initQueue and notifyPending, after a queueing
 * step. scanFiles and deleteMediaEntries do their media-store work on background threads and take
 * turns through scanLock.
 */
package app.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.galrovia.bible.R;
import org.galrovia.ui.AppDialogs;

import app.core.App;

/**
 * File and path helpers; most relative paths are resolved against App.rootDir, while moveFile,
 * deleteAt and listFileNames take paths as given.
 */
public final class FileUtils
{
    /*---------------------------------- Static methods ----------------------------------*/

    @Nullable
    public static String findStorageDir(Context context, @NonNull String[] requiredNames)
    {
        // requiredNames must hold at least one entry, because requiredNames[0] is the marker whose
        // presence shows an already initialized root; the external files dir is checked first,
        // then the internal one.
        File externalDir = context.getExternalFilesDir(null);
        String dir;
        if(externalDir != null) {
            dir = getPathWithSeparator(externalDir);
            if(new File(dir + requiredNames[0]).exists()) {
                AppLog.logInfo("External dir found:'%s'", dir);
                return dir;
            }
        }
        File internalDir = context.getFilesDir();
        dir = getPathWithSeparator(internalDir);
        if(new File(dir + requiredNames[0]).exists()) {
            AppLog.logInfo("Internal dir found:'%s'", dir);
            return dir;
        }
        // Otherwise initialize external path if it has more free space, else internal path
        if(externalDir != null && isExternalStorageMounted() &&
           externalDir.getFreeSpace() > internalDir.getFreeSpace()) {
            dir = getPathWithSeparator(externalDir);
            boolean status = true;
            for (String requiredName : requiredNames) {
                // Once one mkdir fails, status stays false and the later names are not created,
                // because of the short-circuit; the internal dir is then tried in the same way.
                if (!status || !new File(dir + requiredName).mkdir()) {
                    status = false;
                }
            }
            if(status) {
                AppLog.logInfo("External dir initialized:'%s'", dir);
                return dir;
            }
        }
        dir = getPathWithSeparator(internalDir);
        boolean status = true;
        for (String requiredName : requiredNames) {
            if (!status || !new File(dir + requiredName).mkdir()) {
                status = false;
            }
        }
        if(status) {
            AppLog.logInfo("Internal dir initialized:'%s'", dir);
            return dir;
        }
        // Returns null only when neither root has the marker and neither could be set up; a
        // non-null result always ends with the separator.
        return null;
    }

    public static boolean hasStoragePermission(Context context)
    {
        // Both the read and the write permission must be granted; either one alone gives false.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
               &&
               (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Only plain files directly inside dirPath are returned, unsorted, as bare names; a missing
     * path, a non-directory or an unlistable dir gives an empty list. find() matches anywhere in
     * the name, so "mp3" also accepts "a.mp3.bak"; a null regex accepts every file.
     */
    @NonNull
    public static List<String> listFileNamesMatching(String dirPath, @Nullable String matchRegEx)
    {
        List<String> matches = new ArrayList<>();
        File dirFile = new File(dirPath);
        if(dirFile.exists() && dirFile.isDirectory()) {
            Pattern pattern = matchRegEx == null ? null : Pattern.compile(matchRegEx);
            String dirEnd = addSeparator(dirPath);
            String[] paths = null;
            try {
                paths = dirFile.list();
            } catch(Exception ignored) {
            }
            if(paths != null && paths.length > 0)
                for(String path : paths) {
                    File file = new File(dirEnd + path);
                    if(file.isFile())
                        if(pattern == null || pattern.matcher(path).find())
                            matches.add(path);
                }
        }
        return matches;
    }

    @Nullable
    public static String getMusicDir()
    {
        // Uses the public Music directory, preferring an app-named subfolder inside it and
        // creating that subfolder if it is missing.
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // External storage is available?
        if(musicDir != null) {
            File userMusicDir = new File(getPathWithSeparator(musicDir) + App.getString(R.string.appLabel));
            if(userMusicDir.exists())
                return addSeparator(userMusicDir.getAbsolutePath());
            try {
                if(userMusicDir.mkdirs())
                    return addSeparator(userMusicDir.getAbsolutePath());
            } catch(Exception ignored) {
            }
            // When the subfolder can't be made, the Music dir itself is the fallback, created if
            // needed; failure there yields null, and any non-null result ends with the separator.
            if(!musicDir.exists()) {
                try {
                    if(!musicDir.mkdirs())
                        musicDir = null;
                } catch(Exception ignored) {
                    musicDir = null;
                }
            }
        }
        return musicDir == null ? null : addSeparator(musicDir.getAbsolutePath());
    }

    /**
     * separator is a regular expression, and words are joined without it, so "hello WORLD" with "
     * " gives "HelloWorld"; trailing empty pieces are dropped by split.
     */
    public static String capitalizeWords(String string, String separator)
    {
        StringBuilder joinedText = new StringBuilder();
        for(String word : string.split(separator))
            joinedText.append(capitalize(word));
        return joinedText.toString();
    }

    /**
     * An empty word, which split yields for leading or doubled separators, stays empty; for
     * example ",a" with separator "," gives "A".
     */
    private static String capitalize(String string)
    {
        // Lower-cases the remainder too, so "mIXED" becomes "Mixed".
        return string.isEmpty() ? string : string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }

    public static String stripExtension(String path)
    {
        // Cuts at the last dot, so "a.b.mp3" gives "a.b"; a name without a dot comes back
        // unchanged.
        int index = path.lastIndexOf(".");
        return index >= 0 ? path.substring(0, index) : path;
    }

    /**
     * Same scan as listFileNamesMatching, but stops at the first plain file whose name contains a
     * match; the regex is required here.
     */
    public static boolean hasFileMatching(String dirPath, String matchRegEx)
    {
        File dirFile = new File(dirPath);
        if(dirFile.exists() && dirFile.isDirectory()) {
            Pattern pattern = Pattern.compile(matchRegEx);
            String dirEnd = addSeparator(dirPath);
            String[] paths = null;
            try {
                paths = dirFile.list();
            } catch(Exception ignored) {
            }
            if(paths != null && paths.length > 0)
                for(String path : paths) {
                    File file = new File(dirEnd + path);
                    if(file.isFile())
                        if(pattern.matcher(path).find())
                            return true;
                }
        }
        return false;
    }

    public static boolean rename(String srcRelPath, String dstRelPath, boolean overwrite)
    {
        AppLog.logDebug("srcRelPath=%s dstRelPath=%s overwrite=%b", srcRelPath, dstRelPath, overwrite);
        // Both paths are relative to App.rootDir, and a missing source gives false before anything
        // is touched.
        File srcFile = new File(App.rootDir + srcRelPath);
        if(!srcFile.exists())
            return false;
        if(!ensureDir(dstRelPath))
            return false;
        File dstFile = new File(App.rootDir + dstRelPath);
        // An existing destination is only deleted when overwrite is set; otherwise, or when that
        // delete fails, the rename is not attempted.
        boolean status = !dstFile.exists() || (overwrite && dstFile.delete());
        if(status)
            status = srcFile.renameTo(dstFile);
        if(status)
            notifyWaiter(dstRelPath);
        return status;
    }

    /**
     * Sums the lengths of files under the directory at path, descending into every subdirectory,
     * and counts only files whose names match the regex when one is given.
     */
    public static long getSize(String path, @Nullable String matchRegEx)
    {
        return getSizeRecursive(path, matchRegEx == null ? null : Pattern.compile(matchRegEx));
    }

    /**
     * Subdirectories are always entered; the pattern filters only file names, so a dir named
     * "x.mp3" is not counted itself, but its matching files are.
     */
    private static long getSizeRecursive(String path, @Nullable Pattern pattern)
    {
        long size = 0L;
        String fullPath = addSeparator(path);
        File dir = new File(fullPath);
        if(!dir.isFile()) {
            String[] names = dir.list();
            if(names != null) {
                for(String name : names) {
                    String itemPath = fullPath + name;
                    File item = new File(itemPath);
                    if(item.isDirectory()) {
                        size += getSizeRecursive(itemPath, pattern);
                    } else if(pattern == null || pattern.matcher(name).find())
                        size += item.length();
                }
                return size;
            }
        }
        // Reached when path is a file or cannot be listed, so callers must pass an existing,
        // readable directory.
        throw new IllegalArgumentException("must be a directory");
    }

    /**
     * Returns null for null or empty input. The last path segment is kept, and noExt cuts at the
     * first dot, so "music/a.b.mp3" gives "a" rather than "a.b".
     */
    public static String getFileName(String path, boolean noExt)
    {
        if(path == null || path.length() == 0)
            return null;
        String[] tokens = path.split(File.separator);
        path = tokens.length > 0 ? tokens[tokens.length - 1] : path;
        int dotIndex = path.indexOf('.');
        return noExt && dotIndex >= 0 ? path.substring(0, dotIndex) : path;
    }

    /**
     * Asks the media scanner to index one path, with no MIME type and no completion callback.
     */
    public static void scanFile(String path)
    {
        MediaScannerConnection.scanFile(App.appContext, new String[]{path}, null,
                                        null);
    }

    /**
     * Runs on a new thread and holds scanLock, so batch scans and media deletions don't overlap
     * each other.
     */
    public static void scanFiles(final List<String> paths)
    {
        new Thread(() -> {
            synchronized(scanLock) {
                MediaScannerConnection.scanFile(App.appContext, paths.toArray(new String[0]), null, null);
            }
        }).start();
    }

    /**
     * For each path, removes media-store rows whose DATA column equals that exact path; paths for
     * which no content URI is found are skipped.
     */
    public static void deleteMediaEntries(final List<String> paths)
    {
        new Thread(() -> {
            synchronized(scanLock) {
                ContentResolver resolver = App.appContext.getContentResolver();
                for(String path : paths) {
                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
                    if(uri != null)
                        resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                        new String[]{path});
                }
            }
        }).start();
    }

    // Get parent path
    public static String getParentPath(String path)
    {
        // The result keeps the trailing separator, so "a/b/c.txt" gives "a/b/", a bare name gives
        // "", and a path already ending in the separator returns itself.
        int index = path.lastIndexOf(File.separatorChar);
        return index >= 0 ? path.substring(0, index + 1) : "";
    }

    /**
     * path is relative to App.rootDir.
     */
    public static boolean exists(String path)
    {
        return new File(App.rootDir + path).exists();
    }

    /**
     * Returns true at once if the file is already there; otherwise it records path as pending and
     * returns false. Only one listener is kept, so each call replaces the listener of earlier
     * waiters. The check and registration share the pendingPaths lock with notifyWaiter, so a file
     * finished in between cannot be missed.
     */
    public static boolean waitFor(String path, @NonNull PathListener listener)
    {
        synchronized(pendingPaths) {
            if(exists(path))
                return true;
            AppLog.logDebug("waiting for path=%s", path);
            pathListener = listener;
            pendingPaths.add(path);
            return false;
        }
    }

    /**
     * Acts only on paths that are pending, removing each one so it fires once. While a queue
     * exists, delivery is deferred to notifyPending; otherwise the listener is called directly,
     * inside the lock.
     */
    static void notifyWaiter(String path)
    {
        synchronized(pendingPaths) {
            if(pendingPaths.remove(path)) {
                if(queuedPaths != null) {
                    queuedPaths.add(path);
                    AppLog.logDebug("Queuing waiting path=%s", path);
                } else {
                    pathListener.onPathReady(path);
                    AppLog.logDebug("Signaling waiting path=%s", path);
                }
            }
        }
    }

    /**
     * Drops the listener and every pending path, but leaves any queued paths to notifyPending.
     */
    public static void clearPending()
    {
        synchronized(pendingPaths) {
            AppLog.traceDebug();
            pathListener = null;
            pendingPaths.clear();
        }
    }

    /**
     * Delivers queued paths in arrival order, then always discards the queue, so queued paths are
     * lost if no listener is set; afterwards notifyWaiter delivers directly again.
     */
    public static void notifyPending()
    {
        synchronized(pendingPaths) {
            if(queuedPaths != null && pathListener != null) {
                for(String path : queuedPaths) {
                    AppLog.logDebug("Signaling waiting path=%s", path);
                    pathListener.onPathReady(path);
                }
            }
            queuedPaths = null;
        }
    }

    /**
     * Starts deferring notifications; a second call keeps the existing queue and its contents.
     */
    public static void initQueue()
    {
        synchronized(pendingPaths) {
            if(queuedPaths == null)
                queuedPaths = new LinkedList<>();
        }
    }

    /**
     * Returns null for a null path, a missing or unreadable file, or text that isn't a JSON array;
     * parse errors are logged, not thrown.
     */
    @Nullable
    public static JSONArray readJsonArray(String path)
    {
        if(path == null)
            return null;
        String json = readText(path);
        if(json == null)
            return null;
        try {
            return new JSONArray(json);
        } catch(JSONException e) {
            AppLog.logError("Could not parse JSON array from '%s' %s", path, e);
        }
        return null;
    }

    /**
     * Same flow as readJsonArray, but expects a JSON object at the top level.
     */
    @Nullable
    public static JSONObject readJsonObject(String path)
    {
        if(path == null)
            return null;
        String json = readText(path);
        if(json == null)
            return null;
        try {
            return new JSONObject(json);
        } catch(JSONException e) {
            AppLog.logError("Could not parse JSON object from '%s' %s", path, e);
        }
        return null;
    }

    @Nullable
    public static String readText(String path)
    {
        // readLine strips line endings and every line gets '\n' appended, so a file "a\r\nb" reads
        // back as "a\nb\n". An empty existing file gives "", while a missing file or read error
        // gives null.
        StringBuilder builder = new StringBuilder();
        boolean status = forEachLine(path, line -> builder.append(line).append('\n'));
        return status ? builder.toString() : null;
    }

    public static List<String> readLines(String path, boolean notEmpty)
    {
        // Returns a fresh mutable list on success, or the shared immutable empty list when the
        // file is missing or unreadable.
        return readLinesInto(path, new ArrayList<>(), notEmpty);
    }

    /**
     * Appends to the caller's list and returns that same list on success. On a read error it
     * returns an empty list, but lines already added stay in the caller's list. notEmpty skips
     * only zero-length lines; whitespace-only lines are kept.
     */
    public static List<String> readLinesInto(String path, List<String> lines, boolean notEmpty)
    {
        return forEachLine(path, line -> {
            if(notEmpty && line.length() <= 0)
                return;
            lines.add(line);
        }) ? lines : Collections.emptyList();
    }

    /**
     * Resolves path under App.rootDir and feeds each line to the callback in order. It returns
     * true only when the whole file was read, and false without calling the callback for a missing
     * file.
     */
    private static boolean forEachLine(String path, LineCallback callback)
    {
        File file = new File(App.rootDir + path);
        if(!file.exists())
            return false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while((line = reader.readLine()) != null)
                callback.onLine(line);
            // The reader is closed inside the try on success; the catch closes it on failure, so
            // close is called on both paths.
            reader.close();
            return true;
        } catch(IOException e) {
            if(reader != null)
                try {
                    reader.close();
                } catch(IOException ignored) {
                }
            AppLog.logError("Error reading text file: '%s' %s", path, e);
        }
        return false;
    }

    /**
     * flags picks what happens to an existing file: 0 leaves it and returns false, 1 deletes it
     * first, and 2 appends to it. Any other value truncates and overwrites it, because append is
     * only on for 2. Parent dirs are created first, and waiters are notified only after a complete
     * write.
     */
    public static boolean writeText(String path, String text, int flags)
    {
        if(!ensureDir(path))
            return false;
        File file = new File(App.rootDir + path);
        if(file.exists()) {
            switch(flags) {
                case 0:
                    return false; // exists
                case 1:
                    if(!file.delete())
                        return false;
            }
        }
        AppLog.logVerbose("DroidFile.write " + file.getAbsolutePath());
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file, flags == 2);
            // getBytes uses the platform default charset.
            os.write(text.getBytes());
            os.close();
        } catch(Exception e) {
            if(os != null)
                try {
                    os.close();
                } catch(IOException ignored) {
                }
            AppLog.logError("Error writing text file:'%s' %s", path, e);
            return false;
        }
        notifyWaiter(path);
        return true;
    }

    /**
     * A path ending in the separator is an asset directory. Files in it are copied to dstRelPath
     * plus the full asset path, so copyAsset("books/", "data/") writes "books/a.txt" to
     * "data/books/a.txt". A null destination means the same relative path under App.rootDir.
     */
    public static boolean copyAsset(String assetPath, @Nullable String dstRelPath, boolean recurse, boolean overwrite)
    {
        AppLog.logDebug("assetPath=%s dstRelPath=%s recurse=%b, overwrite=%b",
                        assetPath, dstRelPath, recurse, overwrite);
        if(dstRelPath == null)
            dstRelPath = assetPath;
        if(isDirPath(assetPath)) {
            // A directory source needs a directory destination; a file-like destination is
            // rejected before anything is copied.
            if(!isDirPath(dstRelPath))
                return false;
            try {
                for(String path : listAssets(assetPath)) {
                    String fullPath = assetPath + path;
                    // An asset counts as a subdirectory when listing it yields children; without
                    // recurse it is skipped. Results of the nested copies are ignored, so this
                    // branch returns true even if some files failed.
                    if(hasAssets(fullPath)) {
                        if(!recurse)
                            continue;
                        fullPath = addSeparator(fullPath);
                    }
                    copyAsset(fullPath, dstRelPath, recurse, overwrite);
                }
                return true;
            } catch(Exception e) {
                AppLog.logError("Error reading asset directory:'%s' %s",
                                assetPath, e);
                return false;
            }
        }
        try {
            if(isDirPath(dstRelPath)) {
                dstRelPath += assetPath;
            }
            // writeStream closes the asset stream itself; an existing target without overwrite
            // gives false.
            return writeStream(App.appContext.getAssets().open(assetPath), dstRelPath, overwrite);
        } catch(IOException e) {
            AppLog.logError("Error copying asset file:'%s' to '%s' %s", assetPath, dstRelPath, e);
            return false;
        }
    }

    /**
     * Mirrors copyAsset for files under App.rootDir. A directory destination receives the full
     * source relative path appended, so copy("a/", "b/") puts "a/x" at "b/a/x". Results of the
     * nested copies are ignored.
     */
    public static boolean copy(String srcRelPath, @Nullable String dstRelPath, boolean recurse, boolean overwrite)
    {
        AppLog.logDebug("srcRelPath=%s dstRelPath=%s recurse=%b, overwrite=%b",
                        srcRelPath, dstRelPath, recurse, overwrite);
        // If no dest, use same path
        if(dstRelPath == null)
            dstRelPath = srcRelPath;
        // If a dir, recurse
        if(isDirPath(srcRelPath)) {
            if(!isDirPath(dstRelPath))
                return false;
            // Every entry is listed, files and directories; listFileNamesIn would give files only.
            String[] names = new File(App.rootDir + srcRelPath).list();
            for(String path : names == null ? new String[0] : names) {
                String fullPath = srcRelPath + path;
                if(new File(App.rootDir + fullPath).isDirectory()) {
                    if(!recurse)
                        continue;
                    fullPath = addSeparator(fullPath); // indicate dir
                }
                copy(fullPath, dstRelPath, recurse, overwrite);
            }
            return true;
        }
        try {
            if(isDirPath(dstRelPath))
                dstRelPath += srcRelPath;
            // The source is opened before writeStream runs, so a missing source surfaces as
            // FileNotFoundException and returns false without a log entry.
            return writeStream(new FileInputStream(App.rootDir + srcRelPath), dstRelPath, overwrite);
        } catch(IOException e) {
            if(!(e instanceof FileNotFoundException)) // ignore missed files
                AppLog.logError("Error copying file:'%s' to '%s' %s",
                                srcRelPath, dstRelPath, e);
            return false;
        }
    }

    /**
     * Unlike most methods here, src and dst are used as given, not under App.rootDir. Identical
     * strings count as success without touching the file. An existing destination is deleted first
     * only when overwrite is set.
     */
    public static boolean moveFile(String src, String dst, boolean overwrite)
    {
        AppLog.logDebug("'%s' => '%s' overwrite=%b", src, dst, overwrite);
        File srcFile = new File(src);
        File dstFile = new File(dst);
        File dstDir = dstFile.getParent() == null ? null : new File(dstFile.getParent());
        if(!srcFile.exists())
            // Source must exist
            return false;
        if(src.equals(dst))
            // Allow no-op
            return true;
        if(dstFile.exists()) {
            if(!overwrite)
                // Destination exists but don't overwrite
                return false;
            if(!dstFile.delete())
                // Can't overwrite destination
                return false;
        }
        // Create parent dir for dest
        try {
            if(dstDir != null && !dstDir.exists() && !dstDir.mkdirs())
                // Can't create parent dir for dest
                return false;
        } catch(Exception e) {
            return false;
        }
        // Attempt (most-efficient) rename
        try {
            if(srcFile.renameTo(dstFile))
                return true;
        } catch(Exception e) {
            AppLog.logError("Rename failed %s", e);
        }
        // Otherwise copy & delete original
        InputStream in = null;
        FileOutputStream out = null;
        boolean copied = false;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);
            int read;
            byte[] buf = new byte[4096];
            while((read = in.read(buf)) > 0)
                out.write(buf, 0, read);
            copied = true;
        } catch(Exception e) {
            AppLog.logError("Copy failed %s", e);
        } finally {
            if(!copied)
                try {
                    if(in != null)
                        in.close();
                    if(out != null)
                        out.close();
                } catch(Exception ignored) {
                }
        }
        if(!copied)
            return false;
        try {
            in.close();
            out.close();
            // The original is removed only after a full copy; if that delete fails, the new copy
            // is deleted so the file exists in one place, and false is returned.
            if(srcFile.delete())
                return true;
            // Couldn't delete original
            dstFile.delete();
        } catch(Exception ignored) {
        }
        return false;
    }

    /**
     * Paths are relative to App.rootDir, and a null destination means the zip's own directory.
     * Entries are written in stream order, and an entry whose canonical path leaves the
     * destination aborts the whole run with false. Files already extracted before a failure stay
     * in place. Each file entry's bare name, not its path, is appended to paths.
     */
    public static boolean unzip(String zipPath, @Nullable String dstDirPath,
                                boolean deleteSrc, boolean overwrite, @Nullable List<String> paths)
    {
        AppLog.logDebug("zipRelPath=%s dstDirRelPath=%s deleteZip=%b overwrite=%b",
                        zipPath, dstDirPath, deleteSrc, overwrite);
        dstDirPath = addSeparator(dstDirPath == null ? getParentPath(zipPath) : dstDirPath);
        ZipInputStream zin = null;
        byte[] buffer = new byte[4096];
        File dstDir = new File(App.rootDir + dstDirPath);
        File zipFile = new File(App.rootDir + zipPath);
        BufferedOutputStream bos = null;
        try {
            // A plain file sitting where the destination dir should be is deleted so the directory
            // can be created.
            if(dstDir.isFile() && !dstDir.delete()) // can't overwrite
                throw new Exception("delete()");
            if(!dstDir.exists() && !dstDir.mkdirs())
                throw new Exception("mkdir()");
            // Canonical form resolves "..", links and duplicate separators, so the containment
            // check compares real locations.
            String dstDirCanonical = dstDir.getCanonicalPath();
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), 4096));
            ZipEntry ze;
            //noinspection NestedAssignment
            while((ze = zin.getNextEntry()) != null) {
                String newPath = dstDirPath + ze.getName();
                File newFile = new File(App.rootDir + newPath);
                if(!isWithinDir(dstDirCanonical, newFile))
                    throw new Exception("entry outside destination: " + ze.getName());
                if(ze.isDirectory()) {
                    if(newFile.isFile() && !newFile.delete()) // can't overwrite
                        throw new Exception("delete()");
                    if(!newFile.exists() && !newFile.mkdirs())
                        throw new Exception("mkdir()");
                } else {
                    // Output file dir must exist
                    File parentDir = newFile.getParentFile();
                    if(parentDir == null || parentDir.exists() || parentDir.mkdirs())
                        // If allowed to overwrite or no target file already
                        if(overwrite || !newFile.exists()) {
                            FileOutputStream fos = new FileOutputStream(newFile, false);
                            bos = new BufferedOutputStream(fos, 4096);
                            int n;
                            while((n = zin.read(buffer, 0, 4096)) != -1)
                                bos.write(buffer, 0, n);
                            bos.close();
                        }
                    notifyWaiter(newPath);
                    if(paths != null)
                        paths.add(newFile.getName());
                }
                zin.closeEntry();
            }
            zin.close();
            // Delete zip file?
            if(deleteSrc && !zipFile.delete())
                throw new Exception("delete()");
            return true;
        } catch(Exception e) {
            if(zin != null)
                try {
                    zin.close();
                } catch(Exception ignored) {
                }
            if(bos != null)
                try {
                    bos.close();
                } catch(Exception ignored) {
                }
            // Every failure returns false, but only a SecurityException also shows the crash
            // dialog.
            if(e instanceof SecurityException)
                AppDialogs.showCrashDialog(35, R.string.diskErr, e);
        }
        return false;
    }

    public static boolean delete(String path)
    {
        AppLog.logDebug("path=%s", path);
        // Removes a file, or a directory with its files, under App.rootDir. Without subDirsToo,
        // any subdirectory is left alone and its parent is kept too.
        return deleteRecursive(App.rootDir + path, false, false, null);
    }

    public static boolean deleteFiles(String path, boolean recurse, boolean keepDirs, @Nullable String matchRegEx)
    {
        AppLog.logDebug("path=%s subDirsToo=%b keepPath=%b, matchRegEx=%s",
                        path, recurse, keepDirs, matchRegEx);
        // recurse also deletes subdirectories, and keepDirs keeps only the top directory itself;
        // nested dirs are still removed once empty.
        return deleteRecursive(App.rootDir + path,
                               recurse, keepDirs,
                               matchRegEx == null ? null : Pattern.compile(matchRegEx));
    }

    /**
     * A file is deleted only if its name matches the pattern or no pattern is given; a
     * non-matching file returns false. A missing path also returns false, since it is neither a
     * file nor listable.
     */
    private static boolean deleteRecursive(String path, boolean subDirsToo, boolean keepPath,
                                           @Nullable Pattern pattern)
    {
        File file = new File(path);
        if(file.isFile())
            return (pattern == null || pattern.matcher(file.getName()).find()) && file.delete();
        String dirPath = addSeparator(path);
        String[] names = file.list();
        // A directory that can't be listed counts as a failure
        boolean status = names != null;
        if(names != null)
            for(String name : names) {
                String itemPath = dirPath + name;
                // Meeting a subdirectory without subDirsToo forces keepPath, because the directory
                // can't be emptied and must survive.
                if(!subDirsToo && new File(itemPath).isDirectory())
                    keepPath = true;
                else if(!status || !deleteRecursive(itemPath, subDirsToo, false, pattern))
                    status = false;
            }
        // The directory itself is deleted only when every child went, so a partly cleared dir
        // stays and the call reports false.
        if(!keepPath && (!status || !file.delete()))
            status = false;
        return status;
    }

    /**
     * Unlike delete and deleteFiles, path is used as given, not under App.rootDir.
     */
    public static boolean deleteAt(String path, boolean subDirsToo, boolean keepPath, @Nullable String matchRegEx)
    {
        // subDirsToo, keepPath and matchRegEx behave as in deleteFiles.
        AppLog.logDebug("path=%s subDirsToo=%b keepPath=%b, matchRegEx=%s",
                        path, subDirsToo, keepPath, matchRegEx);
        return deleteRecursive(path, subDirsToo, keepPath,
                               matchRegEx == null ? null : Pattern.compile(matchRegEx)
        );
    }

    public static String[] listFileNamesIn(String basePath)
    {
        // Names of plain files directly in basePath under App.rootDir, sorted; a missing dir gives
        // an empty array.
        return listNames(new File(App.rootDir + basePath), false, null);
    }

    public static String[] listFileNames(File basePath)
    {
        // Same as listFileNamesIn, but basePath is taken as given, not under App.rootDir.
        return listNames(basePath, false, null);
    }

    public static File[] listDirsIn(String basePath)
    {
        // Returns File objects for the subdirectories of basePath under App.rootDir, sorted.
        return listFilteredFiles(new File(App.rootDir + basePath), true, null);
    }

    /**
     * Reduces the filtered, sorted File list to bare names in the same order.
     */
    private static String[] listNames(File dir, boolean directories, FilenameFilter filter)
    {
        File[] items = listFilteredFiles(dir, directories, filter);
        String[] names = new String[items.length];
        int i = 0;
        for(File item : items)
            names[i++] = item.getName();
        return names;
    }

    @NonNull
    private static File[] listFilteredFiles(File dir, boolean directories, @Nullable FilenameFilter filter)
    {
        // listFiles returns null for a missing or unreadable dir; that becomes an empty array
        // rather than null.
        File[] items = dir.listFiles(filter);
        if(items == null)
            return new File[0];
        List<File> dirs = new ArrayList<>();
        // With directories true, everything that is not a plain file is kept; with false, only
        // plain files are kept.
        for(File file : items)
            if(directories != file.isFile())
                dirs.add(file);
        // File comparison is by path, so entries come out in lexicographic order by name.
        Collections.sort(dirs);
        return dirs.toArray(new File[0]);
    }

    @NonNull
    private static String[] listAssets(String path)
    {
        String[] names = null;
        try {
            // The asset manager expects no trailing separator; a failed listing becomes an empty
            // array.
            names = App.appContext.getAssets().list(stripTrailingSeparator(path));
        } catch(IOException ignored) {
        }
        return names != null ? names : new String[0];
    }

    /**
     * Always closes in, whatever happens, so callers must not reuse the stream. An existing target
     * is kept unless overwrite lets it be deleted first. Waiters are notified after the bytes are
     * written, but before out is closed in the finally block.
     */
    private static boolean writeStream(InputStream in, String dstRelPath, boolean overwrite) throws IOException
    {
        boolean status;
        FileOutputStream out = null;
        try {
            if(ensureDir(dstRelPath)) {
                File file = new File(App.rootDir + dstRelPath);
                status = !file.exists() || (overwrite && file.delete());
                if(status) {
                    status = false;
                    out = new FileOutputStream(file);
                    int read;
                    byte[] buf = new byte[4096];
                    // The loop ends on a zero or negative read count, so any read returning 0 ends
                    // the copy.
                    while((read = in.read(buf)) > 0)
                        out.write(buf, 0, read);
                    notifyWaiter(dstRelPath);
                    status = true;
                }
            } else
                status = false;
        } finally {
            in.close();
            if(out != null)
                out.close();
        }
        return status;
    }

    /**
     * Checks the parent-plus-separator prefix, so a sibling such as "/data/app2" is not taken as
     * inside "/data/app".
     */
    private static boolean isWithinDir(String dirCanonical, File file) throws IOException
    {
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirCanonical) || filePath.startsWith(addSeparator(dirCanonical));
    }

    private static String getPathWithSeparator(File file)
    {
        return addSeparator(file.toString());
    }

    private static boolean isDirPath(String path)
    {
        // The empty path counts as a directory, meaning App.rootDir itself.
        return path.length() == 0 || path.endsWith(File.separator);
    }

    /**
     * Every element gets a trailing separator, so ("a", "b/") gives "a/b/", and the result is ""
     * for no arguments.
     */
    public static String joinPaths(String...paths)
    {
        StringBuilder path = new StringBuilder();
        for(String element : paths)
            path.append(addSeparator(element));
        return path.toString();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String addSeparator(String path)
    {
        // Appends one separator only when it is missing, so applying it twice gives the same
        // result.
        return path.endsWith(File.separator) ? path : path + File.separatorChar;
    }

    private static String stripTrailingSeparator(String path)
    {
        // Removes at most one trailing separator.
        return path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Listing a plain asset file returns no children, so any asset with children is treated as a
     * directory.
     */
    private static boolean hasAssets(String path)
    {
        return listAssets(path).length > 0;
    }

    /**
     * For a file path, the parent directory is ensured, so "a/b/c.txt" ensures "a/b/". A bare file
     * name or "" needs no directory and returns true. A plain file already at that location gives
     * false.
     */
    public static boolean ensureDir(String path)
    {
        if(!isDirPath(path))
            path = getParentPath(path);
        if(path.length() == 0)
            return true;
        File dirFile = new File(App.rootDir + path);
        return dirFile.exists() ? dirFile.isDirectory() : dirFile.mkdirs();
    }

    /*---------------------------------- Member variables ----------------------------------*/

    private static final Set<String> pendingPaths = new HashSet<>();

    /**
     * The single listener that notifyWaiter and notifyPending call; it is null before any waitFor
     * and after clearPending.
     */
    private static PathListener pathListener;

    /**
     * Null means notifications are delivered immediately; non-null collects them in order until
     * notifyPending. It is guarded by the pendingPaths lock, like pendingPaths and pathListener.
     */
    private static List<String> queuedPaths = null;

    /**
     * Serializes the background threads of scanFiles and deleteMediaEntries.
     */
    private static final Object scanLock = new Object();

    /*---------------------------------- Inner classes ----------------------------------*/

    public interface PathListener
    {
        /**
         * Called once per path that was passed to waitFor; the call happens while the pendingPaths
         * lock is held.
         */
        void onPathReady(String path);
    }

    private interface LineCallback
    {
        /**
         * Receives each line in file order without its line terminator.
         */
        void onLine(String text);
    }
}
