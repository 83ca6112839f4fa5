/*
 * Keeps playlists in SQLite through a single shared instance. The header table AP_PlayLists holds
 * one row per playlist (ID, NAME, MARK, FLAGS, SHUFFLE), and each playlist's tracks are kept in
 * their own table AP_PL_<id>. An in-memory map from name to ID mirrors the header rows, so callers
 * address playlists by name while every SQL statement uses the ID. IDs 0, 1 and 2 are created
 * first as the translation list, favorites and unplayed; save never writes ID 2's tracks, and
 * loading rebuilds them from Playlist.unplayedList. The last loaded Playlist is cached by name,
 * and name or emptiness changes are pushed to registered listeners.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.core.App;
import app.core.Playlist;
import app.core.TranslationManager;
import app.bible.tree.MenuDb;
import app.util.LogBlock;
import app.util.AppLog;
import app.util.UiUtils;
import app.util.Vrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galrovia.bible.R;
import org.galrovia.ui.AppDialogs;

public class PlaylistStore extends BaseDbHelper
{
	/**
	 * Created lazily by getInstance; closeInstance sets it back to null so the next getInstance
	 * builds a new store and reads the database again.
	 */
	private static PlaylistStore instance;

	/**
	 * onNamesChanged receives the fresh sorted list from getNames after a create, rename, delete,
	 * duplicate or relocalize; onContentChanged fires when addVrl finds the list was empty before
	 * the add, or when removeRecord leaves it empty.
	 */
	public interface PlaylistListener
	{
		void onNamesChanged(List<String> nl);
		void onContentChanged();
	}

	private List<PlaylistListener> listeners;
	/**
	 * Holds the playlist last built by loadPlaylist, keyed only by its name; load, deleteByName,
	 * relocalize and closeInstance set it to null.
	 */
	private Playlist current;
	/**
	 * Kept as the lookup for nearly every public method; after load it holds every header row that
	 * was read, and insertPlaylist, rename and deleteByName keep it in step with the table.
	 */
	private HashMap<String, Integer> idsByName;
	/**
	 * The ID that insertPlaylist hands out when given -1; it is kept above every ID seen so far.
	 */
	private int nextId;

	private PlaylistStore()
	{
		super("Playlists.db",2);
		// If onCreate ran during the superclass constructor, it has already built the map with
		// load(false), and the freshly created state is kept instead of being read again.
		if (idsByName == null)
			load(true);
		listeners = new LinkedList<>();
		App.progressListener.update();
	}

	/**
	 * Returns a cursor holding at most one row, found by zero-based position in the table's
	 * default order: row 3 gives "LIMIT 3,1", the fourth row. The caller must close it.
	 */
	private Cursor queryRow(String tname, int row)
	{
		String sql = String.format(App.locale, "SELECT * FROM %s LIMIT %d,1", tname, row);
		return database.rawQuery(sql, null);
	}

	//---------------------------------------------------------------
	// load has an argument (only true in getInstance) because when it
	// is reset (in an error) the load is done as if the database does
	// not exist, so all the original entries must be created and saved.
	//---------------------------------------------------------------

	private void load(boolean readDb)
	{
		idsByName = new LinkedHashMap<>();
		nextId = 0;

		// Dropping the cache here means a Playlist built before a reset is never handed out again.
		current = null;
		if (!readDb)
			return;					// Do not load anything

		//---------------------------------------------------------------
		// Load up the PlayLists table & check if locale has changed.
		// If so change the names of the default playlists.
		//---------------------------------------------------------------

		String tlang = Locale.getDefault().getLanguage();
		// Defaulting to the current language makes a first run with no stored value count as
		// unchanged, so no rename happens.
		String dlang = App.prefs.getString("dbLocale", tlang);
		if (!tlang.equals(dlang))
		{
			App.prefs.edit().putString("dbLocale",tlang).apply();
			// This runs before the header table is read, so the map picks up the localized names
			// of IDs 1 and 2.
			transact(() -> localizeDefaultNames());
		}

		try
		{
			// Every row returned is walked; column 0 is ID and column 1 is NAME, as createSchema
			// lays them out.
			Cursor c = getRow("AP_PlayLists", -1);
			if (c.moveToFirst())
			{
				while (!c.isAfterLast())
				{
					int id = c.getInt(0);
					String name = c.getString(1);
					idsByName.put(name,id);
					if (id > nextId)
						nextId = id;
					c.moveToNext();
				}
			}
			c.close();
		}
		catch (DbException e)
		{
			// On a database failure the error is logged, reset runs and error 50 is reported; any
			// names read before the failure stay in the map.
			AppLog.logError(e);
			reset();
			AppDialogs.reportError(50,R.string.internalErr);
		}

		// This leaves nextId one past the largest ID read: IDs 0, 1, 2 and 7 give 8.
		nextId++;
		logState("");
	}

	public static PlaylistStore getInstance()
	{
		if (instance == null)
			instance = new PlaylistStore();
		return instance;
	}

	//----------------------------------------------------------
	// If the device language has changed, then this localizes
	// the names of the default playlists.
	//----------------------------------------------------------

	private void localizeDefaultNames()
	{
		ContentValues cv = new ContentValues();
		// Only IDs 1 and 2 are renamed here; ID 0 carries the translation name, which relocalize
		// updates. The same ContentValues and argument array are reused, and the second put
		// replaces NAME.
		cv.put("NAME", App.getString(R.string.favorites));
		String [] args = new String [] { String.valueOf(1) };
		database.update("AP_PlayLists", cv, "ID = ? ", args);

		cv.put("NAME", App.getString(R.string.unplayed));
		args [0] = String.valueOf(2);
		database.update("AP_PlayLists", cv, "ID = ? ", args);
	}

	//-------------------------------------------------------------------------
	// Creates the tables and the three default playlists.
	//-------------------------------------------------------------------------

	private void createSchema(SQLiteDatabase db)
	{
		db.execSQL(String.format(App.locale,
			"CREATE TABLE %s (ID INTEGER PRIMARY KEY, NAME TEXT, MARK INTEGER, FLAGS INTEGER, SHUFFLE TEXT)","AP_PlayLists"));

		// The names line up with the IDs below by index, so ID 0 gets the translation name, 1
		// favorites and 2 unplayed.
		String [] names = new String [] { TranslationManager.getName(), App.getString(R.string.favorites), App.getString(R.string.unplayed) };
		int   [] ids   = new int [] { 0, 1, 2 };

		// Each of the three system rows gets NO_DEL and NO_REN in its stored FLAGS, and each gets
		// an empty track table.
		for (int i=0; i < 3; i++)
			insertPlaylist(ids[i],Playlist.NO_DEL | Playlist.NO_REN,names[i]);

		nextId = 3;
	}

	/**
	 * Appends one row per record to AP_PL_<id>. The table must already be cleared (updateRow with
	 * clearTracks), or the rows would be added after the old ones.
	 */
	private void writeTracks(Playlist list, boolean encode, Integer id)
	{
		ContentValues cv = new ContentValues();
		for (Playlist.Rec rec : list)
		{
			String path = rec.getPath();
			// Paths are passed through Vrl.encode only when the caller asks; save asks for every
			// ID except 0 and 2.
			if (encode)
				path = Vrl.encode(path);
			cv.put("VRL",path);
			// INVALID is stripped before storing, so a track marked missing at load time is
			// checked again on the next load.
			cv.put("FLAGS",rec.getFlags() & ~Playlist.Rec.INVALID);
			database.insert("AP_PL_" + id, null, cv);
		}
	}

	//--------------------------------------------------
	// Loads a playlist, reusing the cached one if the
	// name matches.
	//--------------------------------------------------

	private Playlist loadPlaylist(int id, String name)
	{
		// The cache is matched by name only, so a rename, relocalize or delete must keep current
		// in step or clear it.
		if (current != null  && name.equals(current.getName()))
			return current;

		Playlist pl = null;
		boolean isSystem = false;
		String recordName = "AP_PL_" + id;

		// ID 2's track table is never read; the list is built fresh, and only its header row is
		// updated from it, without touching tracks.
		if (id == 2)
		{
			pl = Playlist.unplayedList();
			updateRow(id,pl,false);
		}
		else
			try
			{
				// ID 0 is the translation list, and IDs 0 and 1 are the system lists that get
				// NO_DEL below.
				boolean isTrs = id == 0;
				isSystem = isTrs || id == 1;
				Cursor c = getRow("AP_PlayLists",id);
				c.moveToFirst();
				// Header columns 2, 3 and 4 are MARK, FLAGS and SHUFFLE, in createSchema's order.
				int mark = c.getInt(2);
				int flags = c.getInt(3);
				List<Integer> shuffle = UiUtils.parseIntList(c.getString(4));
				c.close();

				// The row count is taken first, and the loop below reads exactly that many rows.
				// ID 0 gets an ArrayList sized ahead of time; other lists get a LinkedList.
				int sz = (int)DatabaseUtils.queryNumEntries(database, recordName);
				List<Playlist.Rec> recs = isTrs ? new ArrayList<>(sz) : new LinkedList<>();
				c = getRow(recordName,-1);
				c.moveToFirst();
				while (sz-- > 0)
				{
					String path = c.getString(1);
					int flgs = c.getInt(2);
					boolean isMissing = false;
					String resolved = null;

					// A VRL for the current translation is missing if its chapter ID is not in
					// MenuDb. A VRL for another translation whose book is found is mapped to the
					// current translation, unless the list has TRS_LIST; the first resolved VRL
					// becomes the path and the stored string is kept as resolved. A book that is
					// not found marks the track missing, and a plain path is looked up after
					// Vrl.normalize.
					if (Vrl.isVrl(path))
					{
						Vrl vrl = new Vrl(path);
						if (vrl.getTrs() == App.trsIndex)
							isMissing = MenuDb.findById(vrl.getChapterId()) == null;
						else
						if (MenuDb.findFor(vrl) != null)						// Book found?
						{
							if ((flags & Playlist.TRS_LIST) == 0)
							{
								List<Vrl> vrls = MenuDb.resolveRange(App.trsIndex,vrl);
								isMissing = vrls.size() == 0;
								if (!isMissing)
								{
									vrl = vrls.get(0);
									resolved = path;
									path = vrl.toString();
								}
							}
						}
						else
							isMissing = true;
					}
					else
						isMissing = MenuDb.findById(Vrl.normalize(path)) == null;

					// Missing tracks are flagged INVALID and collapsed; writeTracks strips INVALID
					// again on the next save.
					if (isMissing)
					{
						flgs |= Playlist.Rec.INVALID;
						flgs &= ~Playlist.Rec.EXPANDED;
					}

					recs.add(new Playlist.Rec(path,resolved,flgs));
					c.moveToNext();
				}

				c.close();
				// Stored FLAGS are widened: IDs 0 and 1 gain NO_DEL, and ID 0 also gains NO_MOD.
				pl = new Playlist(name, (isSystem ? Playlist.NO_DEL : 0) | flags | (isTrs ? Playlist.NO_MOD : 0),recs,shuffle);
				pl.setMarker(mark);
			}
			catch (DbException e)
			{
				// On failure pl stays null, so the cache is cleared and the caller gets null.
				AppLog.logError(e);
				reset();
				AppDialogs.reportError(53,R.string.internalErr);
			}

		current = pl;
		return pl;
	}

	//--------------------------------------------------------------------
	// Registers a playlist and creates its track table.
	//--------------------------------------------------------------------

	private void insertPlaylist(int id, int flags, String name)
	{
		// A negative id asks for the next free ID, and an explicit ID pushes nextId past itself.
		// With nextId 3, inserting -1 gives ID 3 and leaves 4; inserting 5 leaves 6.
		if (id < 0)
			id = nextId++;
		else
			if (id >= nextId)
				nextId = id+1;

		idsByName.put(name,id);
		ContentValues cv = new ContentValues();
		cv.put("ID", id);
		cv.put("NAME",name);
		// A new playlist starts with MARK -1, and SHUFFLE is left null.
		cv.put("MARK",-1);
		cv.put("FLAGS",flags);
		database.insert("AP_PlayLists",null,cv);
		// The autoincrement ID keeps rows in insertion order, which swapItems and loadPlaylist
		// rely on as track positions.
		String sql = "CREATE TABLE %s (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, VRL TEXT, FLAGS INTEGER)";
		database.execSQL(String.format(App.locale,sql,"AP_PL_" + id));
	}

	/**
	 * Appends the first free number, starting at 2: if "Morning" and "Morning 2" exist, the result
	 * is "Morning 3".
	 */
	private String uniqueName(String name)
	{
		if (idsByName.get(name) == null)
			return name;

		int num = 2;
		while (true)
		{
			String test = name + " " + num;
			if (idsByName.get(test) == null)
				return test;
			num++;
		}
	}

	private void updateRow(int id, Playlist list, boolean clearTracks)
	{
		ContentValues cv = new ContentValues();
		// Only MARK, FLAGS and SHUFFLE are written; NAME is changed only by rename, relocalize and
		// localizeDefaultNames.
		cv.put("MARK",list.getMarker());
		cv.put("FLAGS",list.getFlags());
		cv.put("SHUFFLE",UiUtils.joinInts(list.getShuffleOrder()));
		database.update("AP_PlayLists",cv,"ID = ? ",new String[] { Integer.toString(id) });
		// When clearTracks is true, the old tracks are cleared so that writeTracks can rewrite the
		// whole list.
		if (clearTracks)			// Clear the old tracks so they can be rewritten
			database.delete("AP_PL_" + id, null, null);
	}

	private void deleteByName(String name)
	{
		// The name is removed from the map before the header row and track table are dropped. An
		// unknown name throws, and nothing is deleted.
		Integer id = idsByName.remove(name);
		if (id == null)
			throw new IllegalArgumentException(name + " is  not in the DB!");

		database.delete("AP_PlayLists","ID = ?",new String[] { id.toString() });
		database.execSQL("DROP TABLE IF EXISTS AP_PL_" + id);
		// The cache is cleared whichever playlist was deleted.
		current = null;
		for (PlaylistListener pll : listeners)
			pll.onNamesChanged(getNames());
	}

	/**
	 * The fields are cleared and instance is set to null, so a later getInstance builds a new
	 * store.
	 */
	public static void closeInstance()
	{
		if (instance != null)
		{
			instance.database.close();
			instance.close();
			instance.idsByName.clear();
			instance.current = null;
			instance.listeners = null;
			instance = null;
		}
	}

	public static void deleteAll()
	{
		// The store is closed first, so the database file is not held open while it is deleted.
		closeInstance();
		App.appContext.deleteDatabase("Playlists.db");
	}

	public int getFlags(String name)
	{
		int flags = 0;

		// An unknown name throws inside the try, so it takes the same path as a database error: it
		// is logged, reset runs, error 51 is reported and 0 is returned.
		try
		{
			Integer id = idsByName.get(name);
			if (id == null) throw new IllegalArgumentException(name + " is not in the DB!");
			Cursor c = getRow("AP_PlayLists",id);
			c.moveToFirst();
			flags = c.getInt(3);
			c.close();
		}
		catch (Exception e)
		{
			AppLog.logError(e);
			reset();
			AppDialogs.reportError(51,R.string.internalErr);
		}

		return flags;
	}

	public Integer getId(String name)
	{
		return idsByName.get(name);
	}

	public String getNameById(int id)
	{
		// Stays null if the read fails, after reset and error 52.
		String name = null;
		try
		{
			Cursor c = getRow("AP_PlayLists",id);
			c.moveToFirst();
			name = c.getString(1);
			c.close();
		}
		catch (Exception e)
		{
			AppLog.logError(e);
			reset();
			AppDialogs.reportError(52,R.string.internalErr);
		}

		return name;
	}

	public List<String> getNames()
	{
		// Compares only by ID, so the first sort puts names in ID order.
		class NameEntry implements Comparable<NameEntry>
		{
			final String name;
			final Integer id;

			public NameEntry(String n, Integer i)
			{
				name = n;
				id = i;
			}

			@Override
			public int compareTo(@NonNull NameEntry o)
			{
				if (id.equals(o.id))
					return 0;

				return (id < o.id) ? -1 : 1;
			}
		}

		//--------------------------------
		// Sort by ID, then the user
		// lists by name.
		//--------------------------------

		List<String> names;
		List<NameEntry> ids = new ArrayList<>();

		Iterator<Map.Entry<String,Integer>> it = idsByName.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String,Integer> entry = it.next();
			NameEntry nx = new NameEntry(entry.getKey(),entry.getValue());
			ids.add(nx);
		}

		Collections.sort(ids);
		names = new ArrayList<>();
		for (NameEntry e : ids)
			names.add(e.name);

		int sz = names.size();
		// With more than four names, every name from index 3 on is sorted case-insensitively while
		// the first three keep ID order. For IDs 0, 1, 2, 3 "b" and 4 "A", the tail becomes "A",
		// "b".
		if (sz > 4)									// system PLs not sorted
		{
			List<String> sub = names.subList(3,sz);
			Collections.sort(sub,String.CASE_INSENSITIVE_ORDER);
			int i = 3;
			for (String name : sub)
				names.set(i++,name);
		}

		return names;
	}

	public Playlist loadById(int id)
	{
		// The name comes from the header row, so the cache check in loadPlaylist compares against
		// the stored name.
		return loadPlaylist(id,getNameById(id));
	}

	public Playlist loadByName(String name)
	{
		Integer id = idsByName.get(name);
		if (id == null)
			return null;							// No need to throw ex

		return loadPlaylist(id,name);
	}

	//-------------------------------------------------------------
	// Called to remove one item from playlist (usually current)
	//-------------------------------------------------------------

	public void removeRecord(Playlist cur, int pos)
	{
		Integer id = idsByName.get(cur.getName());
		if (id == null)
			throw new IllegalArgumentException(cur.getName() + " is not in the DB!");

		//----------------------------------------------------------------
		// Try the stored path first, then the alternate one.
		//----------------------------------------------------------------

		Playlist.Rec r = cur.recAt(pos);
		String path = r.getPath();
		int deleted = database.delete("AP_PL_" + id,"VRL = ?",new String[] { path });
		if (deleted == 0)
		{
			String vrl = r.getTitle();
			if (vrl != null)
				database.delete("AP_PL_" + id,"VRL = ?",new String[] { vrl });
		}

		// The results of removeAt, isEmpty and getShuffleOrder decide which header columns are
		// rewritten: MARK when removeAt returns true, FLAGS when the list is now empty, and
		// SHUFFLE whenever a shuffle order exists.
		boolean updateMark = cur.removeAt(pos);
		boolean updateFlags = cur.isEmpty();
		List<Integer> shuffles = cur.getShuffleOrder();
		if (updateFlags || updateMark || shuffles != null)
		{
			ContentValues cv = new ContentValues();
			if (updateFlags) cv.put("FLAGS",cur.getFlags());
			if (updateMark) cv.put("MARK",cur.getMarker());
			if (shuffles != null)
				cv.put("SHUFFLE",UiUtils.joinInts(shuffles));
			database.update("AP_PlayLists", cv,"ID = ? ",new String[] { Integer.toString(id) });
		}

		// Listeners hear about content only when the removal empties the list.
		if (updateFlags)
			for (PlaylistListener pll : listeners)
				pll.onContentChanged();
	}

	public void removeVrl(Playlist list, String vrlStr)
	{
		AppLog.logDebug("list=%s vrl=%s",list,vrlStr);
		// Matching tries the path first, then the title; if neither matches, nothing is removed.
		int index = list.indexOf(vrlStr);
		if (index < 0) index = list.indexOfTitle(vrlStr);
		if (index >= 0)
			removeRecord(list,index);
	}

	public Playlist rename(Playlist list, String newName)
	{
		// Returns null with nothing changed if the new name is taken, including a rename to the
		// list's own name.
		if (idsByName.get(newName) != null)
			return null;

		Integer id = idsByName.remove(list.getName());
		if (id == null)
			throw new IllegalArgumentException(list.getName() + " is not in the DB!");

		idsByName.put(newName, id);

		//------------------------------------
		// Whether system or not, write changes
		//------------------------------------

		ContentValues cv = new ContentValues();
		cv.put("NAME",newName);
		database.update("AP_PlayLists", cv,"ID = ? ",new String[] { id.toString() });
		list.setName(newName);
		for (PlaylistListener pll : listeners)
			pll.onNamesChanged(getNames());
		return list;
	}

	//-------------------------------------------------------------------------------------
	// Writes the playlist header to the database and, if requested, its tracks.
	//-------------------------------------------------------------------------------------

	public boolean save(Playlist list, boolean saveTracks)
	{
		AppLog.logDebug("list=%s saveTracks=%s",list,saveTracks);
		Integer id = idsByName.get(list.getName());
		if (id == null)
			return false;

		// Tracks are encoded for every ID except 0 and 2, so favorites (ID 1) and user lists are
		// stored encoded.
		boolean isUser = id != 0 && id != 2;
		if (id == 2)
			saveTracks = false;							// Auto unplayed

		// updateRow must run before writeTracks, because with saveTracks true it empties the track
		// table that writeTracks then refills.
		updateRow(id,list,saveTracks);
		if (saveTracks)
			transact(() -> writeTracks(list,isUser,id));

		return true;
	}

	public boolean setCurrentById(int id)
	{
		Playlist cur = Playlist.getCurrent();
		Playlist pl;
		if (cur == null)
			pl = loadById(id);
		else
		{
			String name = getNameById(id);
			// Returns false without loading when the ID's stored name matches the current
			// playlist's name.
			if (name.equals(cur.getName()))
				return false;
			pl = loadPlaylist(id,name);
		}

		Playlist.setCurrent(pl);
		return true;
	}

	public boolean setCurrentByName(String name)
	{
		Playlist cur = Playlist.getCurrent();
		// Returns false when the name already matches the current playlist; otherwise the loaded
		// list, from cache or database, becomes current.
		if  (cur != null && name.equals(cur.getName()))
			return false;

		Playlist pl = loadByName(name);
		Playlist.setCurrent(pl);
		return true;
	}

	public void saveCurrent(Playlist cur)
	{
		// Sorting first makes the full rewrite store the tracks in sorted order.
		cur.sort();
		save(cur,true);
	}

	//---------------------------------------------------------------------
	// Swaps the list items in the given playlist.
	//---------------------------------------------------------------------

	public void swapItems(Playlist cur, int indexA, int indexB)
	{
		AppLog.logDebug("%s indexA=%d indexB=%d",cur,indexA,indexB);

		Integer id = idsByName.get(cur.getName());
		if (id == null)
			throw new IllegalArgumentException(cur.getName() + " is not in the DB!");

		String recordName = "AP_PL_" + id;
		// Rows are addressed by position through LIMIT offset,1, so indexA and indexB are table order and
		// not ID values.
		Cursor c1 = queryRow(recordName,indexA);
		if (c1.moveToFirst())
		{
			ContentValues v1 = new ContentValues();
			v1.put("VRL",c1.getString(1));
			v1.put("FLAGS",c1.getInt(2));
			Cursor c2 = queryRow(recordName,indexB);
			if (c2.moveToFirst())
			{
				ContentValues v2 = new ContentValues();
				v2.put("VRL",c2.getString(1));
				v2.put("FLAGS",c2.getInt(2));
				// Each row receives the other's VRL and FLAGS while both keep their IDs, so their
				// positions are swapped in the table.
				database.update(recordName,v1,"ID = ? ", new String [] { Integer.toString(c2.getInt(0)) });
				database.update(recordName,v2,"ID = ? ", new String [] { Integer.toString(c1.getInt(0)) });
				c1.close(); c2.close();
				// The in-memory swap follows the table swap, and its result decides whether MARK
				// is rewritten; SHUFFLE is rewritten whenever an order exists.
				boolean swap = cur.swapRecs(indexA,indexB);
				List<Integer> shuffles = cur.getShuffleOrder();
				if (swap || shuffles != null)
				{
					v1.clear();
					if (swap) v1.put("MARK",cur.getMarker());
					if (shuffles != null) v1.put("SHUFFLE",UiUtils.joinInts(shuffles));
					database.update("AP_PlayLists",v1,"ID = ? ", new String [] { Integer.toString(id) });
				}
				return;
			}
			// If either position has no row, nothing is changed in the table, in memory or in the
			// header.
			c2.close();
		}
		c1.close();
	}

	//-------------------------------------------------------
	// Name is unique or duplicate after overwrite.
	//-------------------------------------------------------

	public Playlist create(String name, boolean ovw)
	{
		boolean doEvent = true;
		AppLog.logDebug("list=%s overwrite=%b",name,ovw);

		if (idsByName.get(name) != null)
		{
			// Only lists without NO_DEL are overwritten; a system name such as favorites gets a
			// numbered unique name instead.
			if (ovw && (getFlags(name) & Playlist.NO_DEL) == 0)
			{
				deleteByName(name);
				// deleteByName has already notified listeners, and the same name is added back, so
				// no second event is sent.
				doEvent = false;
			}
			else
				name = uniqueName(name);
		}

		Playlist pl = new Playlist(name);
		try
		{
			// A failure to insert is only logged; the new Playlist is still returned.
			insertPlaylist(-1, 0, name);
		}
		catch (Exception e)
		{
			AppLog.logError(e);
		}

		if (doEvent)
			for (PlaylistListener pll : listeners)
				pll.onNamesChanged(getNames());

		return pl;
	}

	public void addListener(PlaylistListener pll)
	{
		listeners.add(pll);
	}

	public void addVrl(Playlist pl, String vrl)
	{
		AppLog.logDebug("list=%s vrl=%s",pl,vrl);
		Integer id = idsByName.get(pl.getName());
		if (id == null) throw new IllegalArgumentException(pl.getName() + " is not in the DB!");

		// Emptiness is checked before the add, so FLAGS and onContentChanged follow only when the
		// first track is added.
		boolean updateFlags = pl.isEmpty();
		ContentValues cv = new ContentValues();
		// The table gets the encoded string, while the Playlist in memory receives the raw one.
		cv.put("VRL",Vrl.encode(vrl));
		cv.put("FLAGS",Playlist.Rec.flagsFor(vrl));
		database.insert("AP_PL_" + id, null, cv);
		boolean mark = pl.addPath(vrl);
		List<Integer> slist = pl.getShuffleOrder();
		if (updateFlags || mark || slist != null)
		{
			cv.clear();
			if (updateFlags) cv.put("FLAGS",pl.getFlags());
			if (mark) cv.put("MARK",pl.getMarker());
			if (slist != null)
				cv.put("SHUFFLE",UiUtils.joinInts(slist));
			database.update("AP_PlayLists",cv,"ID = ? ",new String [] { Integer.toString(id) });
		}
		if (updateFlags)
			for (PlaylistListener pll : listeners)
				pll.onContentChanged();
	}

	public void addTrack(Playlist list, Vrl vrl)
	{
		addVrl(list,vrl.toString());
	}

	//---------------------------------------------------------------------------
	// This refreshes the fixed list (not user lists or the unplayed list).
	//---------------------------------------------------------------------------

	public void relocalize()
	{
		String newName = TranslationManager.getName();
		// The old name is read from row 0 before it is overwritten, so the map entry and the
		// current-list check can use it.
		String oldName = getNameById(0);

		AppLog.logWarning("newTrs=%s, oldTrs=%s",newName,oldName);
		// The cache is cleared because ID 0's name and tracks are about to change.
		current = null;
		logState("Before change");
		LogBlock.logMapDefault(idsByName,"nameToId");

		ContentValues cc = new ContentValues();		// Update ids to names.
		cc.put("NAME",newName);
		database.update("AP_PlayLists",cc,"ID = ? ",new String [] { Integer.toString(0) });
		idsByName.remove(oldName);
		idsByName.put(newName,0);
		Playlist pl = Playlist.fromBooks(true);
		// save looks the list up by name, so the map must already hold the new name; it then
		// clears AP_PL_0 and writes the rebuilt tracks without encoding.
		save(pl,true);

		String cname = Playlist.getCurrent().getName();
		boolean setOld = false;

		// The old translation list is replaced by the new one. Unplayed is rebuilt and used unless
		// it is empty, and any other list is reloaded by name.
		if (cname.equals(oldName))
			Playlist.setCurrent(pl);
		else
		if (cname.equals(App.getString(R.string.unplayed)))		// Use unplayed unless it is empty
		{
			Playlist unplayed = Playlist.unplayedList();
			Playlist.setCurrent(unplayed.isEmpty() ? pl : unplayed);
		}
		else
			setOld = true;

		if (setOld)
		{
			Playlist old = loadByName(cname);
			// Falls back to the translation list if the old list can't be loaded or its marker is
			// negative.
			Playlist.setCurrent(old != null && old.getMarker() >= 0 ? old : pl);
		}

		for (PlaylistListener pll : listeners)
			pll.onNamesChanged(getNames());

		logState("New Trs ->");
		onPlaylistRenamed(newName);
		onPlaylistRenamed(App.getString(R.string.unplayed));
		LogBlock.logMapDefault(idsByName,"nameToId");
	}

	public boolean exists(String listName)
	{
		return idsByName.get(listName) != null;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		super.onCreate(db);
		// The map and nextId are reset without reading; the three system rows and their track
		// tables are then created inside transact.
		load(false);						// Reset state without loading
		transact(() -> createSchema(db));
		// The translation list is saved with its tracks and unplayed only as a header, since save
		// never writes ID 2's tracks.
		save(Playlist.fromBooks(true),true);
		save(Playlist.unplayedList(),false);
		// Storing the language now means the next load sees no change and leaves the default names
		// alone.
		App.prefs.edit().putString("dbLocale",Locale.getDefault().getLanguage()).apply();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		super.onUpgrade(db, oldVersion, newVersion);
		// Only an upgrade from version 1 does anything: the header table and each PL_ table get
		// the AP_ prefix that the rest of this code uses.
		if (oldVersion == 1)
		{
			db.execSQL("ALTER TABLE PlayLists RENAME TO AP_PlayLists");

			String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'PL_%'";
			Cursor c = db.rawQuery(sql,null);
			// Positioning before the first row lets the moveToNext loop visit every matching table
			// name once.
			c.moveToPosition(-1);
			while (c.moveToNext())
				db.execSQL("ALTER TABLE " + c.getString(0) + " RENAME TO AP_" + c.getString(0));
			c.close();
		}
	}

	public boolean containsList(Playlist pl)
	{
		return idsByName.get(pl.getName()) != null;
	}

	public Playlist duplicate(Playlist list, String newName)
	{
		newName = uniqueName(newName);
		Playlist pl = list.copyAs(newName,false);
		// The header row and empty track table must exist before save, which returns false for
		// names not in the map.
		insertPlaylist(-1, 0, newName);
		save(pl,true);
		for (PlaylistListener pll : listeners)
			pll.onNamesChanged(getNames());
		return pl;
	}

	public void removeListener(PlaylistListener pll)
	{
		listeners.remove(pll);
	}

	//--------------------------------------------------
	// Accepts the playlist instead of playlist name
	//--------------------------------------------------

	public void delete(Playlist list)
	{
		deleteByName(list.getName());
	}

	public void onPlaylistRenamed(String name) {}

	public void logState(String where) {}

	//-----------------------------------------------------------------------------------------
	// Deletes the flagged playlists that contain a track of the specified type
	// (or any track if type < 0).
	//-----------------------------------------------------------------------------------------

	public void deleteByType(int type)
	{
		// This local flag, not the cache field of the same name, records whether the current
		// playlist was deleted.
		boolean current = false;

		// getNames returns a new list, so deleting entries inside the loop does not disturb the
		// iteration.
		for (String name : getNames())
		{
			int flgs = getFlags(name);
			// Only TRS_LIST playlists are checked, and the first matching track deletes the list
			// and ends its scan.
			if ((flgs & Playlist.TRS_LIST) != 0)
			{
				Playlist pl = loadByName(name);
				for (Playlist.Rec rec : pl)
					if (type < 0 || rec.getFile().getTrs() == type)
					{
						if (name.equals(Playlist.getCurrent().getName()))
							current = true;
						deleteByName(name);
						break;
					}
			}
		}

		// If the current playlist was removed, the translation list becomes current by name.
		if (current)
			setCurrentByName(TranslationManager.getName());
	}

	public Playlist loadFavorites()
	{
		// ID 1 is loaded under the name App.favoritesName; the cache is matched against that name.
		return loadPlaylist(1,App.favoritesName);
	}
}
