/*
 * Exposes the app's SQLite tables through a ContentProvider. Each call hands its URI, plus any
 * selection, to AnalyzeProviderUri to get a table name and where clause. It checks that table
 * against a fixed allow-list, then runs the matching SQLiteDatabase operation through the DBHelper
 * made in onCreate. Inserts, updates and deletes that change at least one row notify observers of
 * the URI the caller passed.
 */
package com.zenrivo.watchcontrol.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.zenrivo.watchcontrol.provider.sql.AnalyzeProviderUri;
import com.zenrivo.watchcontrol.provider.sql.DBHelper;
import com.zenrivo.watchcontrol.provider.sql.ProviderCommonAttribute;

public class InfocusBaseProvider extends ContentProvider {

	/**
	 * Allow-list used by checkTable. It holds the same six names as the tables DBHelper creates,
	 * so a URI that names anything else is refused before any SQL is built.
	 */
	private static final Set<String> TABLES = new HashSet<String>(Arrays.asList(
			ProviderCommonAttribute.TAB_NAME_PHONE_INFO,
			ProviderCommonAttribute.TAB_NAME_WATCH_INFO,
			ProviderCommonAttribute.TAB_NAME_ELECTRONIC_FENCE,
			ProviderCommonAttribute.TAB_NAME_WATCH_ATTENTION_INFO,
			ProviderCommonAttribute.TAB_NAME_FAMILY_MEMBER,
			ProviderCommonAttribute.TAB_NAME_STATE_INFO));

	/**
	 * Created once in onCreate and shared by every call. SQLiteOpenHelper opens the database
	 * lazily, on the first getReadableDatabase or getWritableDatabase.
	 */
	DBHelper mDbHelper;
	@Override
	public boolean onCreate() {
		mDbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		AnalyzeProviderUri args = new AnalyzeProviderUri(uri, selection,
				selectionArgs);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(checkTable(args.table_name));
		// Strict mode makes the builder check the selection so it cannot reach outside the where
		// clause it wraps.
		qb.setStrict(true);
		Cursor c = qb.query(db, projection, args.where, args.args, null,
				null, sortOrder);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		AnalyzeProviderUri apuri = new AnalyzeProviderUri(uri, null, null);
		// If parsing yields no where clause, the type is a collection; for a table of
		// infocus_watch_info this gives vnd.android.cursor.dir/infocus_watch_info. Otherwise it is
		// vnd.android.cursor.item/ with the table name.
		return TextUtils.isEmpty(apuri.where) ? "vnd.android.cursor.dir/" + apuri.table_name
				: "vnd.android.cursor.item/" + apuri.table_name;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		AnalyzeProviderUri apuri = new AnalyzeProviderUri(uri);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// db.insert returns the new row id, or -1 on failure, so only a successful insert
		// notifies. The caller's URI is returned as given, without the new id appended.
		if (db.insert(checkTable(apuri.table_name), null, values) > 0) {
			sendNotify(uri);
		}
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		AnalyzeProviderUri apuri = new AnalyzeProviderUri(uri, selection,
				selectionArgs);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = db.delete(checkTable(apuri.table_name), apuri.where, apuri.args);
		
		// Observers hear only about real changes, so a delete that matches no rows sends no
		// notification.
		if(count > 0){
			sendNotify(uri);
		}
		
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		AnalyzeProviderUri apuri = new AnalyzeProviderUri(uri, selection,
				selectionArgs);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = db.update(checkTable(apuri.table_name), values, apuri.where, apuri.args);
		
		if(count > 0){
			sendNotify(uri);
		}
		
		return count;
	}
	
	private void sendNotify(Uri uri){
		getContext().getContentResolver().notifyChange(uri, null); 
	}

	/**
	 * Throws IllegalArgumentException for a null or unlisted name, so a bad URI fails before the
	 * database is touched.
	 */
	private static String checkTable(String table) {
		if (table == null || !TABLES.contains(table)) {
			throw new IllegalArgumentException("Unknown table: " + table);
		}
		return table;
	}

}
