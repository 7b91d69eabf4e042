package com.evrino.hugo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round countdown on the "sending Wi-Fi settings" page. startProgress runs it for
 * TOTAL_SECONDS: the ring fills once a second and the seconds left show in the middle. When the
 * time is up the robot has not answered, and the listener's onProgressEnd ends the wait.
 * clearProgress stops and empties it without calling the listener.
 */
public class VoiceConnectRoundProgressBar extends View {

    /** How long the robot is given to answer the Wi-Fi setup. */
    private static final int TOTAL_SECONDS = 90;

    public interface progressEnd {
        void onProgressEnd();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private progressEnd listener;
    private int progress = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            progress++;
            invalidate();
            if (progress >= TOTAL_SECONDS) {
                if (listener != null) {
                    listener.onProgressEnd();
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public VoiceConnectRoundProgressBar(Context context) {
        this(context, null);
    }

    public VoiceConnectRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8 * density);
        ringPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8 * density);
        progressPaint.setColor(Color.parseColor("#3BA99B"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * density);
        textPaint.setColor(Color.parseColor("#333333"));
    }

    public void setListener(progressEnd listener) {
        this.listener = listener;
    }

    public void startProgress() {
        handler.removeCallbacks(tick);
        progress = 0;
        invalidate();
        handler.postDelayed(tick, 1000);
    }

    public void clearProgress() {
        handler.removeCallbacks(tick);
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = ringPaint.getStrokeWidth() / 2;
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2 + half;
        float top = (getHeight() - side) / 2 + half;
        oval.set(left, top, left + side - 2 * half, top + side - 2 * half);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        canvas.drawArc(oval, -90, 360f * progress / TOTAL_SECONDS, false, progressPaint);
        float baseline = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText((TOTAL_SECONDS - progress) + "s", oval.centerX(), baseline, textPaint);
    }
}
