/*
 * Stores club tuning parameters (club, id, value, description) in one SQLite table through
 * SQLiteOpenHelper. It offers bulk insert, read-all, clear, drop and create, and an
 * update-or-insert keyed on club, id and description. The table name is the static TABLE_PARAM,
 * which every instance shares and which other code may reassign. Each method builds its SQL from
 * the current value, so a new name applies to any helper used afterwards. countTbParam creates a
 * missing table through initTbParam, isTableExist, dropTbParam and createTbParam.
 * getAllParamConfig and updateParamConfig close the database when done, and the next
 * getReadableDatabase or getWritableDatabase call reopens it.
 */
package com.lanvazo.golfinunityplugin.tunerPHI;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvazo.golfinunityplugin.ParamConfig;
import com.lanvazo.golfinunityplugin.shared.Constants;

import java.util.ArrayList;

public class PHI_DbHelper extends SQLiteOpenHelper {

	public static final String TAG = Constants.APP_TYPE + "_DB";

	// Database Name
	public static String 	DATABASE_NAME = "PHI";
  
	/**
	 * Shared by every instance and read each time SQL is built, so assigning a new name redirects
	 * inserts, queries, drops and creates of any helper to that table.
	 */
	public static String 	TABLE_PARAM = "tbParamClub"; 
	
    // Database Version
    private static final int DATABASE_VERSION = 190521; 

    // Table Columns names
	private static final String PKEY__ = "pkey";
	private static final String CLUB__ = "club";
	private static final String ID____ = "id";
	private static final String VALUE_ = "value";
	private static final String DESC__ = "description";    

    /**
     * Built once at class load from TABLE_PARAM as it stood then ("tbParamClub"). onCreate and
     * createTbParam rebuild it for the current TABLE_PARAM.
     */
    private static String CREATE_TABLE_PARAM =
			"CREATE TABLE " + TABLE_PARAM + 			 			
			"(pkey INTEGER PRIMARY KEY AUTOINCREMENT, " + 
					CLUB__ + " TEXT, " + 
					ID____ + " INTEGER, " +
					VALUE_ + " REAL, " +
					DESC__ + " TEXT );";
	/**
	 * Like CREATE_TABLE_PARAM, this is fixed at class load to the first table name; dropTbParam
	 * rebuilds it from the current name before use.
	 */
	private static String DROP_TABLE_PARAM =
	        "DROP TABLE IF EXISTS "   + "'" + TABLE_PARAM + "'";

    public PHI_DbHelper (Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }

    public PHI_DbHelper (Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
      super(context, name, factory, version, errorHandler);
    }    
    
    public PHI_DbHelper (Context context) {      
      super(context, DATABASE_NAME, null, DATABASE_VERSION);      
    }  
    
