/*
 * Keeps a local SQLite cache of alert items, queued (pending) alerts and paths, each in its own
 * table, and converts rows to and from org.json objects. The constructor opens the database,
 * creates the three tables and compiles statements that all callers share. storeData unpacks a
 * JSON batch and hands each alert to saveData, which updates or inserts by (id, layername), as
 * savePathData does for paths; both may start a background cleanup. getAlerts, getDynData,
 * getPaths and getIdList take "group:layer" pairs joined by '#' and return JSON, while the expiry
 * checks compare a millisecond timestamp with a ttl counted in minutes. setFavGroups must be
 * called before storeData stores anything, and dispose closes the database.
 */
package com.evdara.vectrum.ua;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance wraps one open database. Methods that check mDatabase return null, false or -1 once
 * it is null or closed, and the rest query it directly.
 */
public class DataCache {
	/**
	 * Read only when the first instance in the process is constructed, so it must be set before
	 * then to have any effect.
	 */
	public static boolean CLEANUP_ON_START = true;

	/**
	 * Maps a group name to its UserGroup. While it is null, storeData returns without writing, and
	 * with renew false storeData looks the alert's group up here.
	 */
	private TreeMap<String, UserGroup> favGroupsMap;
	
	private Context context;
	  
	private SQLiteDatabase mDatabase;
	/**
	 * Millisecond time of the last cache-size check, shared by saveData, savePathData and
	 * purgeCacheExpired. Starting at 0 means the first save after construction always checks.
	 */
	private long lastSizeCheck = 0;
	/**
	 * Byte limit compared with the database file length. It stays 0 until setCacheSize is called,
	 * so until then any non-empty file counts as over the limit.
	 */
	private long maxCacheSize;

	/**
	 * The path passed to the constructor, opened directly as the database file. It is null when
	 * that path was missing or not writable.
	 */
	private final File db_file;

	/**
	 * Compiled once and shared by every caller. Each writer synchronizes on the statement it uses,
	 * so that one thread's bind, execute and clear steps cannot interleave with another's.
	 */
	private final SQLiteStatement mStmtGetData;
	private final SQLiteStatement mStmtPutData;
	private final SQLiteStatement mStmtUpdateData;
	private final SQLiteStatement mStmtDeleteData;
	private final SQLiteStatement mStmtPutPending;
	private final SQLiteStatement mStmtUpdatePending;
	private final SQLiteStatement mStmtDeletePendingAll;
	private final SQLiteStatement mStmtDeletePendingId;
	private final SQLiteStatement mStmtGetPath;
	private final SQLiteStatement mStmtPutPath;
	private final SQLiteStatement mStmtUpdatePath;
	private final SQLiteStatement mStmtDeletePath;

	
	static final String TABLE_DATA = "dyndata";

	static final String ID = "id";
	static final String GROUPNAME = "groupname";
	static final String LAYERNAME = "layername";
	static final String KIND = "kind";
	static final String ALERTNAME = "alertname";
	static final String STATUS = "status";
	static final String CC = "cc";
	static final String COUNTRY = "country";
	static final String MEGAPOLIS = "megapolis";
	static final String ZIP = "zip";
	static final String CITY = "city";
	static final String STREET_ADDR = "street_addr";
	static final String LAT = "lat";
	static final String LON = "lon";
	static final String LOCTIME = "loctime";
	static final String TTL = "ttl";
	static final String COMMENT = "comment";
	static final String LOCALE = "locale";
	static final String DATA = "data";

	/**
	 * The primary key is (id, layername), so the same id may appear in several layers. The column
	 * order fixes the cursor indexes 0 to 18 read by getItemData, getAlerts and getDynData, as
	 * well as the positional binds in saveData, so reordering columns breaks them. The query
	 * expressions "loctime > now - 1000*60*ttl" treat loctime as milliseconds and ttl as minutes.
	 */
	private static final String SCHEMA_DATA = "CREATE TABLE IF NOT EXISTS " + TABLE_DATA + " ("
	+ ID + " LONG    NOT NULL,"
	+ GROUPNAME + " VARCHAR NOT NULL,"
	+ LAYERNAME + " VARCHAR NOT NULL,"
	+ KIND + " INTEGER NOT NULL,"
	+ ALERTNAME + " VARCHAR NOT NULL,"
	+ STATUS + " VARCHAR NOT NULL,"
	+ CC + " VARCHAR,"
	+ COUNTRY + " VARCHAR,"
	+ MEGAPOLIS + " VARCHAR,"
	+ ZIP + " VARCHAR,"
	+ CITY + " VARCHAR,"
	+ STREET_ADDR + " VARCHAR,"
	+ LAT + " DOUBLE  NOT NULL,"
	+ LON + " DOUBLE  NOT NULL,"
	+ LOCTIME + " LONG    NOT NULL,"
	+ TTL + " INTEGER NOT NULL,"
	+ COMMENT + " VARCHAR,"
	+ LOCALE + " VARCHAR,"
	+ DATA + " VARCHAR,"
	+ " PRIMARY KEY(" + ID + ", " + LAYERNAME + ")"
	+");";

	static final String TABLE_PENDING = "pending";

	/**
	 * JSON key under which a pending alert's text is stored and returned.
	 */
	static final String ALERT = "alert";

	/**
	 * AUTOINCREMENT ids start at 1, which is why savePendingData treats an id of 0 or less as
	 * "insert a new row".
	 */
	private static final String SCHEMA_PENDING = "CREATE TABLE IF NOT EXISTS " + TABLE_PENDING + " ("
	+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
	+ ALERT + " VARCHAR NOT NULL,"
	+ LAT + " DOUBLE  NOT NULL,"
	+ LON + " DOUBLE  NOT NULL,"
	+ LOCTIME + " LONG    NOT NULL,"
	+ COMMENT + " VARCHAR,"
	+ LOCALE + " VARCHAR"
	+");";

	static final String TABLE_PATH = "pathdata";

	static final String MODIFIED = "modified";
	static final String CREATED = "created";
	static final String CREATEDBY = "createdby";
	static final String PATHNAME = "pathname";
	static final String PATHDESC = "pathdesc";
	static final String PATHREF = "pathref";
	static final String PCENTER = "pathcenter";
	static final String PAREA = "patharea";
	static final String POLYGON = "polygon";
	static final String PLENGTH = "pathlength";
	static final String LOCATION = "location";
	static final String PKEY = "pkey";
	static final String PATHCOORD = "coord";
	static final String OPENLAYER = "openlayer";

