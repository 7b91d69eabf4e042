/*
 * Paints a light-gray track over the whole view, then a teal fill from the left edge whose width
 * is proportional to mProcess. setProcess stores the value and invalidates the view, so onDraw
 * repaints with it.
 */
package com.evrino.hugo.look.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin horizontal bar showing a download's progress in percent.
 */
public class DownloadProcess extends View {

    private final Paint mTrack = new Paint();
    private final Paint mFill = new Paint();
    private int mProcess = 0;

    public DownloadProcess(Context context) {
        super(context);
        init();
    }

    public DownloadProcess(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTrack.setColor(Color.LTGRAY);
        mFill.setColor(Color.parseColor("#60D0C2"));
    }

    /**
     * Sets the progress, 0..100; values outside are clamped.
     */
    public void setProcess(int process) {
        // Example: 150 becomes 100 and -5 becomes 0.
        mProcess = Math.max(0, Math.min(100, process));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, mTrack);
        // Float division keeps fractional widths. At 37% of 200 px the fill ends at 74 px, and at
        // 50% of 101 px it ends at 50.5 px.
        canvas.drawRect(0, 0, width * mProcess / 100f, height, mFill);
    }
}