    /**
     * Also stores the name in the static DATABASE_NAME, so helpers built later with the
     * one-argument constructor open this same file.
     */
    public PHI_DbHelper (Context context, String databaseName) {
      super(context, databaseName, null, DATABASE_VERSION);
        DATABASE_NAME = databaseName;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {        
        // Runs only when the database file has no schema yet. The statement is rebuilt from
        // TABLE_PARAM so a renamed table is created under its current name. pkey is filled by
        // SQLite and none of the methods below read it back.
        db.execSQL(CREATE_TABLE_PARAM = "CREATE TABLE " + TABLE_PARAM +
				"(pkey INTEGER PRIMARY KEY AUTOINCREMENT, " +
						CLUB__ + " TEXT, " +
						ID____ + " INTEGER, " +
						VALUE_ + " REAL, " +
						DESC__ + " TEXT );");
    }

    /**
     * SQLiteOpenHelper calls this when DATABASE_VERSION is higher than the version stored in the
     * file. It drops only the table named by TABLE_PARAM at that moment and recreates it empty, so
     * its rows are lost; a table made under another name stays in the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On upgrade drop older tables        
        db.execSQL("DROP TABLE IF EXISTS "   + "'" + TABLE_PARAM + "'");
        
        Log.d(TAG, "DROP TABLE IF EXISTS "   + "'" + TABLE_PARAM + "'");
        
        // Create tables again
        onCreate(db);
    }

   
   /**
    * CRUD Operations
    * */
   
   // Adding new param
    public long addParamConfig(String club, int id, float value, String description) {
        // Inserts one row without looking for an existing row with the same club, id and
        // description; updateParamConfig is the variant that matches existing rows first.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CLUB__, club); 
        values.put(ID____, id); 
        values.put(VALUE_, value); 
        values.put(DESC__, description); 
     
        // Inserting Row
        db.insert(TABLE_PARAM, null, values);
             
        return 0;
    }    
    
    // Adding new param List    
    public int addAllParamConfig(ArrayList<ParamConfig> listParams) {  
        SQLiteDatabase db = this.getWritableDatabase();  
        // All rows go in one transaction: if an insert throws, endTransaction runs without
        // setTransactionSuccessful and every row of this call is rolled back.
        db.beginTransaction();
        try {
          // One ContentValues is reused; each pass overwrites the same four keys, so each insert
          // carries only the current param.
          ContentValues values = new ContentValues();
          for ( ParamConfig param : listParams) {
            values.put(CLUB__, param.club__); 
            values.put(ID____, param.id____); 
            values.put(VALUE_, param.value_); 
            values.put(DESC__, param.desc__);
            // Inserting Row
            db.insert(TABLE_PARAM, null, values);
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }		
        return 0;
    }   
    
    // Get All Param List    
    public ArrayList<ParamConfig> getAllParamConfig() { 
    	ArrayList<ParamConfig> listParams = new ArrayList<ParamConfig>();
        
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_PARAM;    
        
        SQLiteDatabase db = this.getReadableDatabase();
        // On an empty table moveToFirst is false, so an empty list is returned and nothing is
        // logged. Columns are looked up by name, so the column order in the table does not matter.
        Cursor cursor = db.rawQuery(selectQuery, null);
     
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
           do {            	
               listParams.add( new ParamConfig(
            		   cursor.getString(cursor.getColumnIndex(CLUB__)),
            		   cursor.getInt(cursor.getColumnIndex(ID____)),
            		   cursor.getFloat(cursor.getColumnIndex(VALUE_)),
            		   cursor.getString(cursor.getColumnIndex(DESC__))
            		   ));
           } while (cursor.moveToNext());
         
        String arr = listParams.toString();
        Log.d("array", arr);
        }
        cursor.close();
        // Closing here means the next caller's getReadableDatabase or getWritableDatabase opens
        // the file again.
        db.close();
         
        // return All Param List
        return listParams;
    } 

    // Clear Table    
    public void clearTbParam() {  
        
    	String deleteQuery = "DELETE FROM " + TABLE_PARAM;
    	SQLiteDatabase db = this.getWritableDatabase();
        // DELETE removes every row but keeps the table; VACUUM then rebuilds the file to give back
        // the freed pages. SQLite refuses VACUUM inside an open transaction.
        db.execSQL(deleteQuery);
        db.execSQL("VACUUM ");
    } 
  
    // Drop Table    
    public void dropTbParam() {  
        
    	// IF EXISTS makes this a no-op when the table is absent.
    	String dropQuery = DROP_TABLE_PARAM = "DROP TABLE IF EXISTS "   + "'" + TABLE_PARAM + "'";
    	SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(dropQuery); 
    } 
    
    // Create Table    
    public void createTbParam() {  

    	// There is no IF NOT EXISTS, so running this while the table exists throws SQLException;
    	// initTbParam drops the table first for that reason.
    	String createQuery = CREATE_TABLE_PARAM = "CREATE TABLE " + TABLE_PARAM + 			 			
				"(pkey INTEGER PRIMARY KEY AUTOINCREMENT, " + 
						CLUB__ + " TEXT, " + 
						ID____ + " INTEGER, " +
						VALUE_ + " REAL, " +
						DESC__ + " TEXT );";
    	SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(createQuery);
    } 

    
    // record count    
    public int countTbParam() {

        // Stays -1 only if the count query yields no row.
        int ret_value = -1;
        
    	// A missing table is created empty on the spot and counted as 0. For example, on a fresh
    	// file the first call creates TABLE_PARAM and returns 0, and a later call with 25 rows
    	// returns 25.
    	if( isTableExist() < 1 ) {		
    		initTbParam();
    		return 0;
    	}
    
        // Count Query
        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_PARAM;
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
     
        // read the count from the first row
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ret_value = cursor.getInt(0);             
        }
        cursor.close();
         
        // return count
        return ret_value;
    } 

