/*
 * Keeps per-file listening statistics in the SQLite table AP_Stats, with one row per file path
 * holding its last access time and a fractional play count. It also keeps a running total of
 * played milliseconds, which is stored in the app preferences. A single lazily created instance is
 * used. recordAccess must create a file's row before addProgress can raise that row's count.
 * getProgress reads one file's count, or averages the counts over a book's chapters.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.App;
import app.core.TranslationManager;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.util.Vrl;

import java.util.LinkedList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.ui.AppDialogs;

public class StatsDb extends BaseDbHelper
{
	/**
	 * The table is named AP_Stats from schema version 2 on; onUpgrade renames the version-1 table
	 * "Stats".
	 */
	private static final String TABLE_NAME = "AP_Stats";		
	
	private static StatsDb instance;
	/**
	 * Starts from the stored total; addProgress grows it in memory, and saveStats writes it back.
	 */
	private int playMs = App.prefs.getInt("playMs", 0);
		
	private StatsDb()
	{
		super("Stats.db", 2);
		App.progressListener.update();
	}
	
	public static void releaseInstance()
	{
		if (instance != null)
		{
			// Saves the played time before the connection closes, so the last in-memory total is
			// not lost.
			saveStats();
			instance.database.close();
			instance.close();
			instance = null;
		}
	}
	
	
	public static StatsDb getInstance() 
	{
		if (instance == null)
			instance = new StatsDb();
		return instance;
	}
	
	
	public static void saveStats()
	{
		int t = instance.playMs;
		// Writes only when the in-memory total is larger than the stored one, so the stored value
		// never goes down.
		if (t > App.prefs.getInt("playMs", 0))
			App.prefs.edit().putInt("playMs", t).apply();
	}
	
	
	public List<String> listFiles()
	{
		List<String> files = new LinkedList<String>();
        // Matches every path that starts with the current translation code; the loop then drops
        // the first four characters of each path.
        String query = String.format(App.locale, "SELECT FILE FROM %s WHERE FILE LIKE '%s%%'", TABLE_NAME, TranslationManager.getCode(App.trsIndex)); 
        Cursor c = database.rawQuery(query, null);
        c.moveToFirst();
		while(!c.isAfterLast()) 
		{
			files.add(c.getString(0).substring(4));
			c.moveToNext();
		}
		c.close();
		return files;
	}
	

	public float getProgress(Vrl vrl)
	{
		String query;
		Cursor c;
		float count = 0;
		int chapCount;
		
        // A book's progress is the average over its chapters. Each chapter counts at most 1, and
        // chapters with no row add 0. Example with 3 chapters at 0.5, 0.97 and 2.0: this gives
        // (0.5 + 1 + 1) / 3 ≈ 0.83.
        if (vrl.isBook())
        {
        	String id = vrl.getBookId();
        	String src = TranslationManager.getCode(App.trsIndex) + "_" + id;
    		query = String.format(App.locale, "SELECT COUNT FROM %s WHERE FILE LIKE '%s%%'", TABLE_NAME, src);
            c = database.rawQuery(query, null);
            c.moveToFirst();
            while (!c.isAfterLast())
            {
            	float p = c.getFloat(0);
            	// A count of 0.95 or more counts as a full play, and repeat plays above 1 are
            	// capped.
            	p = p >= 0.95 ? 1 : p;
            	count += p;
            	c.moveToNext();
            }
            c.close();
            TreeNode book = MenuDb.findById(id);
            chapCount = book != null ? book.getChildCount() : 0;
            // A book with no chapters in the menu tree is reported; 0 is returned when the error
            // report returns true.
            if (chapCount == 0)
	    		if (AppDialogs.reportError(14, R.string.trsErr))
	    			return 0;
            count /= chapCount;
        }
        else
        {
    		// A single file needs an exact path match and gives 0 when it has no row. Its count
    		// may go above 1 after repeat plays.
    		query = String.format(App.locale, "SELECT COUNT FROM %s WHERE FILE == '%s'", TABLE_NAME, vrl.getFilePath());
            c = database.rawQuery(query, null);
            if(c.moveToFirst())
            	count = c.getFloat(0);
            c.close();
        }
		return count;
	}
	

	public List<String> listRecentFiles()
	{
		List<String> files = new LinkedList<String>();
        // Ascending TIME puts the least recently accessed file first; each path gets the current
        // translation suffix appended.
        String query = String.format(App.locale, "SELECT FILE FROM %s ORDER BY TIME", TABLE_NAME);  // oldest first to newest last
        Cursor c = database.rawQuery(query, null);
        c.moveToFirst();
		while(!c.isAfterLast()) 
		{
			files.add(c.getString(0) + TranslationManager.getCurrentSuffix()); 
			c.moveToNext();
		}
		c.close();
		return files;
	}
	

	public int getPlayMs()
	{
		return playMs;
	}
	
	
	public void addProgress(Vrl vrl, int ms, int dur)
	{
		if (vrl.isBook())
			throw new IllegalArgumentException(vrl + " is a book!");
		float count = getProgress(vrl);
		ContentValues values = new ContentValues();
		// Adds the played fraction. For example, ms 30000 with dur 120000 adds 0.25 to the stored
		// count.
		values.put("COUNT", count + (float)ms / dur);
		playMs += ms;
		// This is only an update, so nothing changes unless recordAccess has already inserted a
		// row for this path.
		database.update(TABLE_NAME, values, "FILE = ? ", new String[]{vrl.getFilePath()});
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		super.onCreate(db);
		String sql = String.format(App.locale, 
		   "CREATE TABLE %s " +
		   " (ID INTEGER PRIMARY KEY AUTOINCREMENT, FILE TEXT, TIME INT, COUNT FLOAT)", TABLE_NAME);
		db.execSQL(sql);
	}
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
	{
		super.onUpgrade(db, oldVer, newVer);
		if (oldVer == 1)
			db.execSQL("ALTER TABLE Stats RENAME TO AP_Stats");
	}
	
	
	public void recordAccess(Vrl vrl)
	{
		ContentValues values = new ContentValues();
		values.put("TIME", System.currentTimeMillis());
		String file = vrl.getFilePath();		
        // Refreshes the access time of an existing row. When no row matched, it inserts one with
        // COUNT 0.
        if (database.update(TABLE_NAME, values, "FILE = ? ", new String[]{file}) == 0)
        {
            values.put("FILE", file);
            values.put("COUNT", 0f);
        	database.insert(TABLE_NAME, null, values);
        }
	}

}
