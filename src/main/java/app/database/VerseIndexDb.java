/*
 * Indexes verse playlists in a database named after the current translation. A header table
 * AP_Verses holds ID, NAME and MARK, and each list has its own table AP_VL_<id> of VRL rows. The
 * in-memory maps names and nameToId mirror the headers, and nextId is the next free list id.
 * cachedList holds the last list that was loaded. installStreamListener lets StreamService save
 * marks through this class and load or delete lists. Loading checks each record against the
 * current translation's menu tree.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.core.App;
import app.core.Playlist;
import app.core.TranslationManager;
import app.bible.tree.MenuDb;
import app.util.AppLog;
import app.util.FileUtils;
import app.util.LogBlock;
import app.util.Vrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.streamer.StreamService;
import org.galrovia.ui.AppDialogs;

public class VerseIndexDb extends BaseDbHelper
{	
	private static VerseIndexDb instance;
	
	/**
	 * One more than the largest header ID; insertTrackList takes it and increments it.
	 */
	private int nextId;
	private List<String> names;
	private HashMap<String, Integer> nameToId;
	private Playlist cachedList;
	
	private VerseIndexDb()
	{
		super("Verses-" + App.curTRS + ".db", 1);
		// load runs only while the maps are still unset; reindex, which onCreate calls, fills
		// them.
		if (nameToId == null)
			load(true);
	}
	
	
	public static void installStreamListener()
	{
		getInstance();
		StreamService.setPlaylistStore(new StreamService.PlaylistStore()
		{
			@Override
			public void savePlaylist(Playlist list)
			{
				if (instance != null)
					instance.updateMark(list);
			}
			
			@Override
			public void removePlaylist(String name)
			{
				// Builds the same file name the constructor uses. If the open instance owns that
				// file, it is released before the file is deleted.
				name = "Verses-" + name + ".db";
				if (instance != null && name.equals(instance.dbName))
					releaseInstance();
				App.appContext.deleteDatabase(name);
			}
			
			@Override
			public void resetStore()
			{
				releaseInstance();
				StreamService.setPlaylistStore(null);
			}
			
			@Override
			public void close()
			{
				if (instance != null)
					instance.close();
			}
			
			@Override
			public Playlist loadPlaylist(String name)
			{
				return VerseIndexDb.getInstance().getListByName(name);
			}
		});
	}
	
	
	public static void releaseInstance()
	{
		if (instance != null)
		{
			instance.database.close();
			instance.close();
			// Dropping the maps and the cache lets the next getInstance read the database again.
			instance.nameToId = null;
			instance.names = null;
			instance.cachedList = null;
			instance = null;
		}
	}
		
	
	/**
	 * Clears the in-memory maps; with readDb set, fills them again from AP_Verses, and if no
	 * header rows exist, rebuilds the index from the playlist directory.
	 */
	private void load(boolean readDb)
	{
		nameToId = new LinkedHashMap<String, Integer>();
		names = new LinkedList<String>();
		nextId = 0;
		cachedList = null;
		if (!readDb)  // ... when building new index 
			return;
		try  // ... when loading existing index
		{
			Cursor c = getRow("AP_Verses", -1);
			if (c.moveToFirst())
			{
				while (!c.isAfterLast()) 
				{ 
					int id = c.getInt(0);
					String name = c.getString(1);
					nameToId.put(name, id);
					names.add(name);
					// Tracks the largest ID. For example, IDs 0 and 3 leave nextId at 4 after the
					// increment below.
					nextId = id > nextId ? id : nextId;
					c.moveToNext();
				}
				nextId++;
				onRecordChanged("", "AP_Verses");
			}
			else
				reindex(false);
			c.close();
		}
		catch (BaseDbHelper.DbException e)
		{
			AppLog.logError(e);
			// On a read failure the database is reset, so the maps end up empty or partly filled.
			reset();  // remove corrupted DB 
			AppDialogs.reportError(50, R.string.internalErr);  // and notify
		}
		App.progressListener.update();		
	}
	
	
	public static VerseIndexDb getInstance() 
    {
		AppLog.traceDebug();
		if (instance == null)
			instance = new VerseIndexDb();
		return instance;
	}

	
	private void insertTrackList(Playlist list)
	{
		String name = "AP_VL_" + nextId;
		// The id is used once for both the header and the AP_VL_ table, and then advanced.
		saveList(nextId++, list);
		ContentValues values = new ContentValues();
        for (Playlist.Rec rec: list)
        {
            // The same ContentValues is reused, and only VRL changes between inserts.
            values.put("VRL", rec.getPath());
            database.insert(name, null, values);
        }
	}
	

	private Playlist loadList(int id, String name)
	{
		// check the cache
		if (cachedList != null && name.equals(cachedList.getName()))
			return cachedList;
		// load from db
		String table = "AP_VL_" + id;
		Playlist list = null;
		try
		{
			Cursor c = getRow("AP_Verses", id);
			c.moveToFirst();
			// Column 2 of the header row is MARK, which becomes the playlist marker.
			int mark = c.getInt(2);
			c.close();
			int size = (int)DatabaseUtils.queryNumEntries(database, table);
			List<Playlist.Rec> recs = new ArrayList<Playlist.Rec>(size);
			c = getRow(table, -1);
			c.moveToFirst();
			// Reads exactly as many rows as queryNumEntries counted; column 1 is the VRL text.
			while (size-- > 0)
			{
				String path = c.getString(1);
				boolean invalid = false;
				if (Vrl.isVrl(path))  // a single track, not a playlist
				{
					Vrl vrl = new Vrl(path);
					// A VRL from the current translation is valid only if its chapter ID is still
					// in the menu tree.
					if (vrl.getTrs() == App.trsIndex)
					{
						// check if chapter's ID is present in the current tree
						String chapterId = vrl.getChapterId();
						invalid = MenuDb.findById(chapterId) == null;
					}
					else
					{
						// check if the chapter is present in the current translation
						// and if so, take the first verse from the resulting vrls
						if (MenuDb.findFor(vrl) != null)
						{
							// A VRL from another translation is replaced by the first VRL its
							// range resolves to here. It is marked invalid if nothing resolves.
							List<Vrl> vrls = MenuDb.resolveRange(App.trsIndex, vrl);
							if (vrls.size() > 0)
							{
								vrl = vrls.get(0);
								path = vrl.toString();
							}
							else
								invalid = true;
						}
						else
							invalid = true;
					}
				}
				else
				{
					// check the whole playlist for presence in the current translation
					String listId = Vrl.normalize(path);  // extract the ID
					invalid = MenuDb.findById(listId) == null;
				}
				recs.add(new Playlist.Rec(path, invalid ? Playlist.Rec.INVALID : 0));
				c.moveToNext();
			}
			c.close();
			// Verse lists are built so they cannot be modified, deleted or renamed.
			list = new Playlist(name, Playlist.NO_MOD | Playlist.NO_DEL | Playlist.NO_REN | Playlist.VERSE_LIST, recs, null);
			list.setMarker(mark);
		}
		catch (BaseDbHelper.DbException e)
		{
			AppLog.logError(e);
			reset();  // remove corrupted DB 
			AppDialogs.reportError(55, R.string.internalErr);  // and notify
		}
		cachedList = list;
		// The cached list is returned after validate(); a failed load gives null.
		return cachedList != null ? cachedList.validate() : null;
	}
	

	private void saveList(int id, Playlist list)
	{
		String name = list.getName();
		nameToId.put(name, id);
		names.add(name);
		// add new header
		ContentValues values = new ContentValues();
        values.put("ID", id);
		values.put("NAME", name);
		// MARK starts at 0 for a non-empty list and -1 for an empty one.
		values.put("MARK", list.size() > 0 ? 0 : -1);
		database.insert("AP_Verses", null, values);
        // add new list
		String sql = String.format(App.locale, 
		   "CREATE TABLE %s " +
		   " (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
		   " VRL TEXT)", "AP_VL_" + id);
        database.execSQL(sql);
	}
	
	
	public void reindex(boolean remove)
	{
		AppLog.logDebug("Starting...");	   	
		// With remove set, the database is reset before the maps are cleared and the files are
		// imported again.
		if (remove)
			reset();
		load(false);
		String playlistDir = TranslationManager.getCurrentDirPath() + App.playlistDir;
        // index all files in directory
        String[] lists = FileUtils.listFileNamesIn(playlistDir);
        for (String name: lists)
		{
	        String path = playlistDir + name;
	        importList(path);
		}
		AppLog.logDebug("Finished.");
		onRecordChanged("", "AP_Verses");
	}
	
	
	public void importList(String path)
	{
		AppLog.traceDebug();
        Playlist list = Playlist.parse(path);
        // Missing or empty lists are only logged and get no ID.
        if (list == null || list.isEmpty())
        	AppLog.logError("list='%s' %s", path, list == null ? "does not exist" : "is empty");
        else
        {
        	AppLog.logDebug("list='%s' name='%s' %s tracks", path, list.getName(), list.size());
	        // The header and all track rows of one list are inserted inside a single transaction.
	        transact(() -> insertTrackList(list));
        }
	}
	
	
	public Integer getId(String listName)
	{
		return nameToId.get(listName);
	}

	
	public String getName(int id)
	{
		String name = null;
		try
		{
			Cursor c = getRow("AP_Verses", id);
			c.moveToFirst();
			name = c.getString(1);
			c.close();
		}
		catch (Exception e) 
		{
			AppLog.logError(e);
			onRecordChanged(String.format(App.locale, "id=%d", id), "AP_Verses");
			// Any failure here resets the database, and null is returned.
			reset();  // remove corrupted DB 
			AppDialogs.reportError(52, R.string.internalErr);  // and notify
		}
		return name;
	}
	

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		super.onCreate(db);
		String sql = String.format(App.locale, 
		   "CREATE TABLE %s " +
		   " (ID INTEGER PRIMARY KEY," +
		   " NAME TEXT,"  +
		   " MARK INTEGER)", "AP_Verses");
		db.execSQL(sql);
		// A new database is filled at once from the playlist directory.
		reindex(false);
		App.progressListener.update();
	}
	

	public List<String> getNames()
	{
		LogBlock.logAllDefault(names);
		return names;
	}
	
	
	public Playlist getList(int id)
	{
		// Goes through getName, so an unknown ID resets the database before loading.
		return loadList(id, getName(id));
	}

	
	public Playlist getListByName(String name)
	{
		Integer id = nameToId.get(name);
		AppLog.logDebug("listName=%s id=%s", name, id);
		if (id == null)
			return null;
		return loadList(id, name);
	}
	

	public void updateMark(Playlist list)
	{
		AppLog.logDebug("list=%s", list);
		Integer id = nameToId.get(list.getName());
		// Lists that are not in the index, such as ordinary playlists, are ignored.
		if (id == null)
			return;
		ContentValues values = new ContentValues();
		values.put("MARK", list.getMarker());
		database.update("AP_Verses", values, "ID = ? ", new String[]{id.toString()});
	}
	
	
	public boolean selectList(String name)
	{
		Playlist list = Playlist.getCurrent();
		// Returns false, and changes nothing, when the named list is already current.
		if (list != null && name.equals(list.getName()))
			return false;
		// An unknown name makes the current playlist null.
		Playlist.setCurrent(getListByName(name));
		return true;
	}

}
