/*
 * Entry screen that either imports shared text as a playlist or runs InitAppTask behind a progress
 * bar. A text/plain ACTION_SEND becomes a saved playlist and the activity finishes without a
 * layout. Otherwise onResume starts one InitAppTask, held in a static field so that another resume
 * does not start a second task. When the task finishes, launchNext opens MainActivity if a
 * translation index is set, or LangActivity if not. onDestroy cancels any task still running.
 */
package org.galrovia.bible;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import app.core.App;
import app.core.BaseActivity;
import app.core.IndexUpdater;
import app.core.Playlist;
import app.database.PlaylistStore;
import app.bible.search.SearchIndex;
import app.bible.tree.MenuDb;
import app.util.AppLog;

/**
 * Title screen showing a progress bar while the app initializes.
 * Text shared with the app is saved as a playlist.
 */
public class TitleActivity extends BaseActivity
{
  private ProgressBar progressBar;
  private Uri dataUri;
  /**
   * Static, so all instances share it; null means no task is running, which is what onResume
   * checks.
   */
  private static InitAppTask initTask;

  /**
   * MainActivity opens in a fresh cleared task carrying the saved data URI, and this activity
   * finishes. LangActivity is started on top while this activity stays.
   */
  private void launchNext()
  {
    Intent launchIntent;
    if (App.trsIndex >= 0) {
      AppLog.logDebug("launching MainActivity");
      launchIntent = new Intent(this, MainActivity.class);
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      launchIntent.setData(dataUri);
      finish();
    } else {
      AppLog.logDebug("launching LangActivity");
      launchIntent = new Intent(this, LangActivity.class);
    }
    startActivity(launchIntent);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration config)
  {
    AppLog.logDebug("Configuration=%s",config);
    super.onConfigurationChanged(config);
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
     AppLog.logDebug("savedInstanceState=%s",savedInstanceState);
     // The theme is set before super.onCreate so that it applies to this activity.
     setTheme(App.nightMode ? R.style.DarkAppTheme : R.style.AppTheme);
     super.onCreate(savedInstanceState);

     // Get intent, action and MIME type
     final Intent intent = getIntent();
     AppLog.logInfo(intent);
     final String action = intent.getAction();
     final String type = intent.getType();
     // Any ACTION_SEND that has a type finishes at the end of this branch, whether or not a
     // playlist was saved; types other than text/plain import nothing.
     if (Intent.ACTION_SEND.equals(action) && type != null) {
       if ("text/plain".equals(type)) {
         final String bibRefs = intent.getStringExtra(Intent.EXTRA_TEXT);
         // Nothing is imported unless loadIndex(true, null) succeeds.
         if (bibRefs != null && IndexUpdater.loadIndex(true, null)) {
           // A share can be the process's first start: the menu is loaded for SearchIndex here.
           if (MenuDb.getActive() == null)
             MenuDb.useTrs(App.trsIndex, null);
           // Each non-empty line is one path; runs of CR and LF count as a single break, so blank
           // lines add no entries. Empty parts are kept (limit -1), so a text of line breaks alone
           // still gives a first line, which loads nothing.
           final String[] paths = bibRefs.split("[\\r\\n]+", -1);
           // If the first line parses as a query, the generic shared-list title is used; otherwise
           // the first line minus trailing non-word characters, so "My verses!!" becomes "My
           // verses".
           final String title =
             SearchIndex.getInstance().parseQuery(paths[0]) != null
             ? App.getString(R.string.sharedList)
             : paths[0].replaceFirst("[\\W]+$","");
           final PlaylistStore store = PlaylistStore.getInstance();
           final Playlist playlist = store.create(title,false);
           playlist.loadPaths(paths);
           // A playlist with no loaded entries is deleted instead of kept.
           if (playlist.size() > 0)
             store.save(playlist,true);
           else
             store.delete(playlist);
         }
       }
       finish();
     }
     else {
       setContentView(R.layout.title_activity);
       progressBar = findViewById(R.id.progress);
       // Kept for launchNext, which forwards it to MainActivity.
       dataUri = intent.getData(); //save data URI for next activity
     }
  }

  @Override protected void onDestroy()
  {
    AppLog.traceDebug();
    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so onFinished does not run
    // for this task.
    if (initTask != null)
      initTask.cancel(true);
    initTask = null;
    progressBar = null;
    dataUri = null;
    super.onDestroy();
  }

  @Override protected void onPause()
  {
    AppLog.traceDebug();
    super.onPause();
  }

  @Override protected void onRestart()
  {
    AppLog.traceDebug();
    super.onRestart();
  }

  @Override protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
  {
    AppLog.logDebug("savedInstanceState=%s",savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume()
  {
     AppLog.traceDebug();
     super.onResume();
     if (initTask == null) {
       progressBar.setProgress(0);
       initTask = new InitAppTask(new InitAppTask.ProgressListener() {
         @Override public void onProgress(int value) {
           // Steps that arrive while isStarted() is false are not shown.
           if (!isStarted()) return;
           progressBar.setProgress(value);
         }
         // The argument is App.shuttingDown; when it is true, the activity finishes without
         // opening the next screen.
         @Override public void onFinished(boolean cancelled) {
           initTask = null;
           if (cancelled) {
             AppLog.logError("InitAppTask FAILED");
             finish();
           } else {
             launchNext();
           }
         }
       }, progressBar.getMax());
       initTask.execute();
     }
  }

  @Override public void onSaveInstanceState(@NonNull Bundle outState)
  {
     AppLog.logDebug("outState=%s",outState);
     super.onSaveInstanceState(outState);
  }

  @Override protected void onStart()
  {
    AppLog.traceDebug();
    super.onStart();
  }

  @Override protected void onStop()
  {
    AppLog.traceDebug();
    super.onStop();
  }
}
