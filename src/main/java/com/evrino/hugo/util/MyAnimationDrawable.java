package com.evrino.hugo.util;

import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays an animation-list drawable into an ImageView frame by frame. The XML is read by hand, so
 * each frame's drawable is loaded only when it is shown, not all of them at once.
 */
public class MyAnimationDrawable {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Reads the items of the animation-list resId, runs onStart, shows each frame for its
     * duration and runs onComplete after the last one. The last frame stays in the view.
     * Callbacks and frames run on the main thread.
     */
    public static void animateRawManuallyFromXML(int resId, final ImageView imageView,
                                                 final Runnable onStart, final Runnable onComplete) {
        final List<int[]> frames = new ArrayList<int[]>(); // {drawable id, duration ms}
        XmlResourceParser parser = imageView.getContext().getResources().getXml(resId);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    int drawable = parser.getAttributeResourceValue(ANDROID_NS, "drawable", 0);
                    int duration = parser.getAttributeIntValue(ANDROID_NS, "duration", 0);
                    if (drawable != 0) {
                        frames.add(new int[]{drawable, duration});
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private int index = -1;

            @Override
            public void run() {
                if (index < 0 && onStart != null) {
                    onStart.run();
                }
                index++;
                if (index < frames.size()) {
                    imageView.setImageResource(frames.get(index)[0]);
                    handler.postDelayed(this, frames.get(index)[1]);
                } else if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }
}
