package com.evrino.hugo.util;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's own version, as the manifest declares it. */
public class APPVersionUtil {

    /** The package's versionName, or "" when the package manager does not know it. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
