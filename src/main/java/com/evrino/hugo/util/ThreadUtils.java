package com.evrino.hugo.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    /** Runs r now when called on the handler's thread, else posts it there. */
    public static void runOnUIThread(Handler handler, Runnable r) {
        if (Looper.myLooper() == handler.getLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
