package org.galrovia.streamer;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.App;
import app.database.StatsDb;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.util.DownloadManager;
import app.util.FileUtils;
import app.util.AppLog;
import app.util.Vrl;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class houses a utility for enforcing a file size cap on the playdir,
 * when a file size is defined in application preferences greater than zero.
 */
public class FileSizeCap {
    private static FileSizeCap instance;

    /** notification wrapper for attached listeners */
    public interface CapListener {
        /**
         * this gets called when the cap exceeded state changes
         * @param capped true when the cap is exceeded, and false otherwise
         */
        void onCapStateChanged(boolean capped);
        /**
         * this gets called after files have been deleted to meet the cap
         */
        void onFilesDeleted();
    }

    private long capBytes;
    private final List<CapListener> listeners = new LinkedList<>();

    private boolean capExceeded;

    private FileSizeCap() {
        SharedPreferences prefs = App.prefs;
        boolean useFileCap = prefs.getBoolean("useFileCap", false);
        long capSize = useFileCap ? prefs.getInt("fileCap", 100) : 0;
        setCapMegabytes(capSize);
    }

    public static void reset() { instance = null; }

    /**
     * A file in the playdir with its modification time, ordered newest first.
     */
    class FileEntry implements Comparable<FileEntry> {
        private final String name;
        private final long modTime;
        FileEntry(String name, long modTime) {
            this.name = name;
            this.modTime = modTime;
        }
        @Override
        public int compareTo(@NonNull FileSizeCap.FileEntry other) {
            return Long.compare(other.modTime, this.modTime);
        }
    }

    /*
    Deletes files from the playdir until the requested space fits under the cap.
    */
    final DownloadManager.SpaceListener enforcer = new DownloadManager.SpaceListener() {
        @Override
        public void reserveSpace(int bytesWanted) {
            if (capBytes <= 0) return;
            long bytesNeeded = bytesWanted;
            String devDir = App.playDir;
            List<FileEntry> files = new LinkedList<>();
            // Only chapter files matching this name pattern count toward the cap or are deleted.
            String pattern = "_B[0-9][0-9]C[01][0-9][0-9]";
            for (String fileName : FileUtils.listFileNamesMatching(devDir, pattern)) {
                File file = new File(devDir + fileName);
                bytesNeeded += file.length();
                files.add(new FileEntry(fileName, file.lastModified()));
            }
            AppLog.traceDebug("File Cap check: requested %d, limit %d bytes", bytesNeeded, capBytes);
            // Returning early here leaves capExceeded unchanged; refresh is what clears it.
            if (bytesNeeded < capBytes) return;

            setCapExceeded(true);
            // Recently used files stay at the tail of the list, so they are deleted last and only
            // if older files do not free enough.
            List<String> protects = StatsDb.getInstance().listRecentFiles();
            List<FileEntry> sorted = new LinkedList<>();
            for (FileEntry entry : files) {
                if (!protects.contains(entry.name))
                    sorted.add(entry);
            }
            // newest first; prepending each one puts the oldest unlisted file at the head of the deletion order
            Collections.sort(sorted);
            for (FileEntry entry : sorted)
                protects.add(0, entry.name);
            boolean deleted = false;
            for (String fileName : protects) {
                File file = new File(devDir + fileName);
                long size = file.length();
                Vrl key = keyFromFileName(fileName);
                AppLog.logDebug("Deleting '%s' to meet file size cap.", file);
                // Size is read before delete; a failed delete frees nothing and the loop moves to
                // the next file.
                if (file.delete()) {
                    // Deleting a chapter file also marks its menu node as no longer downloaded;
                    // only then are listeners told files were deleted.
                    if (null != key && key.isValid()) {
                        TreeNode item = MenuDb.findFor(key);
                        if (null != item) {
                            item.takeDownloaded();
                            deleted = true;
                        }
                    }
                    bytesNeeded -= size;
                    if (bytesNeeded <= capBytes)
                        break;
                }
            }
            if (deleted) {
                for (CapListener listener : listeners)
                    listener.onFilesDeleted();
            }
        }
    };

    @Nullable
    private Vrl keyFromFileName(String fileNameStr) {
        // Expects a name like xxx_BnnCnnn.ext: the 11-character key before a dot at index 11;
        // shorter names throw from charAt.
        if (fileNameStr.charAt(3) == '_' && fileNameStr.charAt(4) == 'B'
                && fileNameStr.charAt(7) == 'C' && fileNameStr.lastIndexOf('.') == 11)
            return new Vrl(fileNameStr.substring(0, 11));
        return null;
    }

    /**
     * Get the file size cap instance.<p>
     * @return the file size cap instance.
     */
    public static FileSizeCap getInstance() {
        if (null == instance)
            instance = new FileSizeCap();
        return instance;
    }

    /**
     * set the current cap exceeded state, and broadcast to registered listeners
     * @param isExceeded new state
     */
    private void setCapExceeded(boolean isExceeded) {
        boolean changed = isExceeded != capExceeded;
        capExceeded = isExceeded;
        if (changed) {
            for (CapListener listener : listeners)
                listener.onCapStateChanged(isExceeded);
        }
    }

    /**
     * Add a listener to be notified of cap state changes and file deletions.
     * @param listener the listener to add
     */
    public void addListener(CapListener listener) {
        listeners.add(listener);
    }

    /**
     * Get the current cap exceeded state.
     * @return the current cap exceeded state.
     */
    public boolean isCapExceeded() {
        return capExceeded;
    }

    /**
     * Remove a listener from the loop.
     * @param listener the listener to remove
     */
    public void removeListener(CapListener listener) {
        listeners.remove(listener);
    }

    /**
     * Get the file size cap in bytes.<p>
     * Note: this value is loaded from the application preferences.
     * See the 'useFileCap' boolean and 'fileCap' integer key-value pairs.
     * @return the file size cap in bytes, or zero for no cap.
     */
    public long getCapBytes() {
        return capBytes;
    }

    public void refresh() {
        boolean capped = capBytes > 0 &&
                FileUtils.getSize(App.playDir, null) + 1048576 > capBytes;
        setCapExceeded(capped);
    }

    /**
     * Set the file size cap in megabytes, or disable it when megaBytes is zero or less.
     * @param megabytes the new file size cap in megabytes.
     */
    public void setCapMegabytes(long megabytes) {
        long oldSize = capBytes;
        // Megabytes are multiplied by 1048576, so 100 gives 104857600 bytes.
        capBytes = megabytes * 1048576;
        // when the cap was lowered or turned on, delete files down to the new cap right away
        if (capBytes > 0 && (oldSize <= 0 || oldSize > capBytes))
            enforcer.reserveSpace(0);
        refresh();
    }
}
