/*
 * Reads and writes the device table through a DatabaseHelper opened in the constructor. Every
 * public query or update method ends by calling Close, which shuts both the helper and the
 * database, so an instance serves one call; a second call on the same instance would hit a closed
 * database. Writes run in a transaction inside synchronized(this), which only orders calls on the
 * same instance. getDevices narrows the table to the strcids that UserHelper binds to the default
 * user's "username", while getAllDevices returns every row.
 */
package com.evrino.hugo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrino.hugo.util.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import www.glinkwin.com.glink.common.FilePathManager;

public class DeviceHelper {
	private DatabaseHelper localDBHelper;
	private SQLiteDatabase db;
	private Context context;
	public DeviceHelper(Context context){
		localDBHelper = new DatabaseHelper(context,
				DatabaseUtil.localDB, null, DatabaseUtil.localDBVersion);
		// getWritableDatabase creates the file and runs DatabaseHelper.onCreate on first use.
		db = localDBHelper.getWritableDatabase();
		this.context = context;
	}
	
	/**
	 * Fills every column except softVersion and modelVersion, which stay null until UpdateVersion;
	 * a duplicate strcid makes execSQL throw.
	 */
	public void InsertDevice(String strcid,
			String name,
			String pwd,
			int ip,
			int port,
			int maxQp,
			int minQp,
			int fps,
			int quality,
			int routate,
			int msgid,
			int devtype,
			String bkimage,
			String conuuid,
			 String robotSN){
		String sql="INSERT INTO device ('strcid','name','pwd','ip','port','maxQp','minQp','fps','quality','routate','msgid','devtype','bkimage','conuuid','robotSN') VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Object[] args = {strcid,name,pwd,ip,port,maxQp,minQp,fps,quality,routate,msgid,devtype,bkimage,conuuid,robotSN};
        // The lock is this instance, so separate DeviceHelper objects, each with its own
        // connection, are not ordered by it.
        synchronized (this){
            db.beginTransaction();
            try{
                db.execSQL(sql, args);
                db.setTransactionSuccessful();
            }
            finally{
                db.endTransaction();
            }
            // Closing here makes this instance unusable for later calls.
            Close();
        }

	}
	
	/**
	 * Same insert without robotSN, so that column stays null.
	 */
	public void InsertDevice(String strcid,
			String name,
			String pwd,
			int ip,
			int port,
			int maxQp,
			int minQp,
			int fps,
			int quality,
			int routate,
			int msgid,
			int devtype,
			String bkimage,
			String conuuid){
		String sql="INSERT INTO device ('strcid','name','pwd','ip','port','maxQp','minQp','fps','quality','routate','msgid','devtype','bkimage','conuuid') VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Object[] args = {strcid,name,pwd,ip,port,maxQp,minQp,fps,quality,routate,msgid,devtype,bkimage,conuuid};
        synchronized (this){
            db.beginTransaction();
            try{
                db.execSQL(sql, args);
                db.setTransactionSuccessful();
            }
            finally{
                db.endTransaction();
            }
            Close();
        }

	}
	public void UpdatePWD(String strcid, String pwd){
        // An unknown strcid changes no row and raises no error.
        String sql = "update device set pwd = ? where strcid = ? ;";
        synchronized (this){
            db.beginTransaction();
            try{
                db.execSQL(sql, new Object[]{pwd, strcid});
                db.setTransactionSuccessful();
            }
            finally{
                db.endTransaction();
            }
            Close();
        }
	}

	public void UpdatePWD(String strcid, String pwd, String robotSN){
		FilePathManager filePathManager = FilePathManager.getInstance();
		// The user path is set up for this strcid before the update runs, whether or not a
		// matching row exists.
		filePathManager.initUsrPath(strcid);
		String sql = "update device set pwd = ?, robotSN = ? where strcid = ? ;";
		synchronized (this){
			db.beginTransaction();
			try{
				db.execSQL(sql, new Object[]{pwd, robotSN, strcid});
				db.setTransactionSuccessful();
			}
			finally{
				db.endTransaction();
			}
			Close();
		}
	}

	public void DeleteDevice(String strcid) {
		// With LIKE, ASCII letters match regardless of case, and a strcid containing % or _ can
		// match and delete several rows.
		String sql = "delete from device where strcid like ?;";
        synchronized (this){
            db.beginTransaction();
            try{
                db.execSQL(sql, new Object[]{strcid});
                db.setTransactionSuccessful();
            }
            finally{
                db.endTransaction();
            }
            Close();
        }

	}
	public Map<String , Object> getDevicesItem(String strcid){
		Map<String , Object> item = new HashMap<String, Object>();
		String[] ts={"strcid","name","pwd","conuuid","msgid","robotSN"};
		String[] items={"*"};
        // This read runs outside the synchronized block and outside any transaction.
        Cursor cursor = db.query("device", items, "strcid like ?", new String[]{String.valueOf(strcid)}, null, null, null);
        // The result of moveToNext is ignored; with no matching row the cursor stays before the
        // first row and the getString calls throw.
        cursor.moveToNext();
        for (int i = 0; i < ts.length; i++) {
        	// Every value is read as a string, so an integer msgid of 5 comes back as "5".
        	item.put(ts[i], cursor.getString(cursor.getColumnIndex(ts[i])));
        }
        cursor.close();
        Close();
		return item;
	}
	
