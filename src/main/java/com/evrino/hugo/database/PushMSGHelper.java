package com.evrino.hugo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the robots' push messages (alarms) from the pushmsg table that DatabaseHelper creates.
 * Like DeviceHelper, each call closes the database at its end: use one instance per call.
 */
public class PushMSGHelper {
	private DatabaseHelper localDBHelper;
	private SQLiteDatabase db;

	public PushMSGHelper(Context context){
		localDBHelper = new DatabaseHelper(context,
				DatabaseUtil.localDB, null, DatabaseUtil.localDBVersion);
		db = localDBHelper.getWritableDatabase();
	}

	/**
	 * The messages of one robot, oldest first. Each map holds every column by name, all values as
	 * text ("date" is the message time in seconds).
	 */
	public List<Map<String , Object>> getPushMsgList(String strcid){
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		synchronized (this){
			Cursor cursor = db.query("pushmsg", null, "cid = ?", new String[]{String.valueOf(strcid)}, null, null, "date");
			String[] columns = cursor.getColumnNames();
			while(cursor.moveToNext()){
				Map<String , Object> item = new HashMap<String, Object>();
				for (int i = 0; i < columns.length; i++) {
					item.put(columns[i], cursor.getString(i));
				}
				list.add(item);
			}
			cursor.close();
			Close();
			return list;
		}
	}

	public void Close(){
		try{
			if(null!=localDBHelper){
				localDBHelper.close();
			}
			if(null!=db){
				db.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
