/*
 * Holds the catalogue of translations as parallel arrays, one per property, built by load from a
 * JSON object and sorted by translation code. A singleton keeps these arrays, and the static
 * accessors read them through instance, so load must run on the getInstance() object before any of
 * them is called. Most accessors treat a negative index as the current translation, App.trsIndex.
 * download queues archive zips whose callbacks unzip them, restyle the pages and write version
 * marker files, which isDownloaded then checks. switchTranslation changes the active translation,
 * saves it to preferences and notifies registered listeners.
 */
package app.core;

import app.bible.search.SearchIndex;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.util.AppLog;
import app.util.FileUtils;
import app.util.StyleSheet;
import app.util.Track;
import app.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.galrovia.bible.R;
import org.galrovia.streamer.DownloadQueue;
import org.galrovia.streamer.DownloadTask;
import org.galrovia.streamer.FileSizeCap;
import org.galrovia.streamer.StreamService;
import org.galrovia.ui.AppDialogs;

public class TranslationManager {

	public interface TranslationListener {
		void onChange();
	}

	/**
	 * Set by load to the result of UiUtils.indexOfInt(ids, 105); isDownloaded always reports this
	 * index as not downloaded.
	 */
	public static int defaultIndex;

	/**
	 * Column order that load depends on: position 0 is filled from the JSON key itself, so "CODE"
	 * is never read. Positions 4-7, 14, 16 and 17 are parsed as ints, 8, 11 and 12 as booleans,
	 * and the rest as strings.
	 */
	private static final String [] KEYS = {
		"CODE",       "name",       "narrator",    "lang",    "zips",       "jsonVrs",    "htmlVrs", "minVrs", "disclaimer",
		"suffix",    "verseTag",    "RTL",         "ntOnly",  "description","id",         "altHtml", "menuVrs","playlistVrs"};
	private static final int KEY_COUNT = KEYS.length;

	private static TranslationManager instance;
	public static void reset() { instance = null; }

	public static int getCount() { return instance.codes.length; }
	/**
	 * Looks up trs among ids with UiUtils.indexOfInt, the same lookup load uses for defaultIndex.
	 */
	public static int getId(int trs) { return UiUtils.indexOfInt(instance.ids, trs); }

	public static String getName() { return instance.names[App.trsIndex]; }
	public static String getName(int index) { return instance.names[index<0 ? App.trsIndex:index]; }

	public static String getCurrentSuffix() {
		return instance.suffixes[App.trsIndex];
	}

	public static String getSuffix(int index) {
		return instance.suffixes[index<0?App.trsIndex:index];
	}

	public static String getCurrentVerseTag() {
		return instance.verseTags[App.trsIndex];
	}

	/* Current translation has a playlist archive */
	public static boolean hasPlaylists() {
		// True only when the playlist version read from the catalogue is positive.
		return instance.playlistVersions[App.trsIndex] > 0;
	}

	/**
	 * indexOfCode returns a negative value for an unknown code, and isDownloaded rejects
	 * negatives, so a missing code yields -1.
	 */
	public static int findDownloaded(String code) {
		int trs  = indexOfCode(code);
		return isDownloaded(trs) ? trs:-1;
	}

	public static boolean isDownloaded(int trs)  {
		if (trs<0 || trs>=instance.codes.length || trs == defaultIndex) return false;
		String trsDir = getDirPath(trs);
		if (!(new File(App.rootDir + trsDir)).exists()) return false;

		// All three version markers must exist. If one is missing, the translation still counts as
		// downloaded for 100000 ms after the downloadTime that download() wrote: written 1,000,000
		// means true until 1,100,000. With no downloadTime file the limit is 0, so the result is
		// false.
		for (String f : new String[]{"htmlVrs", "jsonVrs", "playlistVrs"})
			if (!(new File(App.rootDir + trsDir + f)).exists()) {
				String s = FileUtils.readText(trsDir + "downloadTime");
				long downloadTime = (s != null)? 100000+Long.parseLong(s.trim()) : 0;
				return System.currentTimeMillis() < downloadTime;
			}
		return true;
	}

