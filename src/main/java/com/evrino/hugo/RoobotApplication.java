/*
 * Application class that turns on multidex, passes the application context to Global, and sets a
 * crash handler. The handler finishes every activity recorded in a static list, then ends the
 * process. Activities add and remove themselves from that list with the static methods.
 */
package com.evrino.hugo;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import java.util.LinkedList;
import java.util.List;

public class RoobotApplication extends MultiDexApplication {
    private RoobotApplication _instance;
    /**
     * Static, so it is shared by all screens. Entries leave it only through removeActivity,
     * because finishActivity finishes them but does not remove them.
     */
    private static List<Activity> activitiyList  = new LinkedList<Activity>();

    public RoobotApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance= this;
        Global.getInstance().setContext(getApplicationContext());
        // Becomes the handler for any thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so the secondary dex files are loadable before onCreate
        // runs.
        MultiDex.install(this);
    }

    /**
     * 加入Activity到队列
     * @param activity
     */
    public static void addActivity(Activity activity){
        System.out.println("add:"+activity.getComponentName());
        activitiyList.add(activity);
    }

    /**
     * finish队列内的Activity
     */
    public static void finishActivity(){
        System.out.println("销毁ActivityList");
        if(activitiyList!=null)
            System.out.println("activitiyList:"+activitiyList.size());
        // Calls finish on each recorded activity, in the order they were added.
        for(Activity ac:activitiyList){
            System.out.println("remove:"+ac.getComponentName());
            ac.finish();
        }
        if(activitiyList.size()==0)
            activitiyList.clear();
    }

    /**
     * remove activity
     * @param activity
     */
    public static void removeActivity(Activity activity){
        activitiyList.remove(activity);
    }

    public class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            throwable.printStackTrace();
            RoobotApplication.finishActivity();
            System.out.println("退出Application");
            // Exits with status 1 after the stack trace is printed and the activities are
            // finished.
            System.exit(1);
        }
    }
}
