/*
 * Animates a listening indicator only between open() and close(). A runnable reposts itself each
 * frame, advancing a phase and invalidating. onDraw then draws three sine waves of falling height
 * and opacity from that phase, or a flat line when closed. mOpen is the one flag that both the
 * tick and onDraw read, so clearing it ends the loop even when a tick is already queued.
 */
package com.evrino.hugo.look.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The listening indicator of the voice screen: moving waves while listening is open, a flat line
 * when it is closed.
 */
public class WaveView extends View {

    /**
     * About 25 frames per second.
     */
    private static final int FRAME_MS = 40;
    private static final int WAVES = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mOpen = false;
    private float mPhase = 0f;

    /**
     * Each run adds 0.25 rad to the phase, so the waves drift one full cycle in about 25 frames
     * (2π / 0.25 ≈ 25), roughly a second at 40 ms per frame; once mOpen is false it returns
     * without reposting.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mOpen) {
                return;
            }
            mPhase += 0.25f;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.parseColor("#31C4F3"));
    }

    /**
     * Starts the waves.
     */
    public void open() {
        // Without this guard a second open() would start a second tick chain and double the drift
        // speed.
        if (mOpen) {
            return;
        }
        mOpen = true;
        // Drops any leftover tick so exactly one chain runs.
        removeCallbacks(mTick);
        post(mTick);
    }

    /**
     * Stops the waves and shows a flat line.
     */
    public void close() {
        mOpen = false;
        removeCallbacks(mTick);
        // Redraws so the flat line replaces the last wave frame.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the reposting loop once the view leaves the window.
        removeCallbacks(mTick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float mid = getHeight() / 2f;
        if (!mOpen) {
            mPaint.setAlpha(255);
            canvas.drawLine(0, mid, width, mid, mPaint);
            return;
        }
        for (int w = 0; w < WAVES; w++) {
            // With mid 50 the amplitudes are 40, 20 and about 13.3, and the alphas 255, 127 and 85
            // by integer division.
            float amplitude = mid * 0.8f / (w + 1);
            mPaint.setAlpha(255 / (w + 1));
            mPath.reset();
            // Samples every 4 px, so the last point may fall up to 3 px short of the right edge.
            for (int x = 0; x <= width; x += 4) {
                // Two full sine periods span the width; max(width, 1) avoids dividing by zero
                // before layout, and adding w shifts each wave by one radian.
                double angle = 2 * Math.PI * x / Math.max(width, 1) * 2 + mPhase + w;
                float y = (float) (mid + amplitude * Math.sin(angle));
                if (x == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            canvas.drawPath(mPath, mPaint);
        }
    }
}
