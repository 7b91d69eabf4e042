/*
 * Keeps a draggable overlay window with a live video view on screen while the service runs.
 * onCreate builds the window parameters, takes the shared SSUDPClient from Global, makes a Handler
 * for video-view messages and registers with EventBus. Each onStartCommand inflates the overlay
 * once (only with overlay permission), then applies voice and mic flags from the intent to the
 * video view. The service stops itself on a mute response, on EventBus codes 2 or 3, or on either
 * button. onDestroy detaches the overlay and unregisters.
 */
package com.evrino.hugo.look.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.look.MonitorActivity;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DensityUtil;
import com.evrino.hugo.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import www.glinkwin.com.glink.realvideo.SYWRealVideoViewGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

/**
 * <p>
 * 悬浮窗服务
 */

public class FloatingWindowService extends Service {
    private WindowManager windowManager;
    /**
     * Shared with FloatingOnTouchListener, which edits x and y in place and hands the same object
     * back to updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    private Handler handler;

    SSUDPClient mClient = null;
    /**
     * Created only in showFloatingWindow; stays null without overlay permission, which is why
     * initData, Event and the expand button check it.
     */
    SYWRealVideoViewGL mView = null;
    private RelativeLayout ry_video;
    private Button btn_delete;
    private ImageButton btn_expand;
    private RelativeLayout video_display;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("onCreate");
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        Log.d("悬浮窗", "Build.VERSION.SDK_INT" + Build.VERSION.SDK_INT);
        // API 26 and above take TYPE_APPLICATION_OVERLAY (they refuse TYPE_PHONE to apps); older
        // versions take the TYPE_PHONE branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // 调整悬浮窗显示的停靠位置为左侧置顶
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // NOT_FOCUSABLE keeps key input with the app behind; NOT_TOUCH_MODAL passes touches
        // outside the window through to it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置悬浮窗的宽高属性
        layoutParams.width = (int) (DensityUtil.getTruelyWidthPx(this) * 0.7);
        // The video view in showFloatingWindow is built with the same 70%-of-width and 168dp
        // sizes, so it fills the window.
        layoutParams.height = DensityUtil.dip2px(this, 168);
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        layoutParams.x = 0;
        layoutParams.y = 300;
        // The same client object is handed to the video view, so the overlay shows the stream of
        // the connection already held in Global.
        mClient = Global.getInstance().getSsudpClient();

        // Created on the thread running onCreate, so messageProcess runs on the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // The guard stops a second register call from throwing if this instance is already
        // subscribed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    private void messageProcess(Message msg) {
        Bundle data = msg.getData();
        String result = data.getString("result");
        switch (msg.what) {

            case 6:
                // Only message 6 is acted on; the result string from the message bundle is passed
                // to Constent.GET_MUTE_RESPONSE, and a return of 1 ends the service.
                if (Constent.GET_MUTE_RESPONSE(result) == 1) {
                    stopSelf();
                }
                break;

            default:
                break;
        }

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run before initData, which needs the mView created here.
        showFloatingWindow();
        initData(intent);
        // The superclass default asks the system to recreate the service after it is killed, which
        // is when initData gets a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void initData(Intent intent) {
        // Missing extras default to 0, and only the value 1 turns voice or mic on. A restart by the
        // system brings no intent, and without overlay permission there is no video view.
        if (intent == null || mView == null) return;
        int voice = intent.getIntExtra("voice", 0);
        int mic = intent.getIntExtra("mic", 0);
        if (voice == 1) {
            mView.enableVoice(true);
        }
        if (mic == 1) {
            mView.enableMicrophone(true);
        }


    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showFloatingWindow() {
        // Without overlay permission nothing is inflated, and the view fields stay null. A window
        // already shown is kept, so a second start adds no second one.
        if (Settings.canDrawOverlays(this) && video_display == null) {
            video_display = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.video_display, null);
            ry_video = (RelativeLayout) video_display.findViewById(R.id.ry_video);
            btn_delete = (Button) video_display.findViewById(R.id.btn_delete);
            btn_expand = (ImageButton) video_display.findViewById(R.id.btn_expand);
            mView = new SYWRealVideoViewGL(this, handler, mClient, (int) (DensityUtil.getTruelyWidthPx(this) * 0.7), DensityUtil.dip2px(this, 168), 0);
            // Index 0 places the video first in ry_video, so the buttons inflated with the layout
            // draw over it.
            ry_video.addView(mView, 0);
            // The window is added before listeners are set; the touch listener needs the view to
            // be attached for updateViewLayout to succeed.
            windowManager.addView(video_display, layoutParams);
            // 设置监听浮动窗口的触摸移动
            video_display.setOnTouchListener(new FloatingOnTouchListener());
            btn_delete.setOnClickListener(new MyOnClickListener());
            btn_expand.setOnClickListener(new MyOnClickListener());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
        // Removes the overlay before unregistering; if the window was never shown,
        // removeFloatingWindow returns at once.
        removeFloatingWindow();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Detaches the overlay, if showFloatingWindow added one.
     */
    private void removeFloatingWindow() {
        if (video_display == null) return;
        // Inner children are cleared first so the video view is detached from ry_video before the
        // root leaves the window manager.
        ry_video.removeAllViews();
        video_display.removeAllViews();
        windowManager.removeView(video_display);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MessageEvent msg) {
        // Codes 2 and 3 lead to the same result: the service stops, but only when a video view
        // exists.
        if (msg.getMessage().getCode() == 2) {
            if (mView != null) {
                stopSelf();
            }
        } else if (msg.getMessage().getCode() == 3) {
            if (mView != null) {
                stopSelf();
            }
        }
    }

    /**
     * 监听浮动窗口的触摸移动
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        /**
         * Last raw screen position seen, so each move applies only the step since the previous
         * event.
         */
        private int x;
        private int y;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    // Example: down at (100, 500), move to (130, 480) gives movedX 30, movedY -20,
                    // so a window at (0, 300) goes to (30, 280).
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    Log.d("悬浮窗", "movedX = " + movedX + ", movedY =" + movedY);
                    x = nowX;
                    y = nowY;
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;
                    // 更新悬浮窗位置
                    windowManager.updateViewLayout(view, layoutParams);
                    break;

                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling also
            // runs.
            return false;
        }
    }

    private class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_delete:
                    stopSelf();
                    break;
                case R.id.btn_expand:
                    // stopSelf only requests the stop; onDestroy runs later, so the launch below
                    // still reads voice and mic from the live mView.
                    if (mView != null) {
                        stopSelf();
                    }
                    Intent intent = new Intent();
                    intent.setClass(FloatingWindowService.this, MonitorActivity.class);
                    // Needed because the activity is started from a service context, which has no
                    // task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Uses the same "voice" and "mic" extra keys that initData reads, so the
                    // activity receives the overlay's current audio state.
                    intent.putExtra("voice", mView.getEnable_voice());
                    intent.putExtra("mic", mView.getEnable_mic());
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    }

}