	/**
	 * Cursor indexes 0 to 22 in getPaths follow this column order. Expiry is measured from created
	 * in getPaths but from modified in the cleanup and the expired counts.
	 */
	private static final String SCHEMA_PATH = "CREATE TABLE IF NOT EXISTS " + TABLE_PATH + " ("
	+ ID + " LONG    NOT NULL,"
	+ GROUPNAME + " VARCHAR NOT NULL,"
	+ LAYERNAME + " VARCHAR NOT NULL,"
	+ PATHNAME + " VARCHAR NOT NULL,"
	+ PATHDESC + " VARCHAR,"
	+ PATHREF + " VARCHAR,"
	+ STATUS + " INTEGER NOT NULL,"
	+ KIND + " INTEGER NOT NULL,"
	+ POLYGON + " INTEGER NOT NULL,"
	+ CC + " VARCHAR,"
	+ COUNTRY + " VARCHAR,"
	+ LOCATION + " VARCHAR,"
	+ PCENTER + " VARCHAR,"
	+ PAREA + " DOUBLE,"
	+ PLENGTH + " DOUBLE,"
	+ CREATED + " LONG    NOT NULL,"
	+ CREATEDBY + " VARCHAR,"
	+ MODIFIED + " LONG    NOT NULL,"
	+ TTL + " INTEGER NOT NULL,"
	+ LOCALE + " VARCHAR,"
	+ COMMENT + " VARCHAR,"
	+ PKEY + " VARCHAR,"
	+ PATHCOORD + " VARCHAR,"
	+ " PRIMARY KEY(" + ID + ", " + LAYERNAME + ")"
	+");";

	/**
	 * Static, so only the first instance created in the process can start the start-up cleanup
	 * thread.
	 */
	static boolean hasInited = false;

	/**
	 * Maximum number of rows getAlerts returns for each layer.
	 */
	private static final int rlimit = 1000;
	private static final double delta = 0.00004;
	/**
	 * Fallback half-width of the getAlerts search box, in the same units as lat and lon. It
	 * replaces any perimeter outside 0.001 to 0.008.
	 */
	private static final double perim = 0.005;

	/**
	 * One row of a per-layer summary: the layer name, its row count and a description taken from
	 * the stored group JSON.
	 */
	public static class SourceCount {
		public long rowCount = 0;
		public String source = null;
		public String desc = null;
	}

