package com.evrino.hugo.util;

/**
 * Holds the app status that BaseActivity and BaseAppCompatActivity check. It starts as
 * STATUS_FORCE_KILLED, so a screen that Android restores in a new process restarts the app
 * through HelloActivity, the only screen that sets STATUS_NORMAL.
 */
public class AppStatusManager {
    private static AppStatusManager instance;
    private int appStatus = AppStatusConstant.STATUS_FORCE_KILLED;

    public static synchronized AppStatusManager getInstance() {
        if (instance == null) {
            instance = new AppStatusManager();
        }
        return instance;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}
