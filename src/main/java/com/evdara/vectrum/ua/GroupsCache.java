/*
 * Keeps user-group records in a SQLite file as JSON bodies keyed by group name, and turns them
 * into UserGroup objects. The constructor chooses its path by the file's state. An existing
 * writable file is opened. A missing one is created and stamped with Utility.DB_VERSION. A
 * read-only one shows an alert and leaves the database and every statement null. exist, getGroup,
 * getAll and getDbVersion query through rawQuery, while saveGroup and insertDbVersion write
 * through precompiled statements locked per statement object. getAll parses each body and decodes
 * its base64 images through userGroupFromJson. dispose closes the database, after which the
 * open-checked methods return their defaults.
 */
package com.evdara.vectrum.ua;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsCache {

	/**
	 * Column name used by both created tables: in groups it holds the body's id field, in
	 * dbversion it is the autoincrement key.
	 */
	private static final String ID = "id";
	
	// DB file
	private SharedPreferences prefs;
	/**
	 * Assigned in every constructor branch; null when the file exists but cannot be written, and
	 * in the final fallback branch.
	 */
	private final File db_file;
	private Context context;

	// DB table
	private static final String TABLE_GROUPS = "groups";

	/**
	 * These four tables are only ever dropped in this class, never created.
	 */
	private static final String TABLE_DATA = "dyndata";
	private static final String TABLE_PENDING = "pending";
	private static final String TABLE_PATH = "pathdata";

	private static final String TABLE_TILES = "tiles";

	private static final String TABLE_DB_VERSION = "dbversion";
	private static final String VERSIONID = "versionid";

	// columns
	// + id
	private static final String DROP_SCHEMA_GROUPS = "DROP TABLE IF EXISTS "
			+ TABLE_GROUPS;
	/**
	 * name is the primary key, so there is one row per group name; id is not unique and comes from
	 * the JSON body.
	 */
	private static final String SCHEMA_GROUPS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_GROUPS
			+ " ("
			+ ID
			+ "   INTEGER NOT NULL"
			+ ",  name VARCHAR NOT NULL,  body VARCHAR NOT NULL, PRIMARY KEY(name));";

	private static final String DROP_SCHEMA_DATA = "DROP TABLE IF EXISTS "
			+ TABLE_DATA;
	

	private static final String DROP_SCHEMA_PENDING = "DROP TABLE IF EXISTS "
			+ TABLE_PENDING;

	private static final String DROP_SCHEMA_PATH = "DROP TABLE IF EXISTS "
			+ TABLE_PATH;

	private static final String DROP_SCHEMA_TILES = "DROP TABLE IF EXISTS "
			+ TABLE_TILES;


	private static final String DROP_SCHEMA_DB_VERSION = "DROP TABLE IF EXISTS "
			+ TABLE_DB_VERSION;

	/**
	 * Each insertDbVersion adds a row; getDbVersion treats the row with the highest id as the
	 * current version.
	 */
	private static final String SCHEMA_DB_VERSION = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_DB_VERSION
			+ " ("
			+ ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
			+ "," 
			+ VERSIONID 
			+ " LONG    NOT NULL);";

	// inner
	private SQLiteDatabase mDatabase;

	//DBversions
	private final  SQLiteStatement mStmtGetVersion;
	private final SQLiteStatement mStmtPutVersion;
	private final SQLiteStatement mStmtUpdateVersion;
	private final SQLiteStatement mStmtDeleteVersion;
	
	// modes and tables
	private final SQLiteStatement mStmtGetAll, mStmtGetGroup;
	/**
	 * These statements are shared objects, so each use binds, executes and clears its parameters
	 * inside a synchronized block on the statement itself, keeping another thread's bindings out.
	 */
	private final SQLiteStatement mStmtPutGroup, mStmtUpdateGroup;
	private final SQLiteStatement mStmtDeleteGroup;

	/**
	 * Constructor
	 * 
	 * @param ctx
	 *            {@link Context}
	 * @param database_dir - not used
	 * @param dbname - path of the database file
	 */
	public GroupsCache(Context ctx,  String database_dir, String dbname) {
	
		context = ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		File file = new File(dbname);
		// Existing writable file: the tables are created only if absent, so stored groups survive,
		// and no version row is added.
		if ( file.exists() && file.canWrite() ) {
			db_file = file;
		    try {
		            mDatabase = SQLiteDatabase.openOrCreateDatabase(db_file, null);
		            mDatabase.execSQL(SCHEMA_DB_VERSION);
                    mDatabase.execSQL(SCHEMA_GROUPS);
                  }
		    catch (Throwable tw) {
		    	// Passed on with its cause, rather than failing on the null database below.
		    	throw new SQLException("Database " + db_file.getAbsolutePath() + " cannot be opened", tw);
		    }
			
	        // Prepare statements
			mStmtGetVersion = mDatabase.compileStatement("SELECT * FROM "
							+ TABLE_DB_VERSION);
			
			mStmtPutVersion = mDatabase.compileStatement("INSERT INTO "
			+ TABLE_DB_VERSION + " (" + VERSIONID
					+ ") VALUES (?)");

			mStmtUpdateVersion = mDatabase.compileStatement("UPDATE "
			+ TABLE_DB_VERSION + " SET " + VERSIONID + "=?  WHERE "
			+ ID + "=?");
	
			mStmtDeleteVersion = mDatabase.compileStatement("DELETE FROM "
			+ TABLE_DB_VERSION + " WHERE  " + ID + "=?");
			
			
			mStmtGetAll = mDatabase.compileStatement("SELECT * FROM "
					+ TABLE_GROUPS);
			
			String sql = "SELECT * FROM " + TABLE_GROUPS + " WHERE  ("
			+ " name=? " + ")";
			mStmtGetGroup = mDatabase.compileStatement(sql);
                        
			sql = "INSERT INTO " + TABLE_GROUPS + " (" + ID + ", " + "name" + ", "
			+ "body" + ") VALUES (?, ?, ?)";
			mStmtPutGroup = mDatabase.compileStatement(sql);

			sql = "UPDATE " + TABLE_GROUPS + " SET " + "body" + "=?  WHERE ("
			+ " name=? " + ")";
			mStmtUpdateGroup = mDatabase.compileStatement(sql);

			sql = "DELETE FROM " + TABLE_GROUPS + " WHERE  (" + " name=? " + ")";
			mStmtDeleteGroup = mDatabase.compileStatement(sql);            
		} 
		else if ( file.exists() && !file.canWrite() ) {
			// Read-only file: the dialog needs a Context that can show a window, and with
			// mDatabase null the open-checked methods return -1, false or null.
			alert(this.context, "Database directory: " + file.getAbsolutePath()  + " - is NOT writable!");
			db_file = null;
			mDatabase = null;

			mStmtGetVersion = null;
			mStmtPutVersion = null;
			mStmtUpdateVersion = null;
			mStmtDeleteVersion = null;

			mStmtGetAll = null;
			mStmtGetGroup = null;
			mStmtPutGroup = null;
			mStmtUpdateGroup = null;
			mStmtDeleteGroup = null;

		}
		else if( !file.exists() ) {
			// New file: openOrCreateDatabase creates it before the schema is applied.
			db_file = file;
			try {
            mDatabase = SQLiteDatabase.openOrCreateDatabase(db_file, null);
            mDatabase.execSQL(SCHEMA_DB_VERSION);
            mDatabase.execSQL(SCHEMA_GROUPS);
                  }
		    catch (Throwable tw) {
		    	// Passed on with its cause, rather than failing on the null database below.
		    	throw new SQLException("Database " + db_file.getAbsolutePath() + " cannot be opened", tw);
		    }
			
			mStmtGetVersion = mDatabase.compileStatement("SELECT * FROM "
							+ TABLE_DB_VERSION);
			
			mStmtPutVersion = mDatabase.compileStatement("INSERT INTO "
			+ TABLE_DB_VERSION + " (" + VERSIONID
					+ ") VALUES (?)");

			mStmtUpdateVersion = mDatabase.compileStatement("UPDATE "
			+ TABLE_DB_VERSION + " SET " + VERSIONID + "=?  WHERE "
			+ ID + "=?");
	
			mStmtDeleteVersion = mDatabase.compileStatement("DELETE FROM "
			+ TABLE_DB_VERSION + " WHERE  " + ID + "=?");
			
			// Needs mStmtPutVersion compiled just above; only a newly created file has its version
			// stamped here.
			insertDbVersion(Utility.DB_VERSION);			
						
			mStmtGetAll = mDatabase.compileStatement("SELECT * FROM "
					+ TABLE_GROUPS);

			String sql = "SELECT * FROM " + TABLE_GROUPS + " WHERE  ("
			+ " name=? " + ")";
			mStmtGetGroup = mDatabase.compileStatement(sql);
			
			sql = "INSERT INTO " + TABLE_GROUPS + " (" + ID + ", " + "name" + ", "
			+ "body" + ") VALUES (?, ?, ?)";
			mStmtPutGroup = mDatabase.compileStatement(sql);
			
			sql = "UPDATE " + TABLE_GROUPS + " SET " + "body" + "=?  WHERE ("
			+ " name=? " + ")";
			mStmtUpdateGroup = mDatabase.compileStatement(sql);

			sql = "DELETE FROM " + TABLE_GROUPS + " WHERE  (" + " name=? " + ")";
			mStmtDeleteGroup = mDatabase.compileStatement(sql);	
		}
		else {
			// Reached only if exists() or canWrite() change their answers between the checks
			// above; leaves the same null state as the read-only branch, without an alert.
			db_file = null;
			mDatabase = null;

			mStmtGetVersion = null;
			mStmtPutVersion = null;
			mStmtUpdateVersion = null;
			mStmtDeleteVersion = null;

			mStmtGetAll = null;
			mStmtGetGroup = null;
			mStmtPutGroup = null;
			mStmtUpdateGroup = null;
			mStmtDeleteGroup = null;
		}
	}

	
	/**
	 * Returns the versionid of the highest-id row, e.g. rows (id 1, 3) and (id 2, 5) give 5;
	 * returns -1 when the table is empty or the database is not open.
	 */
	public long getDbVersion() {
		long ver=-1;
		if (mDatabase == null || !mDatabase.isOpen())
			return ver;

				Cursor c = mDatabase.rawQuery(
						"select " + VERSIONID + " from " + TABLE_DB_VERSION + " order by " + ID,
						null);
                // moveToLast is false on an empty result, leaving ver at -1.
                if ( c.moveToLast() ) {
                	ver = c.getLong(0);
                }
                c.close();			
		return ver;
	}
	
	// insert version
	public boolean insertDbVersion(long ver) {
	// Sync to avoid inserting entities in multiple threads
	synchronized(mStmtPutVersion) {
		// No open check here: this relies on the statement the constructor compiled, which is null
		// on a read-only file. Returns true whenever execute does not throw.
		mStmtPutVersion.bindLong(1, ver);
		mStmtPutVersion.execute();
		mStmtPutVersion.clearBindings();
		return true;
	}
	}

	
	/**
	 * groups is not recreated here; only a later constructor's CREATE TABLE IF NOT EXISTS restores
	 * it.
	 */
	public void dropGroupsTable() {
		mDatabase.execSQL(DROP_SCHEMA_GROUPS);
		mDatabase.execSQL(DROP_SCHEMA_DATA);
		mDatabase.execSQL(DROP_SCHEMA_PENDING);
		mDatabase.execSQL(DROP_SCHEMA_PATH);
	}

	
	/**
	 * Runs the same four drops as dropGroupsTable, as do dropPendingTable and dropPathTable below.
	 */
	public void dropDataTable() {
		mDatabase.execSQL(DROP_SCHEMA_GROUPS);
		mDatabase.execSQL(DROP_SCHEMA_DATA);
		mDatabase.execSQL(DROP_SCHEMA_PENDING);
		mDatabase.execSQL(DROP_SCHEMA_PATH);
	}
	
	public void dropPendingTable() {
		mDatabase.execSQL(DROP_SCHEMA_GROUPS);
		mDatabase.execSQL(DROP_SCHEMA_DATA);
		mDatabase.execSQL(DROP_SCHEMA_PENDING);
		mDatabase.execSQL(DROP_SCHEMA_PATH);
	}	
	
	public void dropPathTable() {
		mDatabase.execSQL(DROP_SCHEMA_GROUPS);
		mDatabase.execSQL(DROP_SCHEMA_DATA);
		mDatabase.execSQL(DROP_SCHEMA_PENDING);
		mDatabase.execSQL(DROP_SCHEMA_PATH);
	}

	/**
	 * The four drops above, plus tiles.
	 */
	public void dropTilesTable() {
		mDatabase.execSQL(DROP_SCHEMA_GROUPS);
		mDatabase.execSQL(DROP_SCHEMA_DATA);
		mDatabase.execSQL(DROP_SCHEMA_PENDING);
		mDatabase.execSQL(DROP_SCHEMA_PATH);
		mDatabase.execSQL(DROP_SCHEMA_TILES);
	}

	
	/**
	 * name is the primary key, so the count is 0 or 1; also returns false when the database is not
	 * open.
	 */
	public boolean exist(String name) {
		if (mDatabase == null || !mDatabase.isOpen())
			return false;

				Cursor c = mDatabase.rawQuery(
						"select count(*) from " + TABLE_GROUPS + " where name = ?",
						new String[] {name});

				c.moveToFirst();
				long count;
				count = c.getLong(0);
				c.close();

			if (count == 0 )
				return false;
		return true;
	}

	/**
	 * Returns null when the database is not open, otherwise a map keyed by name. The TreeMap sorts
	 * by name, so the query's id order does not survive. Any exception, such as a body that does
	 * not parse, ends the loop and returns the groups read so far.
	 */
	public TreeMap<String, UserGroup> getAll() {
		if (mDatabase == null || !mDatabase.isOpen())
			return null;
		TreeMap<String, UserGroup> groupMap = new TreeMap<String, UserGroup>();
		Cursor c = null;
		try{
    		String sql = "SELECT name, body FROM groups ORDER BY id";  
            c = mDatabase.rawQuery(sql, null);
                        while ( c.moveToNext() ) {                        	
                        	groupMap.put(c.getString(0), userGroupFromJson(new JSONObject(c.getString(1))));
                        }
                        c.close();
    	}
	    catch (JSONException ex){
            	if (c !=null)
            		c.close();
	    }
    	catch (SQLException eq){
    			if (c !=null)
            		c.close();
    	}
    	catch (Throwable neverHappens) {
        	        if(c!=null)
        	        	c.close();
    	}   	
	return groupMap;
  }


  
	/**
	 * Returns the stored body parsed as JSON, or null when no row matches, the body does not
	 * parse, or the database is not open.
	 */
	public JSONObject getGroup(String name) {
		if (mDatabase == null || !mDatabase.isOpen())
			return null;

				JSONObject result = null;
				Cursor c = null;        	        
				try{
            String sql = "SELECT body FROM groups where name = ?";  
            c = mDatabase.rawQuery(sql, new String[] {name});
                        if ( c.moveToFirst() ) {                        	
                        	result = new JSONObject(c.getString(0));
                        }
                        c.close();
            }
    catch (JSONException ex){
    if (c !=null)
        	        	c.close();
    }
    catch (SQLException eq){
    if (c !=null)
        	        	c.close();
    }
    catch (Throwable neverHappens) {
	        if (c !=null)
	        	        	c.close();
	}   
			return result;
      }

	
	// insert
	public boolean saveGroup(String name, JSONObject body) {
		
		if (mDatabase == null || !mDatabase.isOpen())
			return false;

			boolean result = false;
			int id=-1;
			// optInt yields 0 when the body has no numeric id, replacing the -1 set above.
			id=body.optInt("id");
		
			// For an existing name only the body is rewritten and the id column keeps its first
			// value; for a new name, id, name and body are inserted.
			if ( exist(name) ) {
				// update
				synchronized(mStmtUpdateGroup) {
				mStmtUpdateGroup.bindString(1, body.toString());
				mStmtUpdateGroup.bindString(2, name);
				mStmtUpdateGroup.execute();
				mStmtUpdateGroup.clearBindings();
				result = true;
                	}
			}
			else {
				// insert
			synchronized(mStmtPutGroup) {
			mStmtPutGroup.bindLong(1, id);
			mStmtPutGroup.bindString(2, name);
			mStmtPutGroup.bindString(3, body.toString());
			mStmtPutGroup.execute();
			mStmtPutGroup.clearBindings();
			result = true;
				}
			}
			return result;
	}

	/**
	 * Returns true whenever delete does not throw, including when no row had that name.
	 */
	public boolean deleteGroup(String name) {

		if (mDatabase == null || !mDatabase.isOpen())
			return false;

			boolean result = false;

			try{
            mDatabase.delete("groups", "name = ?", new String[] {name});
            result = true;
		}
         catch (Throwable neverHappens){
        	 result = false;
        }
		return result;
	}
	
	/**
	 * Missing string fields become empty strings and missing flags false. Only layers whose
	 * isalert is true contribute entries. Each item adds its decoded ipicto drawable, its dpicto
	 * string and its ttl at the same index, so two alert layers with 2 and 1 items give three
	 * arrays of length 3.
	 */
	public UserGroup userGroupFromJson(JSONObject json) {
		
		byte[] decodedBytes;
		Base64 base64 = new Base64();
		int id = json.optInt("id");
		String name = json.optString("name");
		String man = json.optString("man");
		boolean isextension = json.optBoolean("isextension");
		boolean ispublic = json.optBoolean("ispublic");
		String desc = json.optString("desc");
		String desclong = json.optString("desclong");
		String url = json.optString("url");
		// base64-encoded image of the group logo
		String logo = json.optString("logo");
		// layers, each with an "isalert" flag and an "items" array (ipicto, dpicto, ttl)
		JSONArray layers = json.optJSONArray("layers");;
		String locale = json.optString("locale");
		String ustatus = json.optString("ustatus");
		
		//decode
		decodedBytes = base64.decode(logo.getBytes());
		
		Drawable logoSrc  = Drawable.createFromStream(new ByteArrayInputStream(decodedBytes),"group logo");
		
		ArrayList<Drawable> iPictoArr = new ArrayList<Drawable>();
		ArrayList<String> dPictoArr = new ArrayList<String>();
		ArrayList<Integer> ttlArr = new ArrayList<Integer>();
		
		//loop
		for ( int i = 0; i < layers.length(); i++) {				
			JSONObject layer = layers.optJSONObject(i);
			layer.optString("name");
			boolean isalert = layer.optBoolean("isalert");
			if ( isalert ) {
				JSONArray items = layer.optJSONArray("items");
				if (items != null && items.length() != 0) {
				   for ( int j = 0; j < items.length(); j++) {
					   JSONObject item = items.optJSONObject(j);
					   String ipicto = item.optString("ipicto");
					   String dpicto =  item.optString("dpicto");
					   int ttl =  item.optInt("ttl");
					   decodedBytes = base64.decode(ipicto.getBytes());

					   // j restarts for each layer, so this stream name is unique only within one
					   // layer.
					   iPictoArr.add(Drawable.createFromStream(new ByteArrayInputStream(decodedBytes),"layer_icon_" + j));
					   dPictoArr.add(dpicto);
					   ttlArr.add(ttl);
					}
				}
			}
		}

		// convert to array
		Drawable[] iPictoArrSrc = new Drawable[iPictoArr.size()];
		String[] dPictoArrSrc = new String[dPictoArr.size()];
		int[] ttlArrSrc = new int[ttlArr.size()];
		
		
		// Copied element by element into the arrays the UserGroup constructor takes; the ttl
		// values are unboxed to int.
		for (int i = 0; i < iPictoArr.size(); i++) {
			iPictoArrSrc[i] = iPictoArr.get(i);
		}
		
		for (int i = 0; i < dPictoArr.size(); i++) {
			dPictoArrSrc[i] = dPictoArr.get(i);
		}

		for (int i = 0; i < ttlArr.size(); i++) {
			ttlArrSrc[i] = (int) ttlArr.get(i);
		}	
		
		// The raw layers array is passed on alongside the arrays derived from it.
		return new UserGroup(id, name, man, isextension, ispublic, desc, desclong, url, logoSrc, iPictoArrSrc, dPictoArrSrc, ttlArrSrc, layers, locale, ustatus);
    }


	/**
	 * Once closed, the open-checked query and save methods return their defaults; insertDbVersion
	 * and the drop methods have no such check.
	 */
	public void dispose() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
	}
	
	/**
	 * Not cancelable, so back does not dismiss it; only the Close button does.
	 */
	private void alert(Context ctx, String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setMessage(message);
	    builder.setNeutralButton("Close", new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which){
	            	dialog.cancel();
	            }});
	    builder.setCancelable(false);
	    builder.create();
	    builder.show();
	}
	
}
