package com.evrino.hugo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under the countdown of the Wi-Fi setup: once started, the lit dot moves along
 * the row to show that sending goes on. It moves only while the view is on screen.
 */
public class DottedProgressBar extends View {

    private static final int DOTS = 5;
    private static final long STEP_MS = 300;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint litPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int active = 0;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            active = (active + 1) % DOTS;
            invalidate();
            postDelayed(this, STEP_MS);
        }
    };

    public DottedProgressBar(Context context) {
        this(context, null);
    }

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.parseColor("#DDDDDD"));
        litPaint.setColor(Color.parseColor("#3BA99B"));
    }

    public void startProgress() {
        removeCallbacks(step);
        active = 0;
        invalidate();
        postDelayed(step, STEP_MS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (float) getWidth() / DOTS;
        float radius = Math.min(cell, getHeight()) / 4;
        for (int i = 0; i < DOTS; i++) {
            canvas.drawCircle(cell * i + cell / 2, getHeight() / 2f, radius, i == active ? litPaint : dimPaint);
        }
    }
}