	public static boolean isNtOnly(int index) {
		return instance.ntOnlyFlags[index < 0 ? App.trsIndex : index];
	}

	/**
	 * Returns a path relative to App.rootDir, so callers that check with File prepend App.rootDir.
	 */
	public static String getDirPath(int index) {
		return instance.codes[index < 0 ? App.trsIndex : index] + File.separatorChar;
	}

	public static String getCurrentDirPath() {
		return App.curTRS + File.separatorChar;
	}

	public static int getIdAt(int index) {
		return instance.ids[index < 0 ? App.trsIndex : index];
	}

	public static boolean isCurrentNtOnly() {
		return instance.ntOnlyFlags[App.trsIndex];
	}

	public static String[] getCodes() {
		return instance.codes;
	}

	public static int indexOfCode(String s) {
		// binarySearch needs codes sorted in String natural order, which load ensures by sorting
		// with compareTo.
		return Arrays.binarySearch(instance.codes, s);
	}

	public static String getCode(int index) {
		return instance.codes[index < 0 ? App.trsIndex : index];
	}


	public static void updateNightMode(int trs) {
		AppLog.logDebug("updateNightMode=%b trs=%d (-1 = ALL)", App.nightMode, trs);
		int lo, hi;
		// A negative trs processes every translation, and otherwise only the one index.
		if (trs < 0) { lo = 0; hi = instance.codes.length-1; }
		else hi = lo = trs;

		// One StyleSheet is reused for every translation in the range. A translation without
		// WP_styles.css is skipped without error.
		final StyleSheet ss = new StyleSheet();
		String modeCol =  App.nightMode ? "nightColor" : "dayColor";
		for (trs = lo; trs <= hi; trs++) {
			final String path = getDirPath(trs) + "html/";
			if (!ss.load(path+"WP_styles.css")) continue;
			AppLog.logVerbose("updateNightMode: %s", getCode(trs));
			// Each of the three selectors gets its color replaced by the value that the same sheet
			// stores under nightColor or dayColor.
			for (String selector : new String[] {"body","r","v"})
				ss.replaceProperty(selector, "color", ss.findPropertyValue(selector, modeCol));
			if (!ss.save()) AppDialogs.reportError(46, R.string.diskErr);
			// The matching night or day button image is then copied over button.png.
			FileUtils.copy(path + (App.nightMode ? "WP_nightButton.png":"WP_dayButton.png"),
					path + "button.png", false, true);
		}
	}

	/** Update red lettering in AP_styles.css for all or one translation
	 * @param trs Index of TRS to process, or -1 for all */
	public static void setRedLettering(int trs) {
		AppLog.logDebug("setRedLettering=%b trs=%d (-1 = ALL)", App.showRed, trs);
		int lo, hi;
		if (trs < 0) { lo = 0; hi = instance.codes.length-1; }
		else hi = lo = trs;

		final StyleSheet ss = new StyleSheet();
		for (trs = lo; trs <= hi; trs++) {
			if (!ss.load(getDirPath(trs)+"html/AP_styles.css")) continue;
			AppLog.logVerbose("setRedLettering: %s", getCode(trs));
			// save is attempted only when commentOutProperty returns true, and error 40 is
			// reported only if that save fails.
			if (ss.commentOutProperty("r", "color", App.showRed) && !ss.save())
				AppDialogs.reportError(40, R.string.diskErr);
		}
	}

	public static TranslationManager getInstance() {
		// Created on first use. After reset() the next call builds an empty instance that needs
		// load again.
		if (instance == null)
			instance = new TranslationManager();
		return instance;
	}

	private int [] ids;
	private String[] codes;
	private String[] names;

	private String[] narrators;
	private String[] languages;
	private int[] zipCounts;
	private int[] jsonVersions;
	private int[] htmlVersions;
	private int[] menuVersions;
	private int[] playlistVersions;
	private int[] minVersions;
	private boolean[] disclaimers;
	private String[] suffixes;
	private String[] verseTags;
	private boolean[] rtlFlags;
	private boolean[] ntOnlyFlags;
	private String[] descriptions;
	private String[] altHtmlDirs;

