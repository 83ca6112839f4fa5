/*
 * Records a modification time for each URL in the table AP_UrlModTime, through a single lazily
 * created instance. setModTime updates the URL's row or inserts a new one, getModTime reads the
 * time back, and removeUrl deletes the row. A URL with no row reads as time 0.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.core.App;

public class UrlModTimeDb extends BaseDbHelper
{
	private static final String TABLE_NAME = "AP_UrlModTime";		
	
	private static UrlModTimeDb instance;
		
	private UrlModTimeDb()
	{
		super("UrlModTime.db", 2);
		App.progressListener.update();
	}
	
	public static void releaseInstance()
	{
		if (instance != null)
		{
			instance.database.close();
			instance.close();
			instance = null;
		}
	}
	
	
	public static UrlModTimeDb getInstance() 
	{
		if (instance == null)
			instance = new UrlModTimeDb();
		return instance;
	}
	
	
	public void setModTime(String url, long time)
	{
		ContentValues values = new ContentValues();
		values.put("TIME", time);
        // Tries an update first and inserts only when no row matched, which keeps one row per URL.
        if (database.update(TABLE_NAME, values, "URL = ? ", new String[]{url}) == 0)
        {
            values.put("URL", url);
        	database.insert(TABLE_NAME, null, values);
        }
	}
	
	
	public void removeUrl(String url)
	{
		database.delete(TABLE_NAME,  "URL = ? ", new String[]{url});
	}
	
	
	public long getModTime(String url)
	{
		String query = String.format(App.locale, "SELECT TIME FROM %s WHERE URL = ?", TABLE_NAME);
        Cursor c = database.rawQuery(query, new String[]{url});
		// An unknown URL gives 0.
		long time = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return time;
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		super.onCreate(db);
		// An SQLException while creating the table is swallowed, so onCreate still finishes.
		try
		{
			String sql = String.format(App.locale, 
	 		   "CREATE TABLE %s " +
			   " (ID INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT, TIME INTEGER)", TABLE_NAME);
			db.execSQL(sql);
		}
		catch (SQLException e)
		{
		} // ignored
	}
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
	{
		super.onUpgrade(db, oldVer, newVer);
		// Version 1 named the table "UrlModTime"; the rename keeps its rows under the new name.
		if (oldVer == 1)
			db.execSQL("ALTER TABLE UrlModTime RENAME TO AP_UrlModTime");
	}

}
