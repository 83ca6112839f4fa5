package app.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.App;
import app.util.AppLog;

import java.util.LinkedList;
import java.util.List;

/**
 * BaseDbHelper (abstract class)
 */
abstract class BaseDbHelper extends SQLiteOpenHelper {
	protected SQLiteDatabase database;
	protected final String dbName;
	
	protected static class DbException extends Exception {
		/**
		 * Constructs a DbException() instance.
		 * @param text additional info
		 * @param cause underlying Exception
		 */
		public DbException(final String text, Throwable cause) {
			super(text, cause);
		}
	}

	/**
	 * Constructs a BaseDbHelper() instance.
	 * @param dbName name of database
	 * @param vrs version of database
	 */
	protected BaseDbHelper(final String dbName, final int vrs) {
		super(App.appContext, dbName, null, vrs);
		AppLog.logDebug("dbName=%s vrs=%d", dbName, vrs);
		this.dbName = dbName;
		// Opening here runs onCreate, onUpgrade or onDowngrade before the constructor returns, so
		// subclasses must not rely on their own fields in those hooks.
		database = getWritableDatabase();
	}

	/**
	 * Gets list of tables.
	 */
	private List<String> getTableNames(final SQLiteDatabase db) {
		final List<String> tables = new LinkedList<>();
		// Only tables with the AP_ prefix are listed, so SQLite's internal tables are never
		// dropped.
		final Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'AP_%'", null);
		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				tables.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return tables;
	}

	/**
	 * Drops all tables.
	 * @param db database
	 */
	private void dropTables(final SQLiteDatabase db) {
		for (final String tableName : getTableNames(db)) { // only custom tables (prefix: "AP_")
			AppLog.logError("reset: deleting:  %s", tableName);
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
		} // for
	}

	/**
	 * Creates all tables again.
	 * @param db database
	 */
	private void recreate(final SQLiteDatabase db) {
		AppLog.traceDebug();
		// Drops run inside one transaction: if any DROP fails, none take effect and onCreate is
		// not reached.
		runInTransaction(db, () -> dropTables(db));
	    // onCreate runs outside the drop transaction, after it has committed.
	    onCreate(db);
	}

	/**
	 * Runs code in a SQL transaction on the given database.
	 * @param db database
	 * @param action what to do
	 */
	private synchronized void runInTransaction(SQLiteDatabase db, Runnable action) {
		// Nested calls through transact are allowed; SQLite commits only when the outermost
		// transaction ends successfully.
		db.beginTransaction();
		try {
			action.run();
			db.setTransactionSuccessful();
		} finally {	db.endTransaction(); }
	}

	/**
	 * Hook for derived classes; does nothing here.
	 * @param tableName table
	 * @param rowId row id
	 */
	@SuppressWarnings("unused")
	public void onRecordChanged(final String tableName, final String rowId ) {
	}
	
	/**
	 * Gets cursor to specified row in specified table.
	 * @param tableName table name
	 * @param rowId row ID (negative = select all)
	 * @return cursor in table
	 */
	protected Cursor getRow(final String tableName, final int rowId) throws DbException {
		// A negative rowId selects every row; otherwise only the row whose ID equals rowId.
		final String query = rowId < 0
				? String.format(App.locale, "SELECT * FROM %s", tableName)
				: String.format(App.locale, "SELECT * FROM %s WHERE ID = %d", tableName, rowId);
		try { return database.rawQuery(query, null); }
		catch (SQLException e) {
			throw new DbException(String.format(App.locale, "getRow(%s, %d):%s", tableName, rowId, e.getMessage()), e);
		} // catch ...
	}

	/**
	 * Resets contents of database.
	 * !! REMOVES ALL TABLES !!
	 */
	public void reset() { recreate(database); }

	/**
	 * Runs code in a SQL transaction.
	 * @param action what to do
	 */
	protected synchronized void transact(Runnable action) { runInTransaction(database, action); }

	@Override
	public void onCreate(final SQLiteDatabase db) {
		AppLog.logDebug(dbName);
		// Replaces the stored handle with the one SQLite passes in, so later queries use the open
		// database.
		database = db;
	}

	@Override
	public void onDowngrade(final SQLiteDatabase db, int oldVrs, int newVrs) {
		AppLog.logDebug("oldVrs=%d newVrs=%d", oldVrs, newVrs);
		// Runs inside SQLiteOpenHelper's own transaction: the tables are dropped and made again.
		dropTables(db);
		onCreate(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVrs, int newVrs) {
	   // Upgrades only log; existing tables and rows are kept as they are.
	   AppLog.logWarning("oldVrs=%d newVrs=%d", oldVrs, newVrs);
	}
	
} // BaseDbHelper