	private TranslationManager() {}

	public String getNarrator(int trs) {
		return narrators[trs];
	}

	public boolean hasDisclaimer(int trs) {
		return disclaimers[trs];
	}

	public int getHtmlVersion(int trs) {
		return htmlVersions[trs];
	}

	public void load(final JSONObject root) throws JSONException {
		// Adds ref.json under the key "REF", so REF becomes one more catalogue row, sorted among
		// the translation codes.
		root.put("REF", FileUtils.readJsonObject("ref.json"));

		// One list per KEYS position, filled in JSON iteration order. That order is not the code
		// order, so the rows are sorted afterwards.
		List<List<Object>> columns = new ArrayList<>(KEY_COUNT);

		int count = root.length();
		for (int i=0; i<KEY_COUNT; i++)
			columns.add(new ArrayList<>(count));

		final class SortEntry {
			final String name;
			final int index;

			/**
			 * @param name Translation code
			 * @param index Index in the unsorted columns
			 */
			public SortEntry(String name, int index) {
				this.name = name;
				this.index = index;
			}
		}

		List<SortEntry> shuffled = new ArrayList<>(count);
		Iterator<String> it = root.keys();
		JSONObject jsonObject;

		while (it.hasNext()) {
			String key= it.next();
			jsonObject = root.getJSONObject(key);

			// Records each code with its row position in the unsorted columns.
			shuffled.add(new SortEntry(key, shuffled.size()));
			
			columns.get(0).add(key);
			for (int j = 1; j < KEY_COUNT; j++) {
				Object jso = null;
				try {
					// A missing property leaves null. String columns keep it, while int and
					// boolean columns fail when the cast below unboxes it.
					jso = jsonObject.get(KEYS[j]);
				} catch (JSONException ignored) {
				}
				columns.get(j).add(jso);
			}
		}
		
		// Sorts by code, and seq maps each sorted position to its original row. Keys read as
		// "KJV", "ASV", "REF" give rows 0, 1, 2, which sort to ASV, KJV, REF with seq = {1, 0, 2}.
		Collections.sort(shuffled, (o1, o2) -> o1.name.compareTo(o2.name));


		@SuppressWarnings("unchecked")
		List<Object> column;
		count = shuffled.size();
		int[] seq = new int[count];

		for (int i=0; i<count; i++)
			seq[i] = shuffled.get(i).index;

		Object[] sorted = new Object[KEY_COUNT];

		for (int i=0; i<KEY_COUNT; i++) {
			column = columns.get(i);
			// Ints are zips, jsonVrs, htmlVrs, minVrs, id, menuVrs and playlistVrs; the else
			// branches cover the strings and then the disclaimer, RTL and ntOnly booleans.
			if (  (i>3 && i<8) || i == 14 || (i>15 && i<18) ) { // Integer
				int[] a = new int[count];
				for (int j = 0; j < count; j++)
					a[j] = (int) column.get(seq[j]);
				sorted[i] = a;
			} else
			if (i != 8 && i != 11 && i != 12){ // String
				String[] a = new String[count];
				for (int j = 0; j < count; j++)
					a[j] = (String)column.get(seq[j]);
				sorted[i] = a;
			} else { // Boolean
				boolean[] a = new boolean[count];
				for (int j = 0; j < count; j++)
					a[j] = (boolean)column.get(seq[j]);
				sorted[i] = a;
			}
		}

		// The array assignments follow the KEYS positions exactly.
		codes = 		(String [])	sorted[0];
		names = 		(String [])	sorted[1];
		narrators = 	(String [])	sorted[2];
		languages = 	(String [])	sorted[3];
		zipCounts =     (int[])sorted[4];
		jsonVersions = 	(int[])	sorted[5];
		htmlVersions =  (int[])sorted[6];
		minVersions = 	(int[])	sorted[7];
		disclaimers = 	(boolean[]) sorted[8];
		suffixes = 		(String [])	sorted[9];
		verseTags = 	(String [])	sorted[10];
		rtlFlags = 		(boolean[]) sorted[11];
		ntOnlyFlags = 	(boolean[]) sorted[12];
		descriptions =  (String [])sorted[13];
		ids = 			(int[])	sorted[14];
		altHtmlDirs = (String [])sorted[15];
		menuVersions = (int[])sorted[16];
		playlistVersions = (int[])sorted[17];
		defaultIndex = UiUtils.indexOfInt(ids, 105);
	}