	/**
	 * If the path does not exist or cannot be written, an alert dialog is shown and every final
	 * field is set to null. The guarded methods then behave as if the cache were closed.
	 */
	public DataCache(final Context context, final String DB_NAME, final String path) {
		this.context = context;
		
		final File tmpf = new File(path);

		if (!tmpf.exists() || !tmpf.canWrite()) {
			alert(context, "Database directory: " + tmpf.getAbsolutePath() + " - is NOT writable!");
			db_file = null;
			mDatabase = null;
			mStmtGetData = null;
			mStmtPutData = null;
			mStmtUpdateData = null;
			mStmtDeleteData = null;
			mStmtPutPending = null;
			mStmtUpdatePending = null;
			mStmtDeletePendingAll = null;
			mStmtDeletePendingId = null;
			mStmtGetPath = null;
			mStmtPutPath = null;
			mStmtUpdatePath = null;
			mStmtDeletePath = null;
			return;
		}
		
		db_file = tmpf;

		// Because the tables use CREATE TABLE IF NOT EXISTS, existing rows survive a restart. It
		// also means an edited schema string will not change a table that already exists.
		try {
			mDatabase = SQLiteDatabase.openOrCreateDatabase(db_file, null);
			
			mDatabase.execSQL(SCHEMA_DATA);
			mDatabase.execSQL(SCHEMA_PENDING);
			mDatabase.execSQL(SCHEMA_PATH);
		} catch (final Throwable tw) {
			// Passed on with its cause, rather than failing on the null database below.
			throw new SQLException("Database " + db_file.getAbsolutePath() + " cannot be opened", tw);
		}
		
		// One builder is reused for every statement, and setLength(0) clears it before each new
		// one is built.
		final StringBuilder sb = new StringBuilder();

		sb.append("SELECT * FROM ").append(TABLE_DATA).append(" WHERE  (")
		.append(" ").append(GROUPNAME).append("=? AND ").append(LAYERNAME).append("=? ")
		.append(") AND ")
		.append("   ((").append(LAT).append(" > ? AND ").append(LAT).append(" < ? + ?) OR (").append(LAT).append(" <= ? AND ").append(LAT).append(" >= ? - ?))")
		.append(" AND ")
		.append("   ((").append(LON).append(" > ? AND ").append(LON).append(" < ? + ?) OR (").append(LON).append(" <= ? AND ").append(LON).append(" >= ? - ?))")
		.append(" AND ")
		.append("   ").append(LOCTIME).append(" > ? - 1000*60*").append(TTL)
		.append(" ORDER BY ").append(ID)
		.append(" LIMIT ?")
		;

		mStmtGetData = mDatabase.compileStatement(sb.toString());
		
		sb.setLength(0);
		sb.append("INSERT INTO ").append(TABLE_DATA).append(" (")
		.append(ID).append(", ")
		.append(GROUPNAME).append(", ")
		.append(LAYERNAME).append(", ")
		.append(KIND).append(", ")
		.append(ALERTNAME).append(", ")
		.append(STATUS).append(", ")
		.append(CC).append(", ")
		.append(COUNTRY).append(", ")
		.append(MEGAPOLIS).append(", ")
		.append(ZIP).append(", ")
		.append(CITY).append(", ")
		.append(STREET_ADDR).append(", ")
		.append(LAT).append(", ")
		.append(LON).append(", ")
		.append(LOCTIME).append(", ")
		.append(TTL).append(", ")
		.append(COMMENT).append(", ")
		.append(LOCALE).append(", ")
		.append(DATA)
		.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
		;
		
		mStmtPutData = mDatabase.compileStatement(sb.toString());
		
		sb.setLength(0);
		// Only the time, ttl, data and status columns change on update. The group, kind, alert
		// name and address stay as they were first inserted.
		sb.append("UPDATE ").append(TABLE_DATA).append(" SET ")
		.append(LOCTIME).append("=?, ")
		.append(TTL).append("=?, ")
		.append(DATA).append("=?, ")
		.append(STATUS).append("=? ")
		.append("WHERE ")
		.append("(").append(" ").append(ID).append("=? AND ").append(LAYERNAME).append("=? ").append(")")
		;

		mStmtUpdateData = mDatabase.compileStatement(sb.toString());
		
		sb.setLength(0);
		sb.append("DELETE FROM ").append(TABLE_DATA).append(" WHERE ")
		.append(" ")
		.append("(").append(" ").append(GROUPNAME).append("=? AND ").append(LAYERNAME).append("=? ").append(")")
		;

		mStmtDeleteData = mDatabase.compileStatement(sb.toString());

		sb.setLength(0);
		sb.append("INSERT INTO ").append(TABLE_PENDING).append(" (")
		.append(ALERT).append(", ")
		.append(LAT).append(", ")
		.append(LON).append(", ")
		.append(LOCTIME).append(", ")
		.append(COMMENT).append(", ")
		.append(LOCALE)
		.append(") VALUES (?, ?, ?, ?, ?, ?)")
		;

		mStmtPutPending = mDatabase.compileStatement(sb.toString());
		
		sb.setLength(0);
		// Only the alert text and the comment can change. The position, time and locale keep their
		// inserted values.
		sb.append("UPDATE ").append(TABLE_PENDING).append(" SET ")
		.append(ALERT).append("=?, ")
		.append(COMMENT).append("=? ")
		.append(" WHERE ")
		.append(ID).append("=?")
		;
		mStmtUpdatePending = mDatabase.compileStatement(sb.toString());

		sb.setLength(0);
		sb.append("DELETE FROM ").append(TABLE_PENDING).append(" WHERE ")
		.append(" ")
		.append(ID).append(">0")
		;

		mStmtDeletePendingAll = mDatabase.compileStatement(sb.toString());

		sb.setLength(0);
		sb.append("DELETE FROM ").append(TABLE_PENDING).append(" WHERE ")
		.append(" ")
		.append(ID).append("=?")
		;

		mStmtDeletePendingId = mDatabase.compileStatement(sb.toString());

		sb.setLength(0);
		sb.append("SELECT * FROM ").append(TABLE_PATH).append(" WHERE  (")
		.append(" ").append(GROUPNAME).append("=? AND ").append(LAYERNAME).append("=? ")
		.append(") AND ")
		.append("   ").append(CREATED).append(" > ? - 1000*60*").append(TTL)
		.append(" ORDER BY ").append(ID)
		;

		mStmtGetPath = mDatabase.compileStatement(sb.toString());

		sb.setLength(0);
		sb.append("INSERT INTO ").append(TABLE_PATH).append(" (")
		.append(ID).append(", ")
		.append(GROUPNAME).append(", ")
		.append(LAYERNAME).append(", ")
		.append(PATHNAME).append(", ")
		.append(PATHDESC).append(", ")
		.append(PATHREF).append(", ")
		.append(STATUS).append(", ")
		.append(KIND).append(", ")
		.append(POLYGON).append(", ")
		.append(CC).append(", ")
		.append(COUNTRY).append(", ")
		.append(LOCATION).append(", ")
		.append(PCENTER).append(", ")
		.append(PAREA).append(", ")
		.append(PLENGTH).append(", ")
		.append(CREATED).append(", ")
		.append(CREATEDBY).append(", ")
		.append(MODIFIED).append(", ")
		.append(TTL).append(", ")
		.append(LOCALE).append(", ")
		.append(COMMENT).append(", ")
		.append(PKEY).append(", ")
		.append(PATHCOORD)
		.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
		;

		mStmtPutPath = mDatabase.compileStatement(sb.toString());

		sb.setLength(0);
		// A path update rewrites nine columns. The group, ref, kind, polygon flag, cc, country,
		// area, length, creation fields, locale and pkey keep their inserted values.
		sb.append("UPDATE ").append(TABLE_PATH).append(" SET ")
		.append(PATHNAME).append("=?, ")
		.append(PATHDESC).append("=?, ")
		.append(LOCATION).append("=?, ")
		.append(STATUS).append("=?, ")
		.append(PCENTER).append("=?, ")
		.append(PATHCOORD).append("=?, ")
		.append(TTL).append("=?, ")
		.append(MODIFIED).append("=?, ")
		.append(COMMENT).append("=? ")
		.append("WHERE ")
		.append("(").append(" ").append(ID).append("=? AND ").append(LAYERNAME).append("=? ").append(")")
		;
		mStmtUpdatePath = mDatabase.compileStatement(sb.toString());

		sb.setLength(0);
		sb.append("DELETE FROM ").append(TABLE_PATH).append(" WHERE ")
		.append(" ")
		.append("(").append(" ").append(ID).append("=? AND ").append(LAYERNAME).append("=? ").append(")")
		;

		mStmtDeletePath = mDatabase.compileStatement(sb.toString());

		// The cleanup runs on a minimum-priority thread, so the constructor returns without
		// waiting for the deletes to finish.
		if (hasInited == false) {
			hasInited = true;

			if (CLEANUP_ON_START) {
				final Thread t = new Thread() { public void run() { runCleanupOperation(); }; };
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
	}
	
	/**
	 * Deletes expired rows from both the item table and the path table, but keeps every row of the
	 * group "Vectrum Sea". Any exception is swallowed, so a failed cleanup is silent.
	 */
	public void runCleanupOperation() {
		if (db_file == null || mDatabase == null || !mDatabase.isOpen()) return;
		
		try {
			long c_t = System.currentTimeMillis();
			
			// A row goes once its time is at or before now minus ttl minutes. For example, with
			// ttl 30 and now 10,000,000, any loctime up to 8,200,000 is deleted (10,000,000 -
			// 30*60,000).
			mDatabase.delete(TABLE_DATA, GROUPNAME + "!=? AND " + LOCTIME + " <= ? - 1000*60*" + TTL, new String[] { "Vectrum Sea", "" + c_t});
			mDatabase.delete(TABLE_PATH, GROUPNAME + "!=? AND " + MODIFIED + " <= ? - 1000*60*" + TTL, new String[] { "Vectrum Sea", "" + c_t});
		} catch (final Exception se) {}
	}
	
	/**
	 * Returns only the stored time and ttl of one item, as strings under "localtime" and "ttl". It
	 * returns null when no row matches or the database is closed.
	 */
	public JSONObject getItemData(final String layerName, final long id) {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return null;
		
		JSONObject obj = null;
		
		try {

			final String[] selectionArgs = {layerName, "" + id};

			final Cursor c = mDatabase.rawQuery("SELECT * FROM " + TABLE_DATA + " WHERE  " + LAYERNAME + "=? AND " + ID + "=?", selectionArgs);

			if (c.moveToFirst()) {
				obj = new JSONObject();
				
				// Index 14 is loctime and index 15 is ttl, following the SCHEMA_DATA column order.
				obj.put("localtime", c.getString(14));
				obj.put("ttl", c.getString(15));
			}
			
			c.close();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	public boolean deleteItemData(final String layerName, final long id) {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return false;
		
		// A negative id returns false without touching the table. Otherwise the result is true
		// only when at least one row was deleted.
		if (id < 0)
			return false;
		
		final int c = mDatabase.delete(TABLE_DATA, LAYERNAME + "=? AND " + ID + "=?", new String[] { layerName, "" + id});

		return c > 0;
	}
	
	// dynpks: "groupname:layername" pairs separated by '#'
	public JSONArray getIdList(final String dynpks) {
		// Produces one object per pair, with the group under "extension", plus "layername" and
		// "pks". Pairs with no rows are left out, and an entry without ':' throws
		// ArrayIndexOutOfBoundsException.
		JSONArray arr = new JSONArray();
		
		try {
			
			String[] lgps = dynpks.split("#");
			
			for (int i = 0; i < lgps.length; i++) {
				String[] lg = lgps[i].split(":");
				String groupname = lg[0];
				String layername = lg[1];

				JSONObject obj = new JSONObject();
				JSONArray ids = new JSONArray();

				Cursor c = mDatabase.rawQuery("select " + ID + " from " + TABLE_DATA + " where " + GROUPNAME + " = ? and " + LAYERNAME + " = ?", new String[] {groupname, layername});

				while (c.moveToNext()) {
					ids.put(c.getLong(0));
				}
				
				c.close();
				
				if (ids.length() > 0) {
					obj.put("extension", groupname);
					obj.put("layername", layername);
					obj.put("pks", ids);
					arr.put(obj);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return arr;
	}

	/**
	 * Returns one object per requested pair, shaped {groupname, layer:{layername, alerts:[...]}},
	 * and includes the pair even when it has no alerts. Each alert is limited to a box around lat
	 * and lon and to rows that have not expired. Any exception ends the loop, and the pairs built
	 * so far are still returned.
	 */
	public JSONArray getAlerts(final double lat, final double lon, double perimeter, final String dynpks) {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return null;
		
		Cursor c = null;
		
		String[] lgps = dynpks.split("#");
		
		final StringBuilder sb = new StringBuilder();
		
		// Each coordinate test accepts values from lat - p up to just under lat + p. SQLite turns
		// the bound strings into numbers for the "? + ?" and "? - ?" arithmetic. For example, with
		// lat 50.0 and p 0.005, a row's lat must be at least 49.995 and below 50.005.
		sb.append("SELECT * FROM ").append(TABLE_DATA).append(" WHERE  (")
		.append(" ").append(GROUPNAME).append("=? AND ").append(LAYERNAME).append("=? ")
		.append(") AND ")
		.append("   ((").append(LAT).append(" > ? AND ").append(LAT).append(" < ? + ?) OR (").append(LAT).append(" <= ? AND ").append(LAT).append(" >= ? - ?))")
		.append(" AND ")
		.append("   ((").append(LON).append(" > ? AND ").append(LON).append(" < ? + ?) OR (").append(LON).append(" <= ? AND ").append(LON).append(" >= ? - ?))")
		.append(" AND ")
		.append("   ").append(LOCTIME).append(" > ? - 1000*60*").append(TTL)
		.append(" ORDER BY ").append(ID)
		.append(" LIMIT ?")
		;

		long c_t = System.currentTimeMillis();
		
		// A perimeter of 0.0005 or 0.01 is replaced by 0.005, while 0.003 is kept as given.
		if (perimeter < 0.001 || perimeter > 0.008) {
			perimeter = perim;
		}
		
		JSONArray list = new JSONArray();
		
		try {
			
			for (int i = 0; i < lgps.length; i++) {
				String[] lg = lgps[i].split(":");
				String groupname = lg[0];
				String layername = lg[1];
		
				JSONArray jaryd = new JSONArray();
				
				JSONObject layjsn = new JSONObject();
				JSONObject jsnobj = new JSONObject();
				
				// The sixteen values follow the placeholder order: group and layer, then lat, lat,
				// p twice for the latitude test and the same for longitude, then the current time
				// and the row limit.
				final String[] params = {groupname, layername, ""+lat, ""+lat, ""+perimeter, ""+lat, ""+lat, ""+perimeter, ""+lon, ""+lon, ""+perimeter, ""+lon, ""+lon, ""+perimeter, "" + c_t, "" + rlimit};
				
				c = mDatabase.rawQuery(sb.toString(), params);
				
				while (c.moveToNext()) {
			        final JSONObject obj = new JSONObject();

					obj.put(ID, c.getString(0));
					obj.put(KIND, c.getString(3));
					obj.put(ALERTNAME, c.getString(4));
					obj.put(STATUS, c.getString(5));
					obj.put(CC, c.getString(6));
					obj.put(COUNTRY, c.getString(7));
					obj.put(MEGAPOLIS, c.getString(8));
					obj.put(ZIP, c.getString(9));
					obj.put(CITY, c.getString(10));
					obj.put(STREET_ADDR, c.getString(11));
					obj.put(LAT, c.getString(12));
					obj.put(LON, c.getString(13));
					// The stored loctime is returned under "localtime", which is the key storeData
					// reads back when saving.
					obj.put("localtime", c.getString(14));
					obj.put(TTL, c.getString(15));
					obj.put(COMMENT, c.getString(16));
					obj.put(LOCALE, c.getString(17));
					obj.put(DATA, c.getString(18));

					jaryd.put(obj);
				}
				
				layjsn.put("layername", layername);
				layjsn.put("alerts", jaryd);
				
				jsnobj.put(GROUPNAME, groupname);
				jsnobj.put("layer", layjsn);
				
				list.put(jsnobj);
				
				c.close();
			}
			
		} catch (JSONException e) {

		} catch (SQLException e) {

		} catch (Throwable tw) {

		} finally {
			// This closes the cursor when the loop stops on an exception. Closing a cursor that is
			// already closed does no harm.
			if (c != null) c.close();
		}

		return list;
	}

	/**
	 * Same output shape as getAlerts, but with no position, expiry or row-count filter. Rows past
	 * their ttl are included until a cleanup deletes them.
	 */
	public JSONArray getDynData(final String dynpks) {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return null;
		
		Cursor c = null;
		
		String[] lgps = dynpks.split("#");
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT * FROM ").append(TABLE_DATA).append(" WHERE  (")
		.append(" ").append(GROUPNAME).append("=? AND ").append(LAYERNAME).append("=? ")
		.append(") ")
		.append("ORDER BY ").append(ID)
		; 

		long c_t = System.currentTimeMillis();

		JSONArray list = new JSONArray();
		int i = 0;
		
		try {
			
			for (i = 0; i < lgps.length; i++) {
				String[] lg = lgps[i].split(":");
				
				final String groupname = lg[0];
				final String layername = lg[1];
		
				JSONArray jaryd = new JSONArray();
				
				JSONObject layjsn = new JSONObject();
				JSONObject jsnobj = new JSONObject();
				
				c = mDatabase.rawQuery(sb.toString(), new String[] {groupname, layername});
				
				while (c.moveToNext()) {
			        final JSONObject obj = new JSONObject();

					obj.put(ID, c.getString(0));
					obj.put(KIND, c.getString(3));
					obj.put(ALERTNAME, c.getString(4));
					obj.put(STATUS, c.getString(5));
					obj.put(CC, c.getString(6));
					obj.put(COUNTRY, c.getString(7));
					obj.put(MEGAPOLIS, c.getString(8));
					obj.put(ZIP, c.getString(9));
					obj.put(CITY, c.getString(10));
					obj.put(STREET_ADDR, c.getString(11));
					obj.put(LAT, c.getString(12));
					obj.put(LON, c.getString(13));
					obj.put("localtime", c.getString(14));
					obj.put(TTL, c.getString(15));
					obj.put(COMMENT, c.getString(16));
					obj.put(LOCALE, c.getString(17));
					obj.put(DATA, c.getString(18));
					
					jaryd.put(obj);
				}
				
				layjsn.put("layername", layername);
				layjsn.put("alerts", jaryd);
				
				jsnobj.put(GROUPNAME, groupname);
				jsnobj.put("layer", layjsn);
				
				list.put(jsnobj);
				
				c.close();
			}
			
		} catch (JSONException e) {

		} catch (SQLException e) {

		} catch (Throwable tw) {

		} finally {
			if (c != null) c.close();
		}

		return list;
	}

	/**
	 * Only the first row the query returns for the pair is examined. The result is true when no
	 * row exists, and false when the query throws.
	 */
	public boolean checkDyndataExpired(final String groupname, final String layername) {
		try {
			Cursor c = mDatabase.rawQuery("select " + LOCTIME + ", " + TTL + " from " + TABLE_DATA + " where " + GROUPNAME + " = ? and " + LAYERNAME + "=?", new String[] {String.valueOf(groupname), String.valueOf(layername)});
			
			boolean res = false;
			
			if (c.moveToFirst()) {
				long t_1 = c.getLong(0);
				long ttl = c.getLong(1);

				long c_t = System.currentTimeMillis();
				
				// Elapsed time is cut down to whole minutes before the comparison. For example,
				// 125,000 ms gives 125 s, then 2 min, so a ttl of 2 counts as expired.
				res = ((c_t - t_1)/1000/60) >= ttl;
				
				c.close();
				
				return res;
			}
			
			c.close();

			return true;

		} catch (Throwable tw) {
			return false;
		}
	}

	public int getDyndataElapsedTime(final String groupname, final String layername) {
		try {
			Cursor c = mDatabase.rawQuery("select " + LOCTIME + " from " + TABLE_DATA + " where " + GROUPNAME + " = ? and " + LAYERNAME + "=?", new String[] {String.valueOf(groupname), String.valueOf(layername)});
			
			int res = 0;
			
			if (c.moveToFirst()) {
				long t_1 = c.getLong(0);
				
				long kc_t = System.currentTimeMillis();
				
				// The milliseconds are divided by 1000 and cast to int before the division by 60.
				// For example, 3,725,000 ms gives 3725 s, then 62 min.
				res = (int)((kc_t - t_1)/1000) / 60;
				
				c.close();
				
				return res;
			}
			
			c.close();

			return -1;

		} catch (Throwable tw) {
			return -1;
		}
	}

	/**
	 * Unlike getAlerts, the paths of every pair go into one flat array. A row is returned only
	 * while created plus ttl minutes is still in the future.
	 */
	public JSONArray getPaths(final String dynpks) {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return null;
		
		Cursor c = null;
		
		String[] lgps = dynpks.split("#");
		
		final StringBuilder sb = new StringBuilder();
		
		// This filters on created, whereas the cleanup and the expired counts use modified. A path
		// can therefore be hidden here while it is still stored.
		sb.append("SELECT * FROM ").append(TABLE_PATH).append(" WHERE  (")
		.append(" ").append(GROUPNAME).append("=? AND ").append(LAYERNAME).append("=? ")
		.append(") AND ")
		.append("   ").append(CREATED).append(" > ? - 1000*60*").append(TTL)
		.append(" ORDER BY ").append(ID)
		;

		long c_t = System.currentTimeMillis();
		
		JSONArray list = new JSONArray();
		int i = 0;
		
		try {
			
			for (i = 0; i < lgps.length; i++) {
				String[] lg = lgps[i].split(":");
				String groupname = lg[0];
				String layername = lg[1];
		
				final String[] params = {groupname, layername, "" + c_t};
				
				c = mDatabase.rawQuery(sb.toString(), params);
				
				while (c.moveToNext()) {
					JSONObject obj = new JSONObject();
					
					obj.put(ID, c.getLong(0));
					obj.put(GROUPNAME, c.getString(1));
					obj.put(LAYERNAME, c.getString(2));
					obj.put("pname", c.getString(3));
					obj.put("pdesc", c.getString(4));
					obj.put("pref", c.getString(5));
					obj.put(STATUS, c.getInt(6));
					obj.put(KIND, c.getInt(7));
					obj.put(POLYGON, c.getInt(8));
					obj.put(CC, c.getString(9));
					obj.put("country", c.getString(10));
					obj.put("location", c.getString(11));
					obj.put("pcenter", c.getString(12));
					obj.put("area", c.getDouble(13));
					obj.put("plength", c.getDouble(14));
					obj.put("created", c.getLong(15));
					obj.put("createdby", c.getString(16));
					obj.put("modified", c.getLong(17));
					obj.put(TTL, c.getInt(18));
					obj.put(LOCALE, c.getString(19));
					obj.put(COMMENT, c.getString(20));
					obj.put("pkey", c.getString(21));
					obj.put("coord", c.getString(22));
					
					list.put(obj);
				}
				
				c.close();
			}
			
		} catch (JSONException e) {

		} catch (SQLException e) {

		} catch (Throwable tw) {

		} finally {
			if (c != null) c.close();
		}

		return list;
	}

	/**
	 * Takes the same shape that getAlerts produces: {groupname, layer:{layername, alerts:[...]}}
	 * objects. Only JSONException is caught, so a non-numeric id, status, ttl, kind, lat or lon
	 * throws NumberFormatException out of this method.
	 */
	void storeData(final JSONArray ddy, boolean renew, long dif) {
		
		JSONObject obj = null;
		JSONObject obdy = null;

		try {
			if (ddy == null || ddy.length() == 0)
				return;

			if (favGroupsMap == null) {
				return;
			}

			for (int i = 0; i < ddy.length(); i++) {
				obj = (JSONObject) ddy.get(i);

				String groupname = obj.optString(GROUPNAME);

				JSONObject lay = obj.optJSONObject("layer");

				String layername = lay.optString("layername");
				
				JSONArray data = lay.optJSONArray("alerts");
				
				String gl_pk = groupname + "#" + layername;

				if (data != null && data.length() != 0) {

					// These variables are declared outside the per-alert loop. An alert that lacks
					// a key therefore reuses the previous alert's value, or the initial default
					// for the first alert.
					double lat = 0, lon = 0;
					long id = 0, ltime = 0;
					int kind = 0, status = 0, ttl = 0;
					String alertname = "", kindt = "";

					String cc = "", country = "", megapolis = "";
					String zip = "", city = "", street_addr = "";
					String comment = "", locale = "", itemData = "";
					
			        for (int j = 0; j < data.length(); j++) {
			        	obdy = (JSONObject) data.get(j);

			        	if (obdy.has(ID))
			        		id = Long.parseLong(obdy.optString(ID));

						if (obdy.has(ALERTNAME))
							alertname = obdy.optString(ALERTNAME);

						if (obdy.has(STATUS))
							status = Integer.parseInt(obdy.optString(STATUS));

						if (obdy.has(CC))
							cc = obdy.optString(CC);
						
						if (obdy.has(COUNTRY))
							country = obdy.optString(COUNTRY);

						if (obdy.has(MEGAPOLIS))
							megapolis = obdy.optString(MEGAPOLIS);

						if (obdy.has(ZIP))
							zip = obdy.optString(ZIP);

						if (obdy.has(CITY))
							city = obdy.optString(CITY);
						
						if (obdy.has(STREET_ADDR))
							street_addr = obdy.optString(STREET_ADDR);
						
						if (obdy.has(COMMENT))
							comment = obdy.optString(COMMENT);
						
						if (obdy.has(LOCALE))
							locale = obdy.optString(LOCALE);

						if (obdy.has("localtime"))
							ltime = Long.parseLong(obdy.optString("localtime"));
						
						if (obdy.has(TTL)) {
							ttl = Integer.parseInt(obdy.optString(TTL));
						}
						
						if (obdy.has(DATA)) {
							itemData = obdy.optString(DATA);
						}
						
						if (obdy.has(LAT))
			        		lat = Double.parseDouble(obdy.optString(LAT));
						
						if (obdy.has(LON))
			        		lon = Double.parseDouble(obdy.optString(LON));
						
						if (obdy.has(KIND)) {
							kindt = obdy.optString(KIND);
							kind = Integer.parseInt(kindt);
						}
						
			        	// Builds the "group#layer#kind#name" key that saveData splits. With renew
			        	// false, the name is entry kind-1 of the group's getPictosD() array, so
			        	// kind 1 selects index 0 and kind 0 would throw.
			        	String dpk = groupname + "#" + layername + "#" + kindt + "#" + (renew ? 
			        			alertname :
		        				favGroupsMap.get(groupname).getPictosD()[kind - 1]);
			        	
			        	// The received time is shifted by the time that has passed since dif. For
			        	// example, ltime 5,000, now 20,000 and dif 18,000 give 7,000.
			        	long lt = ltime + (System.currentTimeMillis() - dif);

			    		saveData(renew, id, cc, country, megapolis, zip, city, street_addr, lat, lon, lt, ttl, comment, locale, itemData, dpk, status);
			        }
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	// dpk: groupname#layername#kind#alertname
	public boolean saveData(final boolean renew, final long id, final String cc, final String country, final String megapolis,
			final String zip, final String city, final String streetAddr, final double lat, final double lon, final long ltime, final int ttl,
			final String comment, final String locale, final String data, final String dpk, final int status) {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return false;

		// dpk must have at least four '#'-separated parts with a numeric third part. Otherwise
		// split or parseInt throws to the caller.
		String[] adpk = dpk.split("#");

		String groupname = adpk[0];
		String layername = adpk[1];
		int kind = Integer.parseInt(adpk[2]);
		String alertname = adpk[3];

		// The existence check and the write are separate steps. An existing (id, layername) row is
		// updated, and any other row is inserted with all nineteen columns.
		if (exist(id, layername)) {
    		// bindString does not accept null on Android, so every string argument reaching these
    		// binds must be non-null. storeData passes empty strings as its defaults.
    		synchronized (mStmtUpdateData) {
	    		mStmtUpdateData.bindLong(1, ltime);
	    		mStmtUpdateData.bindLong(2, ttl);
	    		mStmtUpdateData.bindString(3, data);
	    		mStmtUpdateData.bindLong(4, status);
				mStmtUpdateData.bindLong(5, id);
				mStmtUpdateData.bindString(6, layername);
				
	    		mStmtUpdateData.executeUpdateDelete();
	    		mStmtUpdateData.clearBindings();
			}
		} else {
			synchronized (mStmtPutData) {
				mStmtPutData.bindLong(1, id);
				mStmtPutData.bindString(2, groupname);
				mStmtPutData.bindString(3, layername);
				mStmtPutData.bindLong(4, kind);
				mStmtPutData.bindString(5, alertname);
				mStmtPutData.bindLong(6, status);
				mStmtPutData.bindString(7, cc);
				mStmtPutData.bindString(8, country);
				mStmtPutData.bindString(9, megapolis);
				mStmtPutData.bindString(10, zip);
				mStmtPutData.bindString(11, city);
				mStmtPutData.bindString(12, streetAddr);
				mStmtPutData.bindDouble(13, lat);
				mStmtPutData.bindDouble(14, lon);
				mStmtPutData.bindLong(15, ltime);
				mStmtPutData.bindLong(16, ttl);
				mStmtPutData.bindString(17, comment);
				mStmtPutData.bindString(18, locale);
				mStmtPutData.bindString(19, data);

				mStmtPutData.executeInsert();
				mStmtPutData.clearBindings();
			}
		}
		
		// Check for size
		if (System.currentTimeMillis() > lastSizeCheck + 5 * 60 * 1000) {

			lastSizeCheck = System.currentTimeMillis();
			
			// The file length is checked at most once every five minutes (300,000 ms). When it
			// exceeds maxCacheSize, only expired rows are deleted, on a minimum-priority thread,
			// so the file may stay over the limit.
			if (db_file != null && db_file.length() > maxCacheSize) {
			
				final Thread t = new Thread() {
					public void run() {
						runCleanupOperation();
					};
				};

				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
		
		return true;
	}
	
	public int savePathData(
				final long id, final String groupname, final String layername, final String pathName, final String pathDesc,
				final String pathRef, int status, int kind, final boolean polygon, final String cc, final String country,
				final String location, final String pathCenter, final double pathArea, final double pathLength,
				final long created, final String createdBy, final long modified, int ttl, final String locale, final String comment,
				final String pathCoord, final String pkey) {
		
		long storedModified = -1;
		boolean insert = false, update = false;
		
		if (mDatabase == null || !mDatabase.isOpen()) {
			return -1;
		}

		// existPath returns the stored modified time, or -1 when there is no row. The
		// insert/update choice therefore assumes stored modified values are never negative.
		if ((storedModified = existPath(id, layername)) < 0L	) {
			insert = true;
		} else if (modified != storedModified) {
			update = true;
		}

		if (update) {
    		synchronized (mStmtUpdatePath) {	    		
	    		mStmtUpdatePath.bindString(1, pathName);
	    		mStmtUpdatePath.bindString(2, pathDesc);
	    		mStmtUpdatePath.bindString(3, location);
	    		mStmtUpdatePath.bindLong(4, status);
	    		mStmtUpdatePath.bindString(5, pathCenter);
	    		mStmtUpdatePath.bindString(6, pathCoord);
	    		mStmtUpdatePath.bindLong(7, ttl);
	    		mStmtUpdatePath.bindLong(8, modified);
	    		mStmtUpdatePath.bindString(9, comment);
				mStmtUpdatePath.bindLong(10, id);
				mStmtUpdatePath.bindString(11, layername);

	    		mStmtUpdatePath.executeUpdateDelete();

	    		mStmtUpdatePath.clearBindings();
			}
		} else if (insert) {
			synchronized (mStmtPutPath) {
			
				mStmtPutPath.bindLong(1, id);
				mStmtPutPath.bindString(2, groupname);
				mStmtPutPath.bindString(3, layername);
				mStmtPutPath.bindString(4, pathName);
				mStmtPutPath.bindString(5, pathDesc);
				mStmtPutPath.bindString(6, pathRef);
				mStmtPutPath.bindLong(7, status);
				mStmtPutPath.bindLong(8, kind);
				mStmtPutPath.bindLong(9, polygon ? 1 : 0);
				mStmtPutPath.bindString(10, cc);
				mStmtPutPath.bindString(11, country);
				mStmtPutPath.bindString(12, location);
				mStmtPutPath.bindString(13, pathCenter);
				mStmtPutPath.bindDouble(14, pathArea);
				mStmtPutPath.bindDouble(15, pathLength);
				mStmtPutPath.bindLong(16, created);
				mStmtPutPath.bindString(17, createdBy);
				mStmtPutPath.bindLong(18, modified);
				mStmtPutPath.bindLong(19, ttl);
				mStmtPutPath.bindString(20, locale);
				mStmtPutPath.bindString(21, comment);
				mStmtPutPath.bindString(22, pkey);
				mStmtPutPath.bindString(23, pathCoord);

				mStmtPutPath.executeInsert();
				mStmtPutPath.clearBindings();
			}
		}
		
		if (System.currentTimeMillis() > lastSizeCheck + 5 * 60 * 1000) {

			lastSizeCheck = System.currentTimeMillis();
			
			if (db_file != null && db_file.length() > maxCacheSize) {
		
				final Thread t = new Thread() {
					public void run() {
						runCleanupOperation();
					};
				};

				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
		
		// Returns 1 for an update, 2 for an insert, 0 when the stored row already had the same
		// modified time, and -1 earlier when the database is closed.
		return update ? 1 : insert ? 2 : 0;
	}
	
	public boolean exist(final long id, final String layername ) {
		
		// The id is appended to the SQL as a long literal, while the layer name is bound as a
		// parameter.
		Cursor c = mDatabase.rawQuery("select count(*) from " + TABLE_DATA + " where " + ID + " = " + id + " and " + LAYERNAME + " = ?", new String[] {String.valueOf(layername)});
		c.moveToFirst();
		long count = c.getLong(0);
		c.close();
		
		return count != 0;
	}
	
	public boolean exist(final String groupname) {
		
		// Checks the item table only.
		Cursor c = mDatabase.rawQuery("select count(*) from " + TABLE_DATA + " where " + GROUPNAME + " = ?", new String[] {String.valueOf(groupname)});
		c.moveToFirst();
		long count = c.getLong(0);
		c.close();
		
		return count != 0;
	}
	
	public boolean exist(final String groupname, final String layername) {
		
		// Unlike the other exist overloads, this two-string version counts rows in the path table.
		Cursor c = mDatabase.rawQuery("select count(*) from " + TABLE_PATH + " where " + GROUPNAME + " = ?" + " and " + LAYERNAME + " = ?", new String[] {String.valueOf(groupname), String.valueOf(layername)});
		c.moveToFirst();
		long count = c.getLong(0);
		c.close();
		
		return count != 0;
	}
	
	/**
	 * Returns the row's modified time rather than a boolean, or -1L when the row is absent.
	 * savePathData uses it to skip unchanged paths.
	 */
	public long existPath(final long id, final String layername ) {
		
		Cursor c = mDatabase.rawQuery("select " + MODIFIED + " from " + TABLE_PATH + " where " + ID + " = " + id + " and " + LAYERNAME + " = ?", new String[] {String.valueOf(layername)});

		long modified = -1L;
		
		if (c.moveToFirst()) {
			modified = c.getLong(0);
		}
		
		c.close();
		
		return modified;
	}
	
	
	/**
	 * Returns every queued row with numeric id, lat, lon and loctime. It returns null when the
	 * database is closed, and an empty array when nothing is queued.
	 */
	public JSONArray getPendingData() {
		JSONArray jary = new JSONArray();
		
		if (mDatabase == null || !mDatabase.isOpen())
			return null;
		else {
			try {
				Cursor c = mDatabase.rawQuery("select * from " + TABLE_PENDING, null);
				
				while (c.moveToNext()) {
					JSONObject jso = new JSONObject();
					
					jso.put(ID, c.getLong(0));
					jso.put(ALERT, c.getString(1));
					jso.put(LAT, c.getDouble(2));
					jso.put(LON, c.getDouble(3));
					jso.put(LOCTIME, c.getLong(4));
					jso.put(COMMENT, c.getString(5));
					jso.put(LOCALE, c.getString(6));

					jary.put(jso);
				}
				
				c.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jary;
	}
	
	public boolean savePendingData(final int id, final String alert, final double lat, final double lon, final long loctime, final String comment, final String locale) {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return false;
		
		// A positive id updates only the alert text and the comment. Any other id inserts a new
		// row whose id SQLite assigns, and the passed id is then ignored.
		if (id > 0) {
			
			synchronized (mStmtUpdatePending) {
				
				mStmtUpdatePending.bindString(1, alert);
				mStmtUpdatePending.bindString(2, comment);
				mStmtUpdatePending.bindLong(3, id);
				
	    		mStmtUpdatePending.executeUpdateDelete();
	    		mStmtUpdatePending.clearBindings();
	    		
			}
		} else {
			synchronized (mStmtPutPending) {

				mStmtPutPending.bindString(1, alert);
				mStmtPutPending.bindDouble(2, lat);
				mStmtPutPending.bindDouble(3, lon);
				mStmtPutPending.bindLong(4, loctime);
				mStmtPutPending.bindString(5, comment);
				mStmtPutPending.bindString(6, locale);

				mStmtPutPending.executeInsert();
				mStmtPutPending.clearBindings();
			}
		}
		
		return true;
	}
	
	public boolean deletePendingData(final int id) {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return false;
		
		// An id of 0 passes this test but matches no row, because autoincrement ids start at 1, so
		// the method returns false.
		if (id < 0) {

			return false;
			
		} else {
			
			synchronized (mStmtDeletePendingId) {
				
				mStmtDeletePendingId.bindLong(1, id);
				
				int c = mStmtDeletePendingId.executeUpdateDelete();
				
				mStmtDeletePendingId.clearBindings();
	    		
				return c > 0;
			}	
		}
	}

	/**
	 * Sets the byte threshold used by the five-minute size check in saveData and savePathData.
	 */
	public void setCacheSize(final long bytes) {
		maxCacheSize = bytes;
	}

	/**
	 * The map is stored by reference, so later changes the caller makes to it are visible to
	 * storeData.
	 */
	public void setFavGroups(TreeMap<String, UserGroup> favGroupsMap) {
		this.favGroupsMap = favGroupsMap;
	}

	/**
	 * After closing, the guarded methods return their closed-cache values, but methods that query
	 * mDatabase directly will fail.
	 */
	public void dispose() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
	}
	
	/**
	 * Returns 0 when the constructor found the path unusable.
	 */
	public long getDBfileSize() {
		return db_file != null ? db_file.length() : 0;
	}
	
	public SQLiteDatabase getDB() {
		return mDatabase;
	}
	
	/**
	 * Returns the group of the first matching item row, or an empty string when the layer has no
	 * rows.
	 */
	public String getGroupNameByLayerItem(final String layerName) {
		Cursor c = mDatabase.rawQuery("select " + GROUPNAME + " from " + TABLE_DATA + " where " + LAYERNAME + " = ?", new String[] {String.valueOf(layerName)});
		String result = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		
		return result;
	}
	
	public String getGroupNameByLayerPath(final String layerName) {
		Cursor c = mDatabase.rawQuery("select " + GROUPNAME + " from " + TABLE_PATH + " where " + LAYERNAME + " = ?", new String[] {String.valueOf(layerName)});
		String result = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		
		return result;
	}
	
	public JSONObject getGroupByName(final String name) {
		JSONObject result = null;
		
		// None of this class's schema strings create a groups table. A failed query, such as one
		// against a missing table, or an unparseable body yields null.
		String sql = "SELECT body FROM groups where name = ?";

		Cursor c = null;
		
		try {
			
			c = mDatabase.rawQuery(sql, new String[] {String.valueOf(name)});

			if (c.moveToFirst()) {
				result = new JSONObject(c.getString(0));
			}
			c.close();

		} catch (JSONException jse) {
		} catch (SQLException sqle) {
		} catch (Throwable tw) {
		} finally {
			if (c != null) c.close();
		}
		
		return result;
	}
	
	/**
	 * Returns one entry per distinct layer name in the data table. desc comes from the entry in
	 * the group's layers array whose name equals the layer, and is empty when none does or the
	 * group is no longer saved.
	 */
	public List<SourceCount> getSourcesItem() {
		List<SourceCount> list = new ArrayList<SourceCount>();

		final String QUERY = "select distinct (" + LAYERNAME + ") from " + TABLE_DATA;
		String layerName = null;
		SourceCount sc = null;
		
		if (mDatabase == null)
			return list;
		Cursor c = mDatabase.rawQuery(QUERY, null);
		while (c.moveToNext()) {
			
			layerName = c.getString(c.getColumnIndex(LAYERNAME));
			sc = new SourceCount();
			sc.source = layerName;
			sc.rowCount = getRowCountItem(layerName);
			
			// For each layer, the chain runs from the first group name in the item table, to that
			// group's stored JSON, to the "layers" entry whose name equals the layer. This costs
			// three extra queries per layer.
			JSONObject group = getGroupByName(getGroupNameByLayerItem(layerName));

			JSONArray layers = group != null ? group.optJSONArray("layers") : new JSONArray();
			String s = "";
			
			for (int i = 0; i < layers.length(); i++) {
				JSONObject layer = layers.optJSONObject(i);
				if (layer.optString("name").equals(layerName)) {
					s = layer.optString("desc");
					break;
				}
			}

			sc.desc = s;
			list.add(sc);
		}
		
		c.close();

		return list;
	}
	
	/**
	 * Mirrors getSourcesItem, but over the path table, and counts rows with getRowCountPath.
	 */
	public List<SourceCount> getSourcesPath() {
		List<SourceCount> list = new ArrayList<SourceCount>();

		final String QUERY = "select distinct (" + LAYERNAME + ") from " + TABLE_PATH;
		String layerName = null;
		SourceCount sc = null;
		
		if (mDatabase == null)
			return list;
		Cursor c = mDatabase.rawQuery(QUERY, null);
		while (c.moveToNext()) {
			
			layerName = c.getString(c.getColumnIndex(LAYERNAME));
			sc = new SourceCount();
			sc.source = layerName;
			sc.rowCount = getRowCountPath(layerName);
			
			JSONObject group = getGroupByName(getGroupNameByLayerPath(layerName));

			JSONArray layers = group != null ? group.optJSONArray("layers") : new JSONArray();
			String s = "";
			
			for (int i = 0; i < layers.length(); i++) {
				JSONObject layer = layers.optJSONObject(i);
				if (layer.optString("name").equals(layerName)) {
					s = layer.optString("desc");
					break;
				}
			}

			sc.desc = s;
			list.add(sc);
		}
		
		c.close();

		return list;
	}
	
	/**
	 * A null or empty source counts the whole item table. Any error gives 0.
	 */
	public long getRowCountItem(final String source) {
		Cursor c = null;
		
		try {
			if (source != null && !source.isEmpty()) {
				c = mDatabase.rawQuery("select count(*) from " + TABLE_DATA + " where " + LAYERNAME + "=?", new String[] {source});
			} else {
				c = mDatabase.rawQuery("select count(*) from " + TABLE_DATA, null);
			}
			
			c.moveToFirst();
			long count = c.getLong(0);
			
			c.close();

			return count;
		} catch (Throwable tw) {
		}
		
		return 0L;
	}
	
	/**
	 * Same rules as getRowCountItem, applied to the path table.
	 */
	public long getRowCountPath(final String source) {
		Cursor c = null;
		
		try {
			if (source != null && !source.isEmpty()) {
				c = mDatabase.rawQuery("select count(*) from " + TABLE_PATH + " where " + LAYERNAME + "=?", new String[] {source});
			} else {
				c = mDatabase.rawQuery("select count(*) from " + TABLE_PATH, null);
			}
			
			c.moveToFirst();
			long count = c.getLong(0);
			
			c.close();

			return count;
		} catch (Throwable tw) {
		}
		
		return 0L;
	}
	
	/**
	 * Sums the expired rows of both tables, items by loctime and paths by modified. Unlike
	 * runCleanupOperation, this also counts rows of the group "Vectrum Sea".
	 */
	public long getRowCountExpired() {
		long count = 0;
		
		try {
			String[] args = {"" + System.currentTimeMillis()};

			Cursor c = mDatabase.rawQuery("select count(*) from " + TABLE_DATA + " where " + LOCTIME + " <= ? - 1000*60*" + TTL, args);
			
			if (c.moveToFirst()) { 
				count = c.getLong(0);
			}

			c.close();
			
			Cursor k = mDatabase.rawQuery("select count(*) from " + TABLE_PATH + " where " + MODIFIED + " <= ? - 1000*60*" + TTL, args);

			if (k.moveToFirst()) { 
				count += k.getLong(0);
			}

			k.close();
		} catch (Throwable tw) {
		}
		
		return count;
	}
	
	/**
	 * Empties the item and path tables but leaves the pending queue untouched. It returns false
	 * only when the database is closed or a delete throws.
	 */
	public boolean purgeCache() {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return false;
		
		try {

			mDatabase.delete(TABLE_DATA, null, null);
			
			mDatabase.delete(TABLE_PATH, null, null);

			return true;
			
		} catch (Throwable tw) {}
		
		return false;
	}

	/**
	 * Deletes every item and path row of one group from both tables.
	 */
	public boolean purgeCacheGroup(final String groupname) {

		if (mDatabase == null || !mDatabase.isOpen())
			return false;
		
		try {
			mDatabase.delete(TABLE_DATA, GROUPNAME + " = ?", new String[]{groupname});
			
			mDatabase.delete(TABLE_PATH, GROUPNAME + " = ?", new String[]{groupname});

			return true;
			
		} catch (Throwable tw) {}
		
		return false;
	}
	
	/**
	 * Deletes rows matching both the group and the layer name in each table.
	 */
	public boolean purgeCache(final String groupname, final String source) {

		if (mDatabase == null || !mDatabase.isOpen())
			return false;
		
		try {
			mDatabase.delete(TABLE_DATA, GROUPNAME + " = ? and " + LAYERNAME + " = ?", new String[]{groupname, source});
			
			mDatabase.delete(TABLE_PATH, GROUPNAME + " = ? and " + LAYERNAME + " = ?", new String[]{groupname, source});

			return true;
			
		} catch (Throwable tw) {}
		
		return false;
	}
	
	/**
	 * Deletes the layer's rows in every group.
	 */
	public boolean purgeCache(final String source) {
		if (mDatabase == null || !mDatabase.isOpen())
			return false;
		
		try {
			mDatabase.delete(TABLE_DATA, LAYERNAME + " = ?", new String[]{source});
			
			mDatabase.delete(TABLE_PATH, LAYERNAME + " = ?", new String[]{source});

			return true;
			
		} catch (Throwable tw) {}
		
		return false;
	}
	
	/**
	 * Unlike runCleanupOperation, this removes expired rows of every group, including "Vectrum
	 * Sea", and lets delete exceptions reach the caller.
	 */
	public boolean purgeCacheExpired() {
		if (db_file == null || mDatabase == null || !mDatabase.isOpen()) return false;
		
		long c_t = System.currentTimeMillis();
		
		mDatabase.delete(TABLE_DATA, LOCTIME + " <= ? - 1000*60*" + TTL, new String[]{""+c_t});
		mDatabase.delete(TABLE_PATH, MODIFIED + " <= ? - 1000*60*" + TTL, new String[]{""+c_t});

		// Resetting the check time means saves made within the next five minutes skip the size
		// check.
		lastSizeCheck = c_t;

		return true;
	}
	

	/**
	 * Shows a modal dialog that can only be dismissed with its Close button. ctx must be able to
	 * host a dialog, which is why the constructor passes its own context.
	 */
	private void alert(final Context ctx, String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		
		builder.setMessage(message);
		builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.cancel();
			}
		});

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

}
