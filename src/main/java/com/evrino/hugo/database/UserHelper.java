/*
 * Keeps the device_phone bindings between a device strcid and a phone, the phone being the default
 * user's "username" elsewhere in this code. The two InsertUpdataUser overloads insert or update a
 * binding, tagging new rows with Constent.ROBOT_FLAG_24_ZH or ROBOT_FLAG_BELOW_24_ZH respectively.
 * As in DeviceHelper, each instance opens the database in its constructor and closes it at the end
 * of every method except getDeviceVersion. getDevicesItem feeds DeviceHelper.getDevices, and
 * initOldDeviceData creates a binding for every stored device.
 */
package com.evrino.hugo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserHelper {
	private DatabaseHelper localDBHelper;
	private SQLiteDatabase db;
	private Context context;
	public UserHelper(Context context){
		localDBHelper = new DatabaseHelper(context,
				DatabaseUtil.localDB, null, DatabaseUtil.localDBVersion);
		db = localDBHelper.getWritableDatabase();
		this.context = context;
	}

	public void deleteNewDevicePhone(){
		// The constant is joined into the SQL text rather than bound; every binding with that
		// version is removed, across all devices and phones.
		String sql = "delete from device_phone where version = "+Constent.ROBOT_FLAG_24_ZH+";";
		synchronized (this){
			db.beginTransaction();
			try{
				db.execSQL(sql);
				db.setTransactionSuccessful();
			}
			finally{
				db.endTransaction();
			}
			Close();
		}
	}

	/**
	 * Returns 0 when a new row is inserted and 1 when an existing one is updated; a count of 2
	 * from case-insensitive LIKE matches is also forced to 1.
	 */
	public int InsertUpdataUser(String strcid, String phone, int bindType){
		int ans = 0;
		String countSql = "select count(*) from device_phone where strcid like ? and phone like ?;";
		String sql="INSERT INTO device_phone ('strcid','phone','bindType','version') VALUES (?,?,?,?)";
		Object[] args = {strcid, phone, bindType, Constent.ROBOT_FLAG_24_ZH};
		synchronized (this){
			db.beginTransaction();
			try{
				// The count and the write share one transaction on this connection, so the check
				// and the insert or update commit together.
				Cursor cursor = db.rawQuery(countSql, new String[]{String.valueOf(strcid), String.valueOf(phone)});
				while(cursor.moveToNext()){
					ans = cursor.getInt(0);
				}
				cursor.close();
				if(ans>0){
					sql = "update device_phone set bindType = ?, version = ? where strcid like ? and phone like ?;";
					args = new Object[]{bindType, Constent.ROBOT_FLAG_24_ZH, strcid, phone};
					ans = 1;
				}
				db.execSQL(sql, args);
				db.setTransactionSuccessful();
			}
			finally{
				db.endTransaction();
			}
			Close();
			return ans;
		}
	}

    public void InsertUpdataUser(String strcid, String phone){
        String countSql = "select count(*) from device_phone where strcid like ? and phone like ?;";
        // bindType is omitted, so the schema default of 0 applies.
        String sql="INSERT INTO device_phone ('strcid','phone','version') VALUES (?,?,?)";
        Object[] args = {strcid, phone, Constent.ROBOT_FLAG_BELOW_24_ZH};
        synchronized (this){
            db.beginTransaction();
            try{
                Cursor cursor = db.rawQuery(countSql, new String[]{String.valueOf(strcid), String.valueOf(phone)});
                int ans = 0;
                while(cursor.moveToNext()){
                    ans = cursor.getInt(0);
                }
                cursor.close();
                if(ans>0){
                    // On an existing row only bindType is reset to 0; its version keeps whatever
                    // value it had.
                    sql = "update device_phone set bindType = 0 where strcid like ? and phone like ?;";
                    args = new Object[]{strcid, phone};
                }
                db.execSQL(sql, args);
                db.setTransactionSuccessful();
            }
            finally{
                db.endTransaction();
            }
            Close();
        }
    }
	public void DeleteUser(String strcid, String phone) {
		String sql = "delete from device_phone where strcid like ? and phone like ?;";
        synchronized (this){
            db.beginTransaction();
            try{
                db.execSQL(sql, new Object[]{strcid, phone});
                db.setTransactionSuccessful();
            }
            finally{
                db.endTransaction();
            }
            Close();
        }
	}
	public List<String> getDevicesItem(String phone){
		List<String> list = new ArrayList<>();
		String[] ts={"strcid"};
		String[] items={"*"};
        // Phone matching uses LIKE, so ASCII case differences still match; each strcid found is
        // also printed to standard output.
        Cursor cursor = db.query("device_phone", items, "phone like ?", new String[]{String.valueOf(phone)}, null, null, null);
        while(cursor.moveToNext()){
			list.add(cursor.getString(cursor.getColumnIndex(ts[0])));
			System.out.println(cursor.getString(cursor.getColumnIndex(ts[0])));
        }
        cursor.close();
        Close();
		return list;
	}

	public void initOldDeviceData(){
		// getAllDevices closes that DeviceHelper's connection before returning.
		DeviceHelper mDeviceDb = new DeviceHelper(context);
		List<Map<String , Object>> listitem = mDeviceDb.getAllDevices();
		for(int i=0;i<listitem.size();i++) {
			// A default user must exist here or get is called on null. A fresh UserHelper is made
			// for each row because InsertUpdataUser closes the instance it runs on.
			new UserHelper(context).InsertUpdataUser((String) listitem.get(i).get("strcid"), DataUtils.getDefaultUser(context).get("username"));
		}
		Close();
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

	public int getDeviceVersion(String strcid, String phone){
		// -1 means no binding row; this method does not call Close, so the caller must.
		int version = -1;
		String sql = "select version from device_phone where strcid like ? and phone like ?;";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(strcid), String.valueOf(phone)});
		while(cursor.moveToNext()){
			version = cursor.getInt(0);
		}
		cursor.close();
		return version;
	}
}