	public int getJsonVersion(int trs) {
		return jsonVersions[trs];
	}

	public int countDownloaded() {
		int count = 0;
		// Counts any existing translation directory, including the default one and incomplete
		// ones, unlike isDownloaded.
		for (String code : codes)
			if (new File(App.rootDir + code).exists()) ++count;
		return count;
	}

	public int getMenuVersion(int trs) {
		return menuVersions[trs];
	}
	
	public int getMinVersion(int trs) {
		return minVersions[trs];
	}

	public int getPlaylistVersion(int trs) {
		return playlistVersions[trs];
	}

	/**
	 * Called by notifyListeners, which switchTranslation triggers only when it was given no done
	 * callback.
	 */
	private final List<TranslationListener> listeners = new LinkedList<>();

	public void notifyListeners() {
		for (TranslationListener listener : listeners)
			listener.onChange();
	}

	public void addListener(TranslationListener listener) {
		listeners.add(listener);
	}

	public void switchTranslation(int trsIndex, Runnable done) {
		AppLog.logInfo("Switching translation from " + App.trsIndex + " to " + trsIndex);
		// The global index and code change before the menu database is switched, and they stay
		// changed even if the error below is reported.
		App.trsIndex = trsIndex;
		App.curTRS = getCode(trsIndex);
		if (MenuDb.getActive() != null) MenuDb.activate(App.trsIndex, done);
		else MenuDb.useTrs(App.trsIndex, done);

		TreeNode title = MenuDb.findById("TITLE");
		TreeNode credits = MenuDb.findById("CREDITS");
		// Preferences and dependent services are updated only when both TITLE and CREDITS nodes
		// exist; otherwise error 34 is reported.
		if (title != null && credits != null) {
			App.prefs.edit().putString("curTRS", App.curTRS).putString("trsVersion", App.versionName)
					.putString("title", title.getPath(true))
					.putString("credits", credits.getPath(true).replaceAll("\\\\n", "\n"))
					.putString("narrator", App.getFormatted(R.string.narrated, instance.getNarrator(App.trsIndex)))
					.apply();
			AppLog.logDebug("Default TRS(%s) saved", App.curTRS);
			SearchIndex.shutdown();
			AppState.onTranslationChanged();
			StreamService.clearBookmark();
			if (done == null) notifyListeners();
			return;
		}
		AppDialogs.reportError(34, R.string.trsErr);
	}

	public void removeListener(TranslationListener listener) {
		listeners.remove(listener);
	}

	public void removeTranslation(int trs, boolean refreshFileMonitor) {
		String code = codes[trs];
		AppLog.logDebug("%s(%d)", code, trs);
		// Cancels queued downloads first, then deletes the translation directory, its playlist,
		// its media entries when App.useMusic is set, and the files in App.playDir that match the
		// code.
		DownloadQueue.cancelByTranslation(trs);
		FileUtils.deleteFiles(code, true, false, null);
		// Remove Playlist Entry
		StreamService.PlaylistStore ms = StreamService.getPlaylistStore();
		if (ms != null) ms.removePlaylist(code);
		// Remove media table entries
		if (App.useMusic) {
			List<String> ln = FileUtils.listFileNamesMatching(App.playDir, code);
			List<String> paths = new ArrayList<>(ln.size());

			for (String n : ln) paths.add(App.playDir+n);

			FileUtils.deleteMediaEntries(paths);
		}
		FileUtils.deleteAt(App.playDir, false, true, code);

		if (refreshFileMonitor) FileSizeCap.getInstance().refresh();
	}

