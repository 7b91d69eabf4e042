package com.evrino.hugo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the Wi-Fi setup steps. The steps are switched by the code only (setCurrentItem),
 * so swiping is turned off: a swipe must not lead to the sending, failure or success page.
 */
public class VoiceConnectCustomViewPager extends ViewPager {

    public VoiceConnectCustomViewPager(Context context) {
        super(context);
    }

    public VoiceConnectCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
