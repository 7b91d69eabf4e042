/*
 * Creates the app's SQLite schema when the database file is first made: tables for word lists and
 * plans, search and listening history, favourites, push messages, devices, speech records and
 * device-to-phone bindings. onUpgrade does nothing, so raising the version number leaves existing
 * tables as they are, and columns added here only appear on a fresh install. DeviceHelper and
 * UserHelper open this helper with the name and version held in DatabaseUtil.
 */
package com.evrino.hugo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept public with the context passed at construction.
	 */
	public Context context = null;
	
	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each statement uses "if not exists", so running it against a file that already has the
		// table is harmless.
		db.execSQL("create table if not exists tbl_words_search_history " +
				"(id integer primary key autoincrement," +
				"searchwords text not null );");
		db.execSQL("create table if not exists tbl_words " + 
				"(id integer primary key autoincrement, " + 
				"grade text not null, " + 
				"version text not null," + 
				"title text not null, " +
				"book text not null, " +
				"unit text not null, " +
				"english text not null, " +
				"chinese text not null );");
		db.execSQL("CREATE TABLE IF NOT EXISTS tbl_wordsplan " + "(id integer primary key autoincrement, " + 
				"grade text not null, " + 
				"version text not null," + 
				"title text not null, " +
				"book text not null, " +
				"unit text not null, " +
				"english text not null, " +
				"chinese text not null);");
		db.execSQL("create table if not exists tbl_history " + 
				"(id integer primary key autoincrement, " +
				"grade text not null, " +
				"version text not null," + 
				"title text not null, " + 
				"book text not null );");
		db.execSQL("create table if not exists tbl_listen_search_history " + 
				"(id integer primary key autoincrement," +
				"searchwords text not null," +
				"type integer not null);");
		db.execSQL("create table if not exists tbl_listen_my_favourite" +
				"(id integer primary key autoincrement," +
				"trackid text not null," +
				"name text not null, " +
				"url text not null, " +
				"type integer not null, " +
				"icon text, " +
				"albumflag integer default 0 " +
				");");
		// Push messages are keyed by the integer date, so two messages with the same date value
		// collide on insert.
		db.execSQL("create table if not exists pushmsg " + 
				"(date INTEGER PRIMARY KEY," + 
				"cid TEXT," + 
				"filedate INTEGER," + 
				"read INTEGER," + 
				"isdown INTEGER," + 
				"isdel INTEGER," +
				"type INTEGER," +
				"vaddr INTEGER," + 
				"msgText TEXT," + 
				"imageName TEXT," + 
				"videoName TEXT" +
				");");
		// strcid is the primary key, so inserting a device whose strcid already exists throws a
		// constraint exception from execSQL.
		db.execSQL("CREATE TABLE IF NOT EXISTS device (strcid TEXT PRIMARY KEY," + 
				"name TEXT," + 
				"pwd TEXT," + 
				"ip INTEGER," +
				"port INTEGER," +
				"maxQp INTEGER," + 
				"minQp INTEGER," +
				"fps INTEGER," +
				"quality INTEGER," +
				"routate INTEGER," +
				"msgid INTEGER," +
				"devtype INTEGER," +
				"bkimage TEXT," +
				"conuuid TEXT," +
				"robotSN TEXT, " +
				"softVersion INTEGER, " +
				"modelVersion TEXT" +
				");");
		
		db.execSQL("create table if not exists tbl_speachs (id integer primary key autoincrement, " + 
				"strcid text not null, " + 
				"speach text not null,date text not null);");
		
		// The composite key allows one row per device and phone pair; the bindType and version
		// defaults of 0 are what the insert that omits bindType relies on.
		db.execSQL("create table if not exists device_phone " + 
				"(strcid text not null," +
				" phone text not null," +
				" bindType integer default 0," +
				" version integer default 0," +
				" primary key(strcid, phone) );");
	}

	/**
	 * Left empty: any version change keeps the old schema and data untouched.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