	/**
	 * Attached to a task as its user object. name is the version marker file written beside the
	 * archive after unzipping, and version is its content.
	 */
	private class DownloadTag {
		final String name;
		final int version;

		DownloadTag(String name, int version) {
			this.name = name;
			this.version = version;
		}
	}

	/**
	 * @param trs Index of TRS to download
	 * @param force Delete existing version marker and force download
	 * @param json Download JSON archive
	 * @param html Download HTML archive
	 * @param playlist Download Playlist archive
	 * @param done Callback run on completion, may be null
	 * @return FALSE when downloads were queued, otherwise TRUE if a callback was given.
	 */
	public boolean download(int trs, boolean force, boolean json, boolean html,
							boolean playlist, Runnable done) {
		AppLog.logDebug("TRS=%s force=%b json=%b html=%b verses=%b",
				getName(trs), force, json, html, playlist);

		// When nothing is queued, download returns this flag but never runs done itself, so the
		// caller must run it.
		final boolean run = (done!=null);

		final String htmlTag;
		// Archives are named "html-alt" when an "alt-html" entry exists in the translation
		// directory, and "html" otherwise.
		if (FileUtils.exists(getDirPath(trs) + "alt-html")) htmlTag = "html-alt";
		else htmlTag = "html";

		// All enqueueing and the downloadTime write happen while holding DownloadQueue.LOCK.
		synchronized (DownloadQueue.LOCK) {
			boolean queued = false;

			DownloadTag tag;
			final String dirPath = getDirPath(trs);
			String destPath = dirPath + "htmlVrs";

			/* Completion callback for HTML archives */
			class HtmlCallback extends DownloadQueue.DownloadCallbacks {
				final Runnable onDone;
				final int trsIndex;

				HtmlCallback(Runnable onDone, int trsIndex) {
					this.onDone = onDone;
					this.trsIndex = trsIndex;
				}

				@Override
				public void onComplete(DownloadTask task, boolean skipped) {
					super.onComplete(task, skipped);
					DownloadTag t = (DownloadTag)task.user;
					// After a successful unzip, the new style sheets get the current red-lettering
					// and night-mode settings. The marker is written only by the task that carries
					// the tag.
					if (FileUtils.unzip(task.path, null, true, true, null)) {
						// The new pages' style sheets take the current text settings
						setRedLettering(trsIndex);
						updateNightMode(trsIndex);
						if (t != null)
							FileUtils.writeText(FileUtils.getParentPath(task.path)+t.name, String.valueOf(t.version), 1);
					}
					if (onDone != null) onDone.run();
				}
			}

			if (html && (force || !(new File(App.rootDir + destPath)).exists())) {
				tag = new DownloadTag("htmlVrs", htmlVersions[trs]);
				queued = true;
				FileUtils.delete(destPath);

				// Enqueues from the highest-numbered zip down: zipCounts 3 gives html3.zip,
				// html2.zip, then html.zip. Only the first one queued gets the tag and done,
				// because both are nulled after each pass.
				for (int i = zipCounts[trs]; i >= 1; --i) {
					String url = htmlTag + (i > 1 ? String.valueOf(i) : "") + ".zip";
					DownloadQueue.enqueueDownload(0, dirPath + url, url,
							Track.aux(trs), false, tag, new HtmlCallback(done, trs), 0);
					tag = null;
					done = null;
				}
			}

			destPath = dirPath + "jsonVrs";

			/* Unzip a downloaded archive and write its version marker */
			class UnzipCallback extends DownloadQueue.DownloadCallbacks {
				/**
				 * failed is set by a download error or a failed unzip. paths collects the archives
				 * handled so far, and they are deleted once a tagged task unzips with no earlier
				 * failure.
				 */
				private boolean failed;
				protected boolean unzipped;
				final Runnable onDone;
				final List<String> paths = new LinkedList<>();

				UnzipCallback(Runnable onDone) {
					this.onDone = onDone;
				}

				@Override
				public void onComplete(DownloadTask task, boolean skipped) {
					super.onComplete(task, skipped);
					DownloadTag t = task.user!=null ? (DownloadTag)task.user : null;

					// A skipped download counts as success without being unzipped.
					if (skipped || FileUtils.unzip(task.path, null, false, true, null)) {
						paths.add(task.path);
						AppLog.logVerbose("UnzipDownload '%s' %s", task.path, skipped ? "skipped":"downloaded and unzipped.");
						unzipped = (t != null && !failed);
						/* File was unpacked successfully */
						if (unzipped) {
							for (String file : paths)
								FileUtils.delete(file);
							/* Write version number marker */
							FileUtils.writeText(FileUtils.getParentPath(task.path)+t.name,
									String.valueOf(t.version), 1);
						}
					} else {
						AppLog.logError("'%s' unzip failed!", task.path);
						// A failed archive is deleted, done still runs, and no marker is written.
						FileUtils.delete(task.path);
						failed = true;
					}
					if (onDone != null) onDone.run();
				}

				@Override
				public void onError(DownloadTask task, IOException e) {
					super.onError(task, e);
					failed = true;
				}
			}

			if (json && (force || !(new File(App.rootDir + destPath)).exists())) {
				tag = new DownloadTag("jsonVrs", jsonVersions[trs]);
				queued = true;
				FileUtils.delete(destPath);
				// done goes to whichever category is queued first. After HTML has been queued it
				// is already null here.
				DownloadQueue.enqueueDownload(0, dirPath + "json.zip", "json.zip",
						Track.aux(trs), true, tag, new UnzipCallback(done), 0);
				done = null;
			}

			destPath = dirPath + "playlistVrs";
			if (playlist && (force || !(new File(App.rootDir + destPath)).exists())) {
				// The playlist archive receives done only if neither the HTML nor the JSON archive
				// was queued.
				tag = new DownloadTag("playlistVrs", playlistVersions[trs]);
				queued = true;
				FileUtils.delete(destPath);

				DownloadQueue.enqueueDownload(0, dirPath + "playlists.zip", "playlists.zip",
						Track.aux(trs), true, tag,
						new UnzipCallback(done), 0);
			}

			if (queued) {
                // Milliseconds timestamp that gives isDownloaded its grace period while the
                // markers are still missing.
                FileUtils.writeText(dirPath + "downloadTime", String.valueOf(System.currentTimeMillis()), 1);
				return false;
			}
		}

		/* Nothing to download */
		return run;
	}