    // Check IF EXIST TABLE or reset   
    public void initTbParam() {
    	
    	// Dropping first lets createTbParam succeed, so the table is empty after this in both
    	// cases.
    	if( isTableExist() > 0 ) {    		
    		dropTbParam();    		
    	}    	
    	createTbParam();
    } 
    
    // CLOSE Table    
    @Override
    public void close() {
		// Fetches the writable database, opening or creating it if needed, and closes that
		// connection.
		SQLiteDatabase db = this.getWritableDatabase();
		if (db != null) {
			db.close();
		} 
    } 
    
    // Check IF EXIST TABLE NAME
    public int isTableExist() {

        int ret_value = -1;
        
        // Looks up the current TABLE_PARAM in the schema catalogue. Callers only compare the
        // result with 0 or 1.
        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_PARAM + "'";        
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
     
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ret_value = cursor.getInt(0);             
        }
        cursor.close();
         
        // return count
        return cursor.getCount();
    } 


   // Update param: simple method
    public int updateParamConfig( ArrayList<ParamConfig> listParams ) {

    	// Update-or-insert keyed on club, id and description. A param whose triple is already
    	// stored gets its value rewritten; any other param is added as a new row.
    	SQLiteDatabase db = this.getWritableDatabase();      	      

    	// One transaction covers the whole list, so the lookups and writes commit together, or
    	// roll back together if a statement throws.
    	db.beginTransaction();
    	
    	int count_UPDATE = 0;
    	int count_INSERT = 0;
    	String where_ = "";    	
    	
        try {

            ContentValues values = new ContentValues();
            
            for ( ParamConfig param : listParams ) {

                values.put(CLUB__, param.club__); 
                values.put(ID____, param.id____); 
                values.put(VALUE_, param.value_); 
                values.put(DESC__, param.desc__); 

                where_    =    "(" + CLUB__ + " = ?) AND " +
                        "(" + ID____ + " = ?) AND " +
                        "(" + DESC__ + " = ?)";
                // Arguments bind as text; SQLite applies the INTEGER column's affinity to the id
                // argument, so the comparison still matches numerically.
                String[] whereArgs_ = new String[] {
                        String.valueOf(param.club__),
                        String.valueOf(param.id____),
                        String.valueOf(param.desc__)
                };

                String selectQuery_SEARCH = "SELECT * FROM " + TABLE_PARAM + " WHERE " + where_;

                Cursor rawQueryCursor = db.rawQuery(selectQuery_SEARCH, whereArgs_);
                int rawQueryTotalRows = rawQueryCursor.getCount();
                rawQueryCursor.close(); // Close cursor

                // For example, with three params of which two triples are stored, two updates and
                // one insert run, and the log reads UPDATED (2), INSERTED (1). An update rewrites
                // every row matching the triple, so duplicate rows left by addAllParamConfig all
                // take the new value.
                if( rawQueryTotalRows > 0 ) {		        	 // UPDATE: record exist

                    db.update(TABLE_PARAM,  values, where_, whereArgs_);            
                    count_UPDATE++;	

                } else {				         // ADD: record not found

                    db.insert(TABLE_PARAM, null, values);
                    count_INSERT++;
                }

            }

            Log.i(TAG, " Param UPDATED " + "(" + count_UPDATE + ")" + ", INSERTED" + "(" + count_INSERT + ")");

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }    	
         
    	// Returns 0 in every case; the update and insert counts appear only in the log.
    	return 0;
    }

}
