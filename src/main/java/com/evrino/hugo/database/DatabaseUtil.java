/*
 * Holds the database file name and version used to open DatabaseHelper, plus a helper that doubles
 * single quotes so text can sit inside an SQL string literal.
 */
package com.evrino.hugo.database;

import android.content.Context;

public class DatabaseUtil {
    private static String tag = "DatabaseUitl";

    private static String DATABASE_PATH = "/data/data/com.evrino.robot/databases/";
    public static String localDB = "smartrobot.db";

    public static int localDBVersion = 1;
    
    private Context context;
	   /**
	    * For example "it's" becomes "it''s"; a null input throws NullPointerException.
	    */
	   public static String CheckString(String str){
	        if(str.indexOf("'")!=-1){
	            str=str.replace("'","''");
	        }
	        return str;
	}

    public DatabaseUtil(Context context){
        this.context = context;
    }

}
