/*
 * Downloads app content files over HTTP from a prioritised table of hosts, tracks whether the
 * device counts as online, and builds share and app-store intents. setHosts must run first: it
 * fills and sorts the host array that HostIterator walks. downloadFromHosts then tries the hosts
 * one after another through fetchFile and, if all fail, runs one thread per host that funnel into
 * a shared FetchResult through fetchAndNotify. Download state lives in static fields: the abort
 * flags, the status listeners fed by updateOnlineStatus, and the progress listeners keyed by
 * destination path.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bible.tree.MenuDb;
import app.core.App;
import app.core.Playlist;
import app.core.TranslationManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.galrovia.bible.R;

public final class DownloadManager {

    /**
     * The online value from the previous updateOnlineStatus call; a listener is only told when the
     * new value differs from it.
     */
    private static boolean wasOnline;
    private static List<StatusListener> statusListeners = new LinkedList<>();
    /**
     * Keyed by destination path; downloadFromHosts removes the entry, so each registration serves
     * one download.
     */
    private static HashMap<String, ProgressListener> progressListeners = new HashMap<>();
    /**
     * Makes the first updateOnlineStatus call report offline whatever the network says.
     */
    private static boolean firstRun = true;
    /**
     * Set by abort and read by the fetchDirect loop on another thread; downloadFromHosts clears it
     * at the start.
     */
    static volatile int abortCode;
    /**
     * Set when a transfer stops because its track is in use or abortCode is non-zero, so callers
     * can tell an abort from a network failure.
     */
    static volatile boolean aborted;
    private static DownloadManager instance;
    public interface StatusListener {
        void onOnlineChanged(boolean ready);
    }
    public interface ProgressListener {
        void onProgress(String path, int prog);
        void onFailure();
    }
    /**
     * When set, it is asked to reserve the content length plus 1 MiB before a download with flag 4
     * begins.
     */
    private SpaceListener spaceListener;
    public interface SpaceListener {
        void reserveSpace(int bytes);
    }

    /**
     * Sorted by ascending priority in setHosts; HostIterator needs it to be non-null.
     */
    private Host[] hosts;

    /**
     * A null vrl shares only the store links; a chapter shares its audio URL, a plug line and the
     * links; any other vrl shares its reference and verse text.
     */
    public static void share(Context context, @Nullable Vrl vrl) {
        Intent email = new Intent(Intent.ACTION_SEND);

        email.setType("text/plain");
        String subject;
        String body;
        if (vrl == null) {
            subject = App.getString(R.string.shareAppSubject);
            body = storeLink(context, "\n\n");
        } else {
            if (vrl.isChapter()) {
                String ref = MenuDb.getReference(vrl, false);
                subject = App.getFormatted(R.string.shareChapSubject, ref);
                String path = "";
                // With no transform for the current translation the chapter body carries no audio
                // link, only the plug and store links.
                Host.Transform trs = App.indexHost.transforms.get(App.curTRS);
                if (trs != null) {
                    // A transform whose audio prefix is "!" adds no prefix, so the URL is the
                    // index host URL followed directly by the chapter path.
                    String audioUrl = App.indexHost.url + (!"!".equals(trs.audio) ? trs.audio : "") + App.getPath(vrl);
                    path = applyTransform(trs, audioUrl, Track.audio(vrl.getTrs(), vrl));
                }
                body = path + "\n\n\n" + App.getString(R.string.plugTheApp) + "\n";
                body += storeLink(context, "\n\n");
            } else {
                subject = App.getString(R.string.shareVerseSubject);
                body = MenuDb.getReference(vrl, false) + "\n" + VerseHtml.getVerseText(vrl, false, null) + "\n";
            }
        }
        AppLog.logDebug("body='%s'", body);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(email, "Send Email"));
    }

    /**
     * Only play tracks are renamed: the last path segment of srcPath is replaced by a name the
     * host's transform builds, and the directory part is kept.
     */
    private static String applyTransform(Host.Transform trs, String srcPath, @NonNull Track track) {
        if (track.type != Track.FILE_TYPE_PLAY) {
            return srcPath;
        }
        // With no '/' in srcPath, lastIndexOf gives -1, so idx is 0 and the whole string is
        // replaced.
        int idx = srcPath.lastIndexOf('/') + 1;
        String name;
        switch (trs.transform) {
            case "WPA":
                name = String.format(App.locale, "%s/%s%s", track.vrl.getBook(), track.vrl.getChapter(),
                                                             TranslationManager.getCurrentSuffix());
                break;
            case "number":
                name = track.vrl.getNumber();
                break;
            case "CamelCase":
                String fName = srcPath.substring(idx);
                name = FileUtils.capitalizeWords(fName, " ");
                name = Uri.encode(name);
                break;
            case "!":
                name = srcPath.substring(idx);
                name = Uri.encode(name);
                break;
            // Any other transform string is used as a format with book and chapter as its two
            // arguments.
            default:
                name = String.format(App.locale, trs.transform, track.vrl.getBook(), track.vrl.getChapter());
                break;
        }
        return srcPath.substring(0, idx) + name;
    }

    /**
     *
     * @param url is the path part of the URL:= $(protocol)://$(host[:$(port)]/$(root)/$(filename)
     * @return base name
     */
    public static @Nullable String getBaseName(@Nullable String url) {
        // Example: "a/b/John.mp3" gives "John"; "a/b/x.mp3" gives null because "x" is one
        // character; a string with no '/' gives null.
        if (url == null) {
            return null;
        }
        int idx = url.lastIndexOf('/');
        if (idx < 0) {
            return null;
        }
        String fName = url.substring(idx + 1);
        idx = fName.lastIndexOf('.');
        // idx > 0 keeps a name that starts with a dot, such as ".mp3", whole instead of leaving it
        // empty.
        if (idx > 0) {
            fName = fName.substring(0, idx);
        }
        if (fName.length() < 2) {
            return null;
        }
        // Percent escapes in the name are decoded, so "Song%20One.mp3" gives "Song One".
        return Uri.decode(fName);
    }

    public static boolean isAborted() {
        return aborted;
    }

    /**
     * Only records the code; fetchDirect checks it while reading, and the next downloadFromHosts
     * resets it to 0.
     */
    public static void abort(int code) {
        AppLog.logVerbose("[%d]abort signaled at %d ms", code, System.currentTimeMillis());
        abortCode = code;
    }
    public static int getAbortCode() {
        return abortCode;
    }

    public static void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }
    public static void addProgressListener(String key, ProgressListener listener) {
        AppLog.logDebug("path=%s", key);
        progressListeners.put(key, listener);
    }

    /**
     * The Play Store link comes first, unless the app was installed by the AppGallery market and a
     * gallery id exists, in which case the two links swap. A null separator, or no gallery id,
     * returns just the first link.
     */
    private static String storeLink(Context context, @Nullable String separator) {
        String secondUrl = null;
        if (App.appGalleryId != null) {
            secondUrl = "https://appgallery.huawei.com/#/app/C" + App.appGalleryId;
        }
        String firstUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        if ("com.huawei.appmarket".equals(App.installer) && secondUrl != null) {
            String playUrl = firstUrl;
            firstUrl = secondUrl;
            secondUrl = playUrl;
        }
        String url;
        if (separator == null || secondUrl == null) {
            url = firstUrl;
        } else {
            url = firstUrl + separator + secondUrl;
        }
        return url;
    }

    /**
     * Online means a connection type of at least 1, or at least 2 when the onlyWiFi preference is
     * set, so Wi-Fi-only users count as offline on cellular.
     */
    public static boolean updateOnlineStatus() {
        int type = getConnectionType();
        AppLog.logDebug("Status = %d", type);
        App.online = (type >= (App.prefs.getBoolean("onlyWiFi", false) ? 2 : 1));
        // The first call always stores false, so a second call that finds a network counts as a
        // change and notifies the listeners.
        if (firstRun) {
            AppLog.logWarning("Starting with the app %s", !App.online ? "offline" : "online");
            App.online = false;
            firstRun = false;
        } else if (App.online != wasOnline) {
            AppLog.logWarning("The app was %s and now is %s",
                              wasOnline ? "online" : "offline",
                              !App.online ? "offline" : "online");
            if (wasOnline) {
                App.online = false;
            }
            for (StatusListener listener : statusListeners) {
                listener.onOnlineChanged(App.online);
            }
        }
        // Stores the result as wasOnline for the next comparison and returns it.
        return wasOnline = App.online;
    }

    public static void removeStatusListener(@Nullable StatusListener listener) {
        if (listener == null) {
            statusListeners = null;
        } else {
            statusListeners.remove(listener);
        }
    }
    public static void removeProgressListener(@Nullable String key) {
        if (key == null) {
            progressListeners = null;
        } else {
            progressListeners.remove(key);
        }
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Downloads one file from one host into a temporary file next to the destination and renames
     * it into place on success. Returns the Last-Modified time (0 unless flag 1 is set), or -1
     * when the host has no path for this track or the thread was interrupted; IO failures come
     * back wrapped with the URL.
     */
    private long fetchFile(Host host, String relPath, String filename, @NonNull Track type, int flags, int tmout,
                           @Nullable ProgressListener listener) throws IOException {
        HttpURLConnection conn;
        FileOutputStream out = null;
        BufferedInputStream in = null;
        File tempFile = null;
        long lastModified = 0;

        String path = pathPrefix(host, type);
        // "!" marks a host that serves nothing for this track; the -1 makes the caller move on to
        // the next host.
        if ("!".equals(path)) {
            return -1;
        }
        Host.Transform trs = type.index < 0 ? null : host.transforms.get(TranslationManager.getCode(type.index));
        String url = applyTransform(trs, host.url + path + filename, type);
        long startTime = System.currentTimeMillis();
        AppLog.logDebug("url=%s", url);
        conn = (HttpURLConnection) new URL(url).openConnection();
        int written = 0;
        try {
            int recent;
            int read;
            // Hosts with priority 100 or more get four times the timeout, e.g. 7000 ms becomes
            // 28000 ms.
            if (host.priority >= 100) {
                tmout <<= 2;
            }
            conn.setReadTimeout(tmout);
            conn.setConnectTimeout(tmout);
            if ((flags & 1) != 0) {
                lastModified = conn.getLastModified();
            }
            // Flag 2 is a metadata-only query: it returns the Last-Modified time, or -1 when it is
            // missing, and writes no file.
            if ((flags & 2) != 0) {
                return lastModified > 0 ? lastModified : -1;
            }
            String dest = type.resolvePath(relPath);
            String parent = FileUtils.getParentPath(dest);
            // The temporary name includes the host name, so parallel threads fetching the same
            // file from different hosts write to different temporary files.
            tempFile = new File(parent + host.host);
            File destFile = new File(dest);
            int cLen = conn.getContentLength();
            if (cLen > 0) {
                if ((flags & 4) != 0 && spaceListener != null) {
                    spaceListener.reserveSpace(cLen + (1 << 20));
                }
                // Keeps 1 MiB free beyond the file; when space is short this IllegalStateException
                // passes through the IOException handlers and reaches the caller.
                if (new File(parent).getFreeSpace() - (1 << 20) < cLen) {
                    throw new IllegalStateException();
                }
            }
            in = new BufferedInputStream(conn.getInputStream(), 1024);
            out = new FileOutputStream(tempFile);

            AppLog.logDetail("Starting download: url='%s' path='%s' len=%d bytes", url, dest, cLen);
            byte[] buffer = new byte[1024];
            int progress = 8;
            recent = -1;
            int chunkCount = 0;

            while ((read = in.read(buffer)) >= 0) {
                // Interruption is checked only every tenth 1 KiB chunk; Thread.interrupted also
                // clears the flag.
                if ((chunkCount++ % 10 == 0) && Thread.interrupted()) {
                    // the temporary file is removed below
                    return -1;
                }
                // A track in use stops the transfer with aborted set, and downloadFromHosts
                // rethrows it instead of trying the next host.
                if (type.isInUse()) {
                    aborted = true;
                    throw new IOException(
                        String.format(App.locale, "Aborted at %d ms", System.currentTimeMillis()));
                }
                if (listener != null) {
                    // Progress is in eighths of the file: written shifted left by 3 over cLen, so
                    // 0..8, e.g. 512 of 4096 bytes gives (512<<3)/4096 = 1. With an unknown length
                    // (cLen <= 0) it stays 0 until the final 8.
                    progress = cLen > 0 ? (written << 3) / cLen : 0;
                    if (progress != recent) {
                        listener.onProgress(relPath, progress);
                    }
                    recent = progress;
                }
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
                written += read;
            }

            // Only a known length can be checked; with no Content-Length header any amount of data
            // is accepted.
            if ((cLen > 0) && (written != cLen)) {
                if (tempFile.exists() && !tempFile.delete()) {
                    throw new SecurityException();
                }
                throw new IOException("PartialTransfer");
            }
            // A working host loses any retry delay left from an earlier failure.
            host.retryAfter = 0;
            // Makes sure the listener always sees the final 8, even when the length was unknown
            // and progress stayed at 0.
            if (progress != 8 && listener != null) {
                listener.onProgress(relPath, 8);
            }
            long t = System.currentTimeMillis() - startTime;
            AppLog.logInfo("'%s' -> '%s' transfer complete in %d ms, %.3f kB/s",
                    url, dest, t, written / 1024. / (t / 1000.));
            // on success replace the destination by the temporary file
            synchronized (this) {
                if (destFile.exists() && !destFile.delete()) { //just in case non empty file exists
                    throw new SecurityException();
                }
                if (!tempFile.renameTo(destFile)) {
                    throw new SecurityException();
                }
                // Nulling tempFile stops the finally block from deleting the file that now sits at
                // the destination.
                tempFile = null;
                if (type.isMainAudio()) {
                    FileUtils.scanFile(dest);
                }
                FileUtils.notifyWaiter(relPath);
            }
            return lastModified;
        } catch (IOException e) {
            // Rewraps every IO failure with the URL; runtime exceptions pass through unchanged.
            throw new IOException(String.format(App.locale, "url='%s': %s", url, e.getMessage()), e);
        } finally {
            conn.disconnect();
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (tempFile != null) {
                // Removes the partial temporary file after a failure, an interrupt or an early
                // return.
                tempFile.delete();
            }
        }
    }

    /**
     * Same temp-then-rename transfer as fetchFile, but for one full URL with fixed 7-second
     * timeouts, no progress listener, and abortCode instead of the track as the abort signal.
     * relPath is appended to App.rootDir.
     */
    private long fetchDirect(@Nullable String relPath, String urlFull, int flags) throws IOException {
        FileOutputStream out = null;
        BufferedInputStream in = null;
        File tempFile = null;

        long startTime = System.currentTimeMillis();
        URL url = new URL(urlFull);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        long lastModified = 0;
        try {
            conn.setReadTimeout(7000);
            conn.setConnectTimeout(7000);
            if ((flags & 1) != 0) {
                lastModified = conn.getLastModified();
            }
            if ((flags & 2) != 0) {
                // Unlike fetchFile, a missing Last-Modified here returns 0, not -1.
                return lastModified;
            }
            String destPath = App.rootDir + relPath;
            String parent = FileUtils.getParentPath(destPath);
            // All direct downloads into one directory share one temporary name.
            tempFile = new File(parent + "tempUrl");
            File destFile = new File(destPath);
            int cLen = conn.getContentLength();
            if (cLen > 0) {
                if ((flags & 4) != 0 && spaceListener != null) {
                    spaceListener.reserveSpace(cLen + (1 << 20));
                }
                if (new File(parent).getFreeSpace() - (1 << 20) < cLen) {
                    throw new IllegalStateException();
                }
            }
            in = new BufferedInputStream(conn.getInputStream(), 1024);
            out = new FileOutputStream(tempFile);

            AppLog.logDetail("Starting download: url='%s' path='%s' len=%d bytes", urlFull, destPath, cLen);
            byte[] buffer = new byte[1024];
            int read;
            int written = 0;
            int chunkCount = 0;

            while ((read = in.read(buffer)) >= 0) {
                if ((chunkCount++ % 10 == 0) && Thread.interrupted()) {
                    // the temporary file is removed below
                    return -1;
                }
                if (abortCode != 0) {
                    aborted = true;
                    throw new IOException(
                            String.format(App.locale, "Aborted at %d ms", System.currentTimeMillis()));
                }
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
                written += read;
            }

            if ((cLen > 0) && (written != cLen)) {
                if (tempFile.exists() && !tempFile.delete()) {
                    throw new SecurityException();
                }
                throw new IOException("PartialTransfer");
            }
            long t = System.currentTimeMillis() - startTime;
            AppLog.logInfo("'%s' -> '%s' transfer complete in %d ms, %.3f kB/s",
                    urlFull, destPath, t, written / 1024. / (t / 1000.));
            // on success replace the destination by the temporary file
            synchronized (this) {
                if (destFile.exists() && !destFile.delete()) { //just in case non empty file exists
                    throw new SecurityException();
                }
                if (!tempFile.renameTo(destFile)) {
                    throw new SecurityException();
                }
                tempFile = null;
            }
            return lastModified;
        } catch (IOException e) {
            throw new IOException(String.format(App.locale, "url='%s': %s", urlFull, e.getMessage()), e);
        } finally {
            conn.disconnect();
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Gives the host-relative directory for a track, or "!" when the host has no transform for the
     * track's translation, the type is unknown, or this is a non-release build and the host is not
     * devOK.
     */
    @NonNull
    private String pathPrefix(Host host, @NonNull Track track) {
        String path;
        if (App.isRelease || host.devOK) {
            Host.Transform trs;
            switch (track.type) {
                case Track.FILE_TYPE_PLAY:
                    trs = host.transforms.get(TranslationManager.getCode(track.index));
                    path = trs != null ? trs.audio : "!";
                    break;
                case Track.FILE_TYPE_AUX:
                    trs = host.transforms.get(TranslationManager.getCode(track.index));
                    path = trs != null ? trs.aux : "!";
                    break;
                case Track.FILE_TYPE_ROOT:
                    path = host.root;
                    break;
                default:
                    path = "!";
            }
        } else {
            path = "!";
        }
        return path;
    }

    /**
     * Lazily creates one shared instance; reset drops it so the next call builds a fresh one with
     * no hosts set.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }


    /**
     * Shared by the parallel fetch threads under its own lock: size stays -1 until the first
     * thread succeeds, and error keeps the last runtime exception a thread hit.
     */
    class FetchResult {
        long size = -1;
        RuntimeException error;
    }

        /**
         * Worker body for the parallel pass: it uses a 21-second timeout and records the first
         * success in result.
         */
        private void fetchAndNotify(Host host, String dest, String relUrl, @NonNull Track track, int flags,
                                @Nullable ProgressListener listener,
                                FetchResult result, List threads) {
        try {
            long size = fetchFile(host, dest, relUrl, track, flags, 21000, listener);
            if (size >= 0) {
                synchronized (result) {
                    // Only the first successful thread records its value; later successes find
                    // size >= 0 and change nothing.
                    if (result.size < 0) {
                        result.size = size;
                        //got the job done stop the others
                        for (Object o : threads) {
                            ((Thread) o).interrupt();
                        }
                    }
                }
            }
        } catch (IOException ignored) {
            // a single failing host is expected; the others may still deliver
        } catch (RuntimeException e) {
            // a disk error is thrown on the caller's thread, as in the first pass
            synchronized (result) {
                // Stored rather than thrown, because an exception thrown here would end only this
                // worker thread.
                result.error = e;
            }
        }
    }

    public static boolean isWifiOnlyBlocked() {
        // Uses the type stored by the last getConnectionType call, so it is only as fresh as the
        // last updateOnlineStatus.
        return ((App.connectionType == 1) && App.prefs.getBoolean("onlyWiFi", false));
    }

    /**
     * Returns 0 for no connection, 1 for cellular or other metered types, 2 for Wi-Fi, Ethernet,
     * Bluetooth or Wi-Fi Aware, and stores the same value in App.connectionType.
     */
    private static int getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            App.connectionType = 0;
            return 0;
        }
        if (App.sdkVersion >= Build.VERSION_CODES.M) {
            // On M and later, a network with none of the listed transports, such as a VPN-only
            // one, falls through to 0.
            NetworkCapabilities activeNetwork = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (activeNetwork != null) {
                if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)     ||
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)||
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) ) {
                    App.connectionType = 2;
                    return 2;
                }
                if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    App.connectionType = 1;
                    return 1;
                }
            }
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // Before M, any connected type outside the listed four counts as cellular, 1.
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                    case ConnectivityManager.TYPE_ETHERNET:
                        App.connectionType = 2;
                        return 2;
                    default:
                        App.connectionType = 1;
                        return 1;
                }
            }
        }
        App.connectionType = 0;
        return 0;
    }

    public static void openAppStore(Context context) {
        // Does nothing unless the app came from a store.
        if (!App.fromStore) {
            return;
        }
        String url = "market://details?id=" + context.getPackageName();
        if ("com.huawei.appmarket".equals(App.installer)) {
            url = "app" + url;
        }
        try {
            context.startActivity(viewIntent(url));
        } catch (ActivityNotFoundException anfe) {
            // When no app handles the market URI, the first web store link opens instead.
            context.startActivity(viewIntent(storeLink(context, null)));
        }
    }

    private static Intent viewIntent(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NO_HISTORY keeps the store page off the back stack, and MULTIPLE_TASK with NEW_DOCUMENT
        // open it as its own task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        i.addFlags(flags);
        return i;
    }

    public static void shareList(Context context, Playlist list) {
        Intent email = new Intent(Intent.ACTION_SEND);

        email.setType("text/html");
        Playlist resolved = list.copyWithResolvedTitles();
        String sub = App.getString(R.string.shareListSubject);

        String body = resolved.toFileText();
        // Runs of CR and LF, including blank lines, each become a single <br> before the text is
        // turned into a Spanned.
        body = body.replaceAll("[\\r\\n]+", "<br>");
        body += "<br><br><br>" + App.getString(R.string.plugTheApp) + "<br>";
        body += storeLink(context, "<br><br>");
        AppLog.logDebug("body='%s'", body);

        email.putExtra(Intent.EXTRA_SUBJECT, sub);
        email.putExtra(Intent.EXTRA_TEXT, VerseHtml.toSpanned(body));
        context.startActivity(Intent.createChooser(email, "Send Email"));
    }

    /**
     * Fetches relUrl into dest, trying hosts in turn with 7-second timeouts, then all hosts at
     * once. Returns the Last-Modified time or the flag-2 result; throws IOException when offline
     * or aborted, FileNotFoundException when no host delivers, and rethrows disk errors.
     */
    public long downloadFromHosts(
        @Nullable String dest, String relUrl, @NonNull Track track, int flags) throws IOException {

        AppLog.logDebug("relUrl='%s' path='%s' flags=%x type=%s", relUrl, dest, flags, track);
        if (!App.online) {
        throw new IOException("Offline");
    }
    abortCode = 0;
    aborted = false;
    // The listener is taken out of the map, so a later download to the same path needs a new
    // registration.
    ProgressListener listener = progressListeners.remove(dest);

    // Flag 8 starts at the hosts of priority 100 or more; hosts still inside their retry delay are
    // left out of this pass.
    HostIterator it = new HostIterator((flags & 8) != 0, false);
    while (it.hasNext()) {
        Host host = it.next();
        try {
            long result = fetchFile(host, dest, relUrl, track, flags, 7000, listener);
            // A -1 (no path for this track, or interrupted) moves on to the next host without
            // marking it as failed.
            if (result >= 0) {
                return result;
            }
        }
        catch (IOException e) {
            AppLog.logFailure("Download of '%s' on %s failed. %s", relUrl, host.host, e);
            if (track.isInUse()) {
                aborted = true;
                throw e;
            }
            if (listener != null) {
                listener.onFailure();
            }
            // A failed host is skipped by later first passes for 1260000 ms, which is 21 minutes,
            // until HostIterator clears the delay.
            host.retryAfter = System.currentTimeMillis() + 1260000;
        }
    }
    AppLog.logWarning("All downloads for %s failed.  Shotgunning the host table...", relUrl);

    FetchResult result = new FetchResult();
    if (listener != null) {
        listener.onFailure();
    }
    List threads = new LinkedList();
    // allowAll includes the hosts still inside their retry delay, so every host gets one more try
    // in parallel.
    it = new HostIterator((flags & 8) != 0, true);
    while (it.hasNext()) {
        Host host = it.next();
        Runnable r = new LoadTask(this, host, dest, relUrl, track, flags, listener, result, threads);
        Thread th = new Thread(r);
        threads.add(th);
    }
    // All threads are created before any starts, so the list a winner interrupts is already
    // complete.
    for (Object o : threads) {
        ((Thread) o).start();
    }
    try {
        for (Object o : threads) {
            ((Thread) o).join();
        }
    } catch (InterruptedException ignored) {
    }
    //only 1 thread only 1 can ever set result
    synchronized (result) {
        // A success wins over a recorded error.
        if (result.size >= 0) {
            return result.size;
        }
        if (result.error != null) {
            throw result.error;
        }
    }

    // A failure caused by the track being in use reports an abort rather than a missing file.
    if (track.isInUse()) {
        aborted = true;
        String message = String.format(App.locale, "Aborted at %d ms", System.currentTimeMillis());
        throw new IOException(message);
    }

    AppLog.logError("%s type:%s was not found on any server!", relUrl, track);
    throw new FileNotFoundException(relUrl);
}

    private DownloadManager() {
    }

    /**
     * A null index takes the app's aux index; an empty result uses the default index file name,
     * otherwise the name loses its extension and is lower-cased with ".json" added. A null dest
     * adds flag 2, which only asks for the Last-Modified time.
     */
    public long downloadIndex(@Nullable String dest, @Nullable String index) throws IOException {
        if (index == null) {
            index = App.getAuxIndex();
        }
        String indexFilename = (index == null || index.length() == 0) ? App.indexFileName :
            FileUtils.stripExtension(index).toLowerCase() + ".json";
        AppLog.logDebug("indexFilename='%s' url='%s'...", dest, indexFilename);
        int flags = 1;
        if (dest == null) {
            flags |= 2;
        }
        // More than one dot means the name carries a host as well, e.g. "a.b/x.json" has two dots
        // and is fetched as a full URL; "index.json" has one and goes through the host table.
        if ((indexFilename.length() - indexFilename.replace(".", "").length()) > 1) {
            return fetchDirect(dest, indexFilename, flags);
        }
        return downloadFromHosts(dest, indexFilename, Track.root(), flags);
    }

    /**
     * Public wrapper so code outside this class can run fetchAndNotify on a worker thread of its
     * own.
     */
    public void fetchInBackground(
            Host host, String dest, String relUrl, Track track, int flags,
            @Nullable DownloadManager.ProgressListener listener,
            DownloadManager.FetchResult fetchResult, List threads)  {
        fetchAndNotify(host, dest, relUrl, track, flags, listener, fetchResult, threads);
    }

    public void setSpaceListener(SpaceListener listener) {
        this.spaceListener = listener;
    }

    private class HostIterator implements Iterator<Host> {
        private final int[] order;
        private int count; //count of valid items in order
        private int position; //fetch index current

        /**
         * skip starts the rotation at the first host of priority 100 or more and wraps around to
         * the lower ones; allowAll ignores retryAfter. Hosts are assumed sorted by priority, as
         * setHosts leaves them.
         */
        private HostIterator(boolean skip, boolean allowAll) {
            //remove expired delays from the trust list
            for (Host host : hosts) {
                // Clears delays that have run out, so the first pass below includes those hosts
                // again.
                if (host.retryAfter != 0) {
                    if (System.currentTimeMillis() >= host.retryAfter) {
                        host.retryAfter = 0;
                    }
                }
            }
            int pos = 0;
            int len = hosts.length;
            order = new int[len];
            count = 0;
            position = 0;
            if (skip) {
                // start behind the hosts with a priority below 100
                while (pos < len && hosts[pos].priority < 100) {
                    pos++;
                }
            }
            int remaining;
            for (remaining = len; remaining > 0; remaining--) {
                int idx = pos % len;
                // Every index is visited once, wrapping round with pos % len; without allowAll,
                // hosts still waiting out a delay are left out.
                if (allowAll || (hosts[idx].retryAfter == 0)) {
                    order[count++] = idx;
                }
                pos++;
            }
        }

        @Override
        public Host next() {
            if (position >= count) {
                throw new NoSuchElementException();
            }
            return hosts[order[position++]];
        }

        @Override
        public boolean hasNext() {
            return position < count;
        }

        @NonNull
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(91);
            for (int i = 0; i < count; i++) {
                sb.append(hosts[i].host);
                sb.append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(String.format(App.locale, "] start=%d", order[0]));
            return sb.toString();
        }
    }

    public static class Host {
        private static class Transform {
            final String audio;
            final String aux;
            final String transform;

            Transform(String audio, String aux, String transform) {
                this.audio = audio;
                // Outside release builds aux paths get a "dev/" prefix, as the host root does
                // below.
                this.aux = App.isRelease ? aux : "dev/" + aux;
                this.transform = transform;
            }
        }
        final String url;
        final String host;
        final String root;
        final boolean master;
        Map<String, Transform> transforms;
        final boolean devOK;
        final int priority;
        long retryAfter;

        Host(String url, String root, boolean master, boolean devOK, int priority) throws URISyntaxException {
            this.url = url;
            this.host = new URI(url).getHost();
            // The root "!" keeps its meaning of no path and gets no "dev/" prefix.
            this.root = App.isRelease || "!".equals(root) ? root : "dev/" + root;
            this.master = master;
            this.devOK = devOK;
            this.priority = priority;
        }

        @NonNull
        @Override
        public String toString() {
            return host;
        }
    }

    /**
     * Rebuilds the host table from JSON: each entry needs url, root, master, devOK, priority and a
     * "trs" object of per-translation transforms. Fewer than two entries, a bad URL or no master
     * host throws JSONException.
     */
    public void setHosts(JSONArray jsonArray) throws JSONException {
        int hostCount = jsonArray.length();
        if (hostCount < 2) {
            throw new JSONException("Bad Host Table");
        }
        Host[] t = new Host[hostCount];

        for (int i = 0; i < t.length; i++) {
            JSONObject o = (JSONObject) jsonArray.get(i);
            try {
                t[i] = new Host(o.getString("url"), o.getString("root"), o.getBoolean("master"), o.getBoolean("devOK"), o.getInt("priority"));
            } catch (URISyntaxException e) {
                throw new JSONException("Bad url");
            }
            t[i].transforms = new HashMap<>();
            JSONObject trsObject = (JSONObject) o.get("trs");
            Iterator<String> it = trsObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                o = (JSONObject) trsObject.get(key);
                Host.Transform trs =
                    new Host.Transform(o.getString("audio"), o.getString("aux"), o.getString("transform"));

                t[i].transforms.put(key, trs);
            }
        }
        // Ascending priority: HostIterator walks this order, and the lowest-priority master
        // becomes the index host.
        Arrays.sort(t, (o1, o2) -> o1.priority - o2.priority);
        hosts = t;
        App.indexHost = null;
        for (int i = 0; i < hostCount; i++) {
            t[i] = hosts[i];
            if (t[i].master) {
                App.indexHost = t[i];
                break;
            }
        }
        if (App.indexHost == null) {
            throw new JSONException("Bad Host Table");
        }
        AppLog.logDetail("setHosts(%s):", App.indexHost.host);
        int n = 0;
        for (Host host : hosts) {
            AppLog.logDetail("  %d %s", n++, host.url);
        }
    }

}