	public String getCodeOrCurrent(int trs) {
		return trs < 0 ? App.curTRS : codes[trs];
	}

	public List<String> getCodeList() {
		return Arrays.asList(codes);
	}

	public String getDescription(int trs) {
		return descriptions[trs];
	}

	public String getLanguageName(String code, int trs) {
		// "pt-br" builds Locale("pt", "BR") and gives "Portuguese (Brazil)" under an English
		// default locale, while "fr" gives "French". A null code falls back to the catalogue
		// language.
		String [] lang = (code == null ? languages[trs] : code).split("-");
		String language = lang[0].toLowerCase();
		return lang.length > 1 ? new Locale(language, lang[1].toUpperCase()).getDisplayLanguage()+
				" ("+new Locale(language, lang[1].toUpperCase()).getDisplayCountry()+")" :
				new Locale(language).getDisplayLanguage();
	}

	/* Find TRS indices matching native language string. */
	public List<Integer> findLanguageIndices() {
		List<Integer> result = new ArrayList<>();

		String lang = Locale.getDefault().getLanguage();
		int i = 0;
		for (String s : languages) {
			// Exact match only, so an entry such as "pt-BR" does not match a default language of
			// "pt".
			if (lang.equals(s)) result.add(i);
			++i;
		}
		return result;
	}

	/* Get translation name at index */
	public String getDisplayName(int trs) {
		// A negative index shows the localized "current" label instead of a name.
		return trs < 0 ? App.getString(R.string.current) : names[trs];
	}
}
