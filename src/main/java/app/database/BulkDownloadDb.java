package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.core.App;
import app.util.AppLog;
import app.util.Track;
import app.util.Vrl;

import org.galrovia.streamer.DownloadQueue;
import org.galrovia.streamer.StreamService;

/**
 * BulkDownloadDb
 */
public class BulkDownloadDb extends BaseDbHelper {
	/**
	 * Constructs a BulkDownloadDb() instance.
	 */
	private BulkDownloadDb() {
		super("BulkDownloads.db", 1);
		// Runs once per singleton creation, after the database is open.
		App.progressListener.update();
	}

	/**
	 * Closes database and nulls out singleton.
	 */
	public static void closeInstance() {
		if (instance != null) {
			// The shared handle is closed first, then the helper; the next getInstance builds a
			// fresh instance.
			instance.database.close();
			instance.close();
			instance = null;
		}
	}
	
	/**
	 * Gets singleton.
	 * @return singleton
	 */
	public static BulkDownloadDb getInstance() {
		// Lazy creation is not synchronized; concurrent first calls could build two instances.
		if (instance == null) { instance = new BulkDownloadDb(); }
		return instance;
	}
	private static BulkDownloadDb instance;

	/**
	 * Inserts row into table that records a pending bulk download.
	 * @param vrl source
	 * @param url URL from which the file must be retrieved
	 */
	public synchronized void insertDownload(final Vrl vrl, String url) {
		final ContentValues values = new ContentValues();
		values.put("VRL", vrl.hashCode());
		values.put("URL", url);
		// VRL is UNIQUE, so a second insert for the same key throws and is ignored, keeping the
		// first URL.
		try { database.insertOrThrow("AP_BulkDownloads", null, values); } // UNIQUE
		catch (SQLException ignored) { } // row for this VRL already exists
	}
	
	/**
	 * Deletes row from bulk download table.
	 * @param vrl source
	 */
	public synchronized void removeDownload(final Vrl vrl) {
		database.delete("AP_BulkDownloads",
			String.format(App.locale, "%s = \"%d\"", "VRL", vrl.hashCode()),
			null);
	}
	
	/**
	 * Queues downloads for all rows recorded in the bulk download table, on a background thread.
	 */
	public void startPendingDownloads() {
		AppLog.traceDebug();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int length;
				class PendingDownload {
					final Vrl vrl;
					final String url;
					PendingDownload(final Vrl vrl, final String url) {
						this.vrl = vrl;
						this.url = url;
					}
				} // PendingDownload
				final PendingDownload[] downloads;
				// The rows are copied into an array under the database lock, so the cursor is
				// closed before the queue lock is taken and the two locks are never held together.
				synchronized (BulkDownloadDb.this) {
					int n = 0;
					Cursor cursor = null;
					try { cursor = getRow("AP_BulkDownloads", -1); n = cursor.getCount(); }
					catch (BaseDbHelper.DbException e) { AppLog.logException(e); }
					// Returns on a query failure or an empty table; nothing is queued.
					if (n == 0) { if (cursor != null) cursor.close(); return; }
					length = n;
					downloads = new PendingDownload[length];
					cursor.moveToFirst();
					for (n = 0; n < length; n++) {
						downloads[n] = new PendingDownload(
							new Vrl(cursor.getInt(1)),
							cursor.getString(2));
						cursor.moveToNext();
					}
					cursor.close();
				} // block synchronized(BulkDownloadDb.this)
				final StreamService.DownloadCallback callback = new StreamService.DownloadCallback();
				synchronized (DownloadQueue.LOCK) {
					for (int n = 0; n < length; n++) {
						final PendingDownload download = downloads[n];
						DownloadQueue.enqueueDownload(
							2,
							download.vrl.getFileName(),
							download.url,
							Track.audio(download.vrl.getTrs(), download.vrl),
							false,
							download.vrl,
							callback,
							8);
					} // for
				} // block synchronized(DownloadQueue.LOCK)
			} // run()
		}).start();
	} // startPendingDownloads()

	@Override
	public void onCreate(final SQLiteDatabase db) {
		super.onCreate(db);
		try {
			// Any SQLException, not only an existing table, is swallowed here.
			db.execSQL(String.format(App.locale, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER UNIQUE, %s TEXT)",
				"AP_BulkDownloads",
				"ID",
				"VRL",
				"URL"));
		} catch (SQLException ignored) { } // table already exists
		
	}
	
} // BulkDownloadDb
