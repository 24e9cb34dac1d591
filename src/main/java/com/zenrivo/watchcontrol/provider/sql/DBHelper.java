/*
 * Creates and upgrades the provider's SQLite database, infocus_wearphone.db. On a fresh install,
 * onCreate builds all six tables at the current schema in one pass. For an older database,
 * onUpgrade creates the family-member table and adds the phone_number and watch_jid columns to
 * infocus_watch_info. It picks these steps from the target version and, when the target is version
 * three, also from the starting version.
 */
package com.zenrivo.watchcontrol.provider.sql;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	
	//define database info begin	
	private static final String DATABASE_NAME = "infocus_wearphone.db";
	/**
	 * Version numbers compared in onUpgrade. The one-argument constructor opens at
	 * DATABASE_VERSION_THREE, so a new install runs only onCreate and never onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final int DATABASE_VERSION_TWO = 2;
	private static final int DATABASE_VERSION_THREE = 3;
	//define database info end
	
	String Create_table_family_member = "CREATE TABLE infocus_family_member(_id integer NOT NULL PRIMARY KEY AUTOINCREMENT," 
			+ "fm_users text NOT NULL,fm_room text NOT NULL," 
			+ "fm_members text NOT NULL,fm_isadmin boolean NOT NULL," 
			+ "fm_phone text,fm_nick text,fm_order int NOT NULL);";

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, DatabaseErrorHandler errorHandler) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
	}
	
	/**
	 * Constructor used by InfocusBaseProvider. Because it asks for version 3, a database already
	 * at 1 or 2 goes through onUpgrade on its first open.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION_THREE);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		//create table
		String Create_table_phone_info = "CREATE TABLE infocus_phone_info(_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,phone_account text,phone_password text,phone_telnumber integer,phone_email text);";
		
		// phone_number and watch_jid are already part of the table here. onUpgrade adds the same
		// two columns to older databases, so new and upgraded schemas end up with the same column
		// set.
		String Create_table_watch_info = "CREATE TABLE infocus_watch_info(_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				  +"phone_id text NOT NULL,watch_id text NOT NULL,watch_nickname text,phone_number text NOT NULL,watch_jid text NOT NULL);";

		String Create_table_electronic_fence = "CREATE TABLE infocus_electronic_fence(_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				  +"watch_id text NOT NULL,ef_name text,ef_data_type integer,ef_data text,"
				  +"ef_enterTime integer,ef_exitTime integer,ef_setter text,"
				  +"ef_effectiveDate int,ef_address text);";

		String Create_table_watch_attention_info = "CREATE TABLE infocus_watch_attention_info(_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				  +"watch_id text NOT NULL,attention_type int NOT NULL,"
				  +"attention_time text NOT NULL,attention_content text,attention_content_two text);";     

		String Create_table_state_info = "CREATE TABLE infocus_state_info(_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
				  +"state_mnc int NOT NULL,state_lac int NOT NULL,"
				  +"state_cell int NOT NULL,state_lat double NOT NULL,"
				  +"state_lon double NOT NULL,state_use_count int NOT NULL);"; 
		String Create_Index_phone_id = "CREATE INDEX idx_phone_id ON Infocus_phone_infor USING BTREE (_id);";
		// All statements share one try, so an exception skips the remaining statements. The error
		// is printed, not rethrown, so onCreate still returns normally.
		try {
			db.execSQL(Create_table_phone_info);
			db.execSQL(Create_table_watch_info);
			db.execSQL(Create_table_electronic_fence);   
			db.execSQL(Create_table_watch_attention_info);
			db.execSQL(Create_table_state_info);		
			db.execSQL(Create_table_family_member);
			db.execSQL(Create_Index_phone_id);
		}catch (Exception e) {
			System.out.println(e.getStackTrace());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("onUpgrade", "onUpgrade " + oldVersion + " to " + newVersion);
//版本升级时做处理
		switch (newVersion) {
		case DATABASE_VERSION_TWO:
			db.execSQL(Create_table_family_member);
			// SQLite requires a default when adding a NOT NULL column, so rows that already exist
			// get '0'.
			db.execSQL("ALTER TABLE infocus_watch_info ADD COLUMN phone_number text NOT NULL DEFAULT '0';");
			break;
			
		case DATABASE_VERSION_THREE:
			// Coming from 2, only watch_jid is missing. Coming from 1, the version-two steps run
			// first and then watch_jid is added. Any other starting version falls through with no
			// change.
			if (oldVersion == DATABASE_VERSION_TWO) {
				db.execSQL("ALTER TABLE infocus_watch_info ADD COLUMN watch_jid text NOT NULL DEFAULT '0';");				
			}else if(oldVersion == DATABASE_VERSION){
				db.execSQL(Create_table_family_member);
				db.execSQL("ALTER TABLE infocus_watch_info ADD COLUMN phone_number text NOT NULL DEFAULT '0';");
				db.execSQL("ALTER TABLE infocus_watch_info ADD COLUMN watch_jid text NOT NULL DEFAULT '0';");
			}
			
			break;
		default:
			break;		
		}
	}

}
