package com.evrino.hugo.util;

import android.content.Context;

/** Screen measures used to size list rows. */
public class FileController {
    private static FileController instance;

    public static synchronized FileController getInstance() {
        if (instance == null) {
            instance = new FileController();
        }
        return instance;
    }

    /** The height in pixels the app may use. */
    public int ScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
