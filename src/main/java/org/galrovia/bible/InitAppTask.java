/*
 * Runs app startup on an AsyncTask background thread and reports numbered progress steps to a
 * ProgressListener. doInBackground first loads the index. It passes initWork, which installs the
 * bundled KJV files, only when App.getAuxIndex() is null, and it stops early if loading fails.
 * Otherwise it opens the menu and several database singletons, starts StreamService on the main
 * thread and polls until it runs, resumes downloads, pads the run toward minInitMillis and
 * publishes doneProgress. onPreExecute installs this task as App.progressListener, so each
 * update() call made meanwhile advances progress by one.
 */
package org.galrovia.bible;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import app.core.App;
import app.core.IndexUpdater;
import app.core.TranslationManager;
import app.database.BulkDownloadDb;
import app.database.PlaylistStore;
import app.database.StatsDb;
import app.database.UrlModTimeDb;
import app.database.VerseIndexDb;
import app.bible.tree.MenuDb;
import app.util.FileUtils;
import app.util.AppLog;
import app.util.UiUtils;

import org.galrovia.streamer.StreamService;

public class InitAppTask extends AsyncTask<Void, Integer, Void> implements App.ProgressListener
{
  /**
   * Lower bound in milliseconds that startup is padded toward before the final step; it is set to
   * 3333 in the static block.
   */
  private static final long minInitMillis;
  private final ProgressListener listener;
  /**
   * Number of steps published by update() so far, starting at 0; it is logged with the total init
   * time.
   */
  private int progress;
  private final long startTime;
  /**
   * Published as the last step; TitleActivity passes the progress bar's maximum, so the bar ends
   * full.
   */
  private final int doneProgress;
  /**
   * Static, so the 100ms spacing holds across tasks; it starts at 0, so the first update() does
   * not sleep.
   */
  private static long lastPublishTime;

  static {
    minInitMillis = 3333;
  }

  public InitAppTask(ProgressListener listener, int doneProgress)
  {
    this.listener = listener;
    startTime = System.currentTimeMillis();
    this.doneProgress = doneProgress;
  }

  //ProgressListener; publishes at most one step per 100ms
  @Override public void update() {
    // Despite its name, this is the time since the last publish; for example, 30ms since the last
    // step sleeps 70ms first.
    long remainingTime = System.currentTimeMillis() - lastPublishTime;
    if (remainingTime < 100) SystemClock.sleep(100 - remainingTime);
    // Pre-increment, so the first published step is 1.
    publishProgress(++progress);
    lastPublishTime = System.currentTimeMillis();
    AppLog.logDebug(progress);
  }

  //installs the bundled KJV files
  private final Runnable initWork = () -> {
    AppLog.traceDebug();
    int trsIndex = TranslationManager.indexOfCode("KJV");
    String[] assetFiles = {"playlists.zip","playlistVrs","htmlVrs","jsonVrs","menuVrs","menu.xml","downloading.html"};
    for (int index=0; index<assetFiles.length; ++index) {
      String assetName = assetFiles[index];
      FileUtils.copyAsset(TranslationManager.getDirPath(trsIndex) + assetName, "", false, true);
      App.progressListener.update();
    }
    FileUtils.copyAsset("single_span.js", TranslationManager.getDirPath(trsIndex) + "html/", false, true);
    FileUtils.copyAsset("multi_span.js", TranslationManager.getDirPath(trsIndex) + "html/", false, true);
    // playlists.zip was copied by the loop above, so this must run after it.
    FileUtils.unzip(TranslationManager.getDirPath(trsIndex) + "playlists.zip", null, true, true, null);
    App.progressListener.update();
    TranslationManager.getInstance().switchTranslation(trsIndex, null);
    App.progressListener.update();
    // The thread is not joined, so the task can finish before json.zip and html.zip are copied and
    // unpacked.
    Thread thread = new Thread(() -> {
      try {
        // An interrupt only shortens the delay; unpacking still follows.
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        //continue with unpacking
      }
      String filePath = TranslationManager.getDirPath(trsIndex) + "json.zip";
      FileUtils.copyAsset(filePath, null, false, true);
      FileUtils.unzip(filePath, null, true, false, null);
      filePath = TranslationManager.getDirPath(trsIndex) + "html.zip";
      FileUtils.copyAsset(filePath, null, false, true);
      FileUtils.unzip(filePath, null, true, false, null);
    });
    thread.start();
  };

  @Override protected Void doInBackground(Void... params)
  {
    // When loading fails, the method returns before any other setup and before doneProgress is
    // published; onPostExecute still runs.
    if (IndexUpdater.loadIndex(false, App.getAuxIndex() == null ? initWork : null) == false) {
      AppLog.logEvent("The user has not chosen a translation.  Initialization cancelled.");
      return null;
    }

    // App.initDone stays true for the rest of this method and is set false again just before it
    // returns.
    App.initDone = true;
    AppLog.logEvent("Starting initialization with trs=%d(%s)",App.trsIndex,App.curTRS);
    MenuDb.useTrs(App.trsIndex, null);

    //force initialization now
    UrlModTimeDb.getInstance();
    BulkDownloadDb.getInstance();
    StatsDb.getInstance();
    PlaylistStore.getInstance();
    VerseIndexDb.installStreamListener();

    // The start runs on the main thread. If startService returns null, the AssertionError is
    // thrown there, not in this task.
    UiUtils.runOnMainThread(() -> {
      if (StreamService.isRunning()) {
        AppLog.logEvent("Streamer service already running");
      }
      else {
        final Intent intent = new Intent(App.appContext, StreamService.class);
        if (App.appContext.startService(intent) != null) {
          AppLog.logEvent("Start streamer service succeeded");
        }
        else {
          AppLog.logError("Start streamer service FAILED");
          throw new AssertionError("This app cannot start the audio streaming service.");
        }
      }
    });
    // Polls every 100ms with no limit, so this task waits as long as the service does not report
    // running.
    do { //wait for the service to start:
      UiUtils.sleepMillis(100);
    } while(!StreamService.isRunning());
    // Queued and pending downloads resume only once the service is running.
    org.galrovia.streamer.DownloadQueue.resumeQueue();
    BulkDownloadDb.getInstance().startPendingDownloads();

    //if needed, wait some more time.
    long elapsedMillis = System.currentTimeMillis() - startTime;
    AppLog.logEvent("Init took %dms progress=%d",elapsedMillis,progress);
    // For example, 1200ms elapsed sleeps 2133ms, so the title screen stays about 3333ms; at 100ms
    // or less, nothing is added.
    if (elapsedMillis > 100) UiUtils.sleepMillis(minInitMillis - elapsedMillis);

    publishProgress(doneProgress);
    App.initDone = false;
    return null;
  }

  //UI thread
  @Override protected void onPostExecute(Void nothing)
  {
    // App.initProgress runs before the listener is told.
    App.initProgress();
    listener.onFinished(App.shuttingDown);
  }

  //UI thread
  @Override protected void onProgressUpdate(Integer... values) {
    // Steps that arrive after cancel are dropped.
    if (isCancelled()) return;
    listener.onProgress(values[0]);
  }

  //UI thread
  @Override protected void onPreExecute() {
    super.onPreExecute();
    // Set before doInBackground starts, so the update() calls made from initWork reach this task.
    App.progressListener = this;
  }

  /**
   * Implemented by the caller; AsyncTask invokes both methods on the UI thread.
   */
  public interface ProgressListener
  {
    void onFinished(boolean shuttingDown);
    void onProgress(int progress);
  }
}