	public int  getDevicesCount(String strcid){
		int ans=0;
		String sql = "select count(*) from device where strcid like ?;";
        synchronized (this){
            db.beginTransaction();
            try{
                Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(strcid)});
                // count(*) returns exactly one row, so the loop runs once and ans holds the count.
                while(cursor.moveToNext()){
                    ans = cursor.getInt(0);
                }
                cursor.close();
                db.setTransactionSuccessful();
            }
            finally{
                db.endTransaction();
            }
            Close();
            return ans;
        }

	}
	
	public List<Map<String , Object>> getDevices(){
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
        synchronized (this){

            String[] ts={"strcid","name","pwd","conuuid","msgid","robotSN"};
            String[] items={"*"};
            List<String> users = new ArrayList<>();
            // With no default user the strcid list stays empty and an empty list is returned; the
            // UserHelper opens and closes its own connection.
            if(DataUtils.getDefaultUser(context)!=null) {
                UserHelper mUserDb = new UserHelper(context);
                users = mUserDb.getDevicesItem(DataUtils.getDefaultUser(context).get("username"));
            }
            for(int i=0;i<users.size();i++) {
                // Exact "=" matching is used here, unlike the LIKE lookups elsewhere; a bound
                // strcid with no device row adds nothing.
                Cursor cursor = db.query("device", items, "strcid = ?", new String[]{users.get(i)}, null, null, null);
                while (cursor.moveToNext()) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    for (int j = 0; j < ts.length; j++) {
                        item.put(ts[j], cursor.getString(cursor.getColumnIndex(ts[j])));
                    }
                    list.add(item);
                }
                cursor.close();
            }

            // Prints every key and value of each result to standard output.
            for(int i=0;i<list.size();i++) {
                Set set = list.get(i).keySet();
                for(Object key:set){
                    // the stored password is masked in the output
                    System.out.println("key:" + key + "-------------value:" + ("pwd".equals(key) ? "***" : list.get(i).get(key)));
                }
            }
            Close();
            return list;
        }
	}

	public List<Map<String , Object>> getAllDevices(){
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		synchronized (this){
			String[] ts={"strcid","name","pwd","conuuid","msgid","robotSN"};
			String[] items={"*"};
			// No selection, so devices are returned regardless of which user they are bound to;
			// UserHelper.initOldDeviceData builds bindings from this.
			Cursor cursor = db.query("device", items, null, null, null, null, null);
			while(cursor.moveToNext()){
				Map<String , Object> item = new HashMap<String, Object>();
				for (int i = 0; i < ts.length; i++) {
					item.put(ts[i], cursor.getString(cursor.getColumnIndex(ts[i])));
				}
				list.add(item);
			}
			cursor.close();
			Close();
			return list;
		}
	}

	public int getSoftVersion(String strcid){
		String[] items={"*"};
		Cursor cursor = db.query("device", items, "strcid like ?", new String[]{String.valueOf(strcid)}, null, null, null);
		int ver = 0;
		cursor.moveToNext();
		try {
			// With no matching row getInt throws; the catch turns that into a version of 0.
			ver = cursor.getInt(cursor.getColumnIndex("softVersion"));
		}catch (Exception e){
			e.printStackTrace();
			ver = 0;
		}
		cursor.close();
		Close();
		return ver;
	}

	public String getModelVersion(String strcid){
		String[] items={"*"};
		Cursor cursor = db.query("device", items, "strcid like ?", new String[]{String.valueOf(strcid)}, null, null, null);
		String ver = null;
		cursor.moveToNext();
		try {
			// A missing row lands in the catch and gives "", and a stored null is also turned into
			// "" on return.
			ver = cursor.getString(cursor.getColumnIndex("modelVersion"));
		}catch (Exception e){
			e.printStackTrace();
			ver = "";
		}
		cursor.close();
		Close();
		return ver==null?"":ver;
	}

	public void UpdateVersion(String strcid, int version, String model){
		// Matches strcid exactly, unlike the LIKE used by the reads above.
		String sql = "update device set softVersion = ?, modelVersion = ? where strcid = ? ;";
		synchronized (this){
			db.beginTransaction();
			try{
				db.execSQL(sql, new Object[]{version, model, strcid});
				db.setTransactionSuccessful();
			}
			finally{
				db.endTransaction();
			}
			Close();
		}
	}

	/**
	 * Closes the helper first and then the database handle; any exception is printed and not
	 * rethrown.
	 */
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
