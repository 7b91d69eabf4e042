/*
 * Shows a live video stream from a connected device and lets the user record, take photos, toggle
 * microphone and speaker, switch between 720P and 1080P, and send motor commands by dragging
 * across the screen. setUpView builds everything in a fixed order: a Handler, the shared
 * SSUDPClient, the video view that receives that Handler, click wiring, start-up options from the
 * launching Intent, then a once-per-second bit-rate display. Asynchronous results arrive as
 * numbered messages on the Handler and are dispatched in messageProcess, while an EventBus
 * subscription, active between onResume and onPause, closes the screen on a matching disconnect.
 * The needWindowView flag decides in onDestroy whether a floating-window service is started with
 * the current microphone and speaker states.
 */
package com.evrino.hugo.look;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.look.fragment.MoniterSetDialogFragment;
import com.evrino.hugo.look.fragment.RecordSetDialogFragment;
import com.evrino.hugo.look.service.FloatingWindowService;
import com.evrino.hugo.look.view.EasySwitcher;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.util.DensityUtil;
import com.evrino.hugo.util.MessageEvent;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class Monitor2Activity extends BaseActivity implements View.OnClickListener,MoniterSetDialogFragment.OnFragmentInteractionListener {
    Handler handler;

    private boolean isExit = false;
    SYWRealVideoViewGL mView;
    SSUDPClient mClient;
    FFmpeg decoder;
    private MediaPlayer shootMP;
    /**
     * Screen width and height in pixels, used as divisors that turn a drag distance into a
     * per-mille motor value; refreshed on every orientation change.
     */
    int total_x, total_y;
    //是否移动
    private boolean isMoveing,isDestroy=false;
    SYWMediaRecord fileRecord;
    private PowerManager.WakeLock wakeLock;
    private HeadsetReceiver headsetReceiver;
    /**
     * 1 asks onDestroy to start FloatingWindowService; any other value suppresses it. Set from
     * DataUtils in initView, replaced by onFragmentInteraction, and zeroed by the back button, the
     * title's left control, the file button, a disconnect event and the mute dialog.
     */
    private int needWindowView=0;

    /**
     * True while the recording timer should keep ticking; recordRunnable stops rescheduling itself
     * as soon as this turns false.
     */
    private boolean beginRecord;
    /**
     * Uptime in milliseconds at which the current recording began; the timer text is computed
     * against it.
     */
    private long mRecordStartTime;

    private IntentFilter mIntentFilter;
    private RelativeLayout ry_backgroud;
    private LinearLayout videoLayout, layout_left;
    private RelativeLayout hugo_monitor_title;
    private ImageView left_img, img_right;
    private TextView back_title;
    private ProgressBar pb_video;
    private ImageButton imageButtonRecord, imageButtonMic, imageButtonPlayback,
            imageButtonPhoto, imageButtonFile;
    private TextView mRecordingInfoTextView, hugo_monitor_date;
    private Switch hugo_monitor_on_off_switch;
    private RelativeLayout hugo_monitor_on_off_switch_container;
    private EasySwitcher mVideoFormatSwitcher;
    /**
     * Handles for the toolbar auto-hide timer and the bit-rate ticker, kept so they can be
     * cancelled on rotation, manual hide or destroy.
     */
    private Disposable Timerdisposable, Bitdisposable, Avgdisposable;
    private TextView tv_bitRate;
    RelativeLayout layoutVideoView;
    private RelativeLayout toolbar;
    private PowerManager powerManager;

    DisplayMetrics dm;
    //监听耳机状态
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Relies on the "state" extra of ACTION_HEADSET_PLUG: 0 means unplugged, so audio goes
            // to the speakerphone, and 1 means plugged, so the speakerphone is turned off and
            // audio goes to the headset. Intents without the extra, or with any other value, leave
            // routing unchanged.
            if (intent.hasExtra("state")) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (intent.getIntExtra("state", 0) == 0) {
                    audioManager.setSpeakerphoneOn(true);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    audioManager.setSpeakerphoneOn(false);

                }
            }
        }
    }



    /**
     * Only forwards to BaseActivity; the screen is built in the setUp* overrides below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void setUpContentView() {
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The metrics captured here become the initial total_x and total_y in initView, so they
        // must be read before initView runs.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setContentView(R.layout.activity_hugo_cam);
    }
    @Override
    protected void setUpView() {
        // Created first because initView hands this Handler to the video view; every message it
        // receives is routed to messageProcess.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // The order matters: initGlink must set mClient before initView builds the video view with
        // it, initView must bind the buttons before initEvent and initData use them, and
        // initBitRate reads both tv_bitRate and mView.
        initTitle();
        initGlink();
        initView();
        initEvent();
        initData();
        initMediaPlayer();
        initBroadCast();

        initBitRate();
    }

    /**
     * Every second, on the main thread, shows the bit rate accumulated by the video view since the
     * previous tick and resets it to zero, so each reading covers one second. The ticker disposes
     * itself on the first tick after isDestroy is set.
     */
    private void initBitRate() {
        Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Bitdisposable = d;
                    }

                    @Override
                    public void onNext(Long value) {
                        if (isDestroy && Bitdisposable != null) {
                            Bitdisposable.dispose();
                        } else {
                            // Rounds to one decimal place: a bitRate of 3.456 becomes
                            // Math.round(34.56) = 35, shown as 3.5.
                            tv_bitRate.setText(Math.round(mView.bitRate * 10) / 10.0f + "");
                            mView.bitRate = 0;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The receiver is registered here and unregistered in onDestroy, so speaker routing follows
     * headset changes for the whole life of the screen.
     */
    private void initBroadCast() {
        headsetReceiver = new HeadsetReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver,mIntentFilter);
    }



    private void enterPicInPic() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            Rational ratio = new Rational(10, 5);
            builder.setAspectRatio(ratio);
            enterPictureInPictureMode(builder.build());
        }
    }

    private void initTitle() {
        left_img = findViewById(R.id.left_img);
        layout_left = findViewById(R.id.layout_left);
        img_right = findViewById(R.id.img_right);
        back_title = findViewById(R.id.back_title);
        hugo_monitor_date = findViewById(R.id.hugo_monitor_date);
        // The date text is read once from Global at start-up and not refreshed afterwards.
        hugo_monitor_date.setText(Global.getInstance().getRobotTime());
        back_title.setText(getString(R.string.back));
        back_title.setVisibility(View.INVISIBLE);

        left_img.setVisibility(View.VISIBLE);
        img_right.setVisibility(View.VISIBLE);
    }


    private void initGlink() {
        // Uses the client held by Global instead of creating one, so the connection is shared with
        // the rest of the app and outlives this screen.
        mClient = Global.getInstance().getSsudpClient();
    }

    private void initView() {
        ry_backgroud = findViewById(R.id.ry_backgroud);
        videoLayout = findViewById(R.id.videoview_bottomtool_layout);
        layoutVideoView = findViewById(R.id.videoview);
        hugo_monitor_title = findViewById(R.id.hugo_monitor_title);
        hugo_monitor_on_off_switch_container = findViewById(R.id.hugo_monitor_on_off_switch_container);
        toolbar = findViewById(R.id.toolbar);

        //创建视频
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.provider.Settings.canDrawOverlays(this)){
            // Overlay permission is checked first; without it needWindowView stays 0, so no
            // floating window can be requested later.
            needWindowView = DataUtils.getPictureInPictureMode(this);
        }

        // Landscape gives the video view the full screen size, hides the title, goes full screen
        // and starts the 10-second toolbar auto-hide. Portrait keeps the title and status bar and
        // gives the video a fixed height of 210 dp.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hugo_monitor_title.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            mView = new SYWRealVideoViewGL(this,handler,mClient, DensityUtil.getWidthInPx(this),DensityUtil.getHeightInPx(this), needWindowView);
            hideStatusBar();
            ry_backgroud.setBackgroundResource(R.color.black);
            videoLayout.setBackgroundColor(getResources().getColor(R.color.half_transparent));
            videoLayout.setDividerDrawable(null);
            videoLayout.setPadding(DensityUtil.dip2px(this, 30), 0, DensityUtil.dip2px(this, 30), 0);
            timerCancelToorBar();

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showStatusBar();
            hugo_monitor_title.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            mView = new SYWRealVideoViewGL(this,handler,mClient, DensityUtil.getWidthInPx(this),DensityUtil.dip2px(this,210), needWindowView);
            ry_backgroud.setBackgroundResource(R.drawable.hugo_monitor_back_gradient);
        }

        //屏幕尺寸，用于换算拖动距离
        total_x = dm.widthPixels;
        total_y = dm.heightPixels;

        // Inserted at index 0 so the video sits beneath the other children of the video container.
        layoutVideoView.addView(mView, 0);
        hugo_monitor_on_off_switch = findViewById(R.id.hugo_monitor_on_off_switch);
        mVideoFormatSwitcher = findViewById(R.id.video_format_switcher);
        mRecordingInfoTextView = findViewById(R.id.mRecordingInfoTextView);
        //视频分辨率切换
        mVideoFormatSwitcher.setEasySwitcherCallback(mFormatSwitcherCallback);
        // The list order fixes the index meaning used everywhere else: 0 is 720P and 1 is 1080P,
        // matching the widths handled in messageProcess case 4 and the sizes sent in
        // mFormatSwitcherCallback.
        ArrayList<String> formatList = new ArrayList<>();
        formatList.add("720P");
        formatList.add("1080P");
        mVideoFormatSwitcher.initData(formatList);

        pb_video = findViewById(R.id.pb_video);
        imageButtonRecord = findViewById(R.id.imageButtonRecord);
        imageButtonMic = findViewById(R.id.imageButtonMic);
        imageButtonPlayback = findViewById(R.id.imageButtonPlayback);
        imageButtonPhoto = findViewById(R.id.imageButtonPhoto);
        tv_bitRate = findViewById(R.id.tv_bitRate);
    }

    private void initEvent() {
        // Each listed view dispatches to the single onClick switch below.
        findViewById(R.id.layout_left).setOnClickListener(this);
        findViewById(R.id.img_right).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);
        findViewById(R.id.imageButtonFile).setOnClickListener(this);
        findViewById(R.id.hugo_monitor_on_off_switch_container).setOnClickListener(this);

        //设置录像录音 点击时不可用
        imageButtonMic.setClickable(false);
        // Media buttons stay disabled until message 2 reports that video has arrived; message 3
        // disables them again.
        imageButtonPhoto.setClickable(false);
        imageButtonRecord.setClickable(false);
        imageButtonPlayback.setClickable(false);
    }

    private void initMediaPlayer() {
        shootMP = new MediaPlayer();
    }

    /**
     * Runs on the main thread. Closes the screen only when the event code is 1 and its cid matches
     * the shared client's cid; needWindowView is cleared first so onDestroy does not start the
     * floating window.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MessageEvent event) {
        if (event.getMessage().getCode() == 1 && event.getMessage().getP2Pcid().equals(Global.getInstance().getSsudpClient().clientCfg.strcid)) {
            Toast.makeText(this,getString(R.string.Hugo_disconnected), Toast.LENGTH_SHORT).show();
            needWindowView= 0;
            finish();
        }
    }

    private void initData() {
        //获取分辨率
        mClient.getVideoResolution();
        //根据默认选择的分辨率，修改分辨率
        mVideoFormatSwitcher.updateSelectItem(DataUtils.getDefaultVideoResolution(this));
        //先开启麦克风
        if (getIntent().getIntExtra("mic", 0) ==  1) {
            // The "mic" and "voice" extras, where 1 means on, restore the states that onDestroy
            // writes into the FloatingWindowService intent under the same keys.
            mView.enableMicrophone(true);
            imageButtonMic.setSelected(true);
        }
        if (getIntent().getIntExtra("voice", 0)==1) {
            mView.enableVoice(true);
            imageButtonPlayback.setSelected(true);
        }
    }

    @Override
    protected void onResume() {
        // Registration is guarded because EventBus rejects registering the same subscriber twice;
        // onPause removes it again.
        super.onResume();

        //绑定EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // Asks the device for its recording state each time the screen returns to the
            // foreground, so the record button and timer match a recording that may already be
            // running.
            EventBus.getDefault().register(this);
        }


        //同步录像状态
        handler.post(synchronizedRecord);
    }

    /**
     * Dispatches on msg.what: 1 resizes the video container to arg1 by arg2 pixels, 2 and 3 enable
     * or disable the media buttons and hide or show the loading spinner, 4 reports the stream
     * width, 5 and 6 carry JSON replies in the "result" string of the message data, and 7 shows a
     * battery-mode notice. Other codes are ignored.
     */
    void messageProcess(Message msg){
        Bundle data = msg.getData();
        switch (msg.what){
            case 1://调整图像大小
                Log.e("messageProcess", "messageProcess");
                ViewGroup.LayoutParams params = layoutVideoView.getLayoutParams();
                params.width=msg.arg1;
                params.height=msg.arg2;
                layoutVideoView.setLayoutParams(params);
                break;
            case 2:
                System.out.println("视频来了！！");
                imageButtonMic.setClickable(true);
                imageButtonPhoto.setClickable(true);
                imageButtonRecord.setClickable(true);
                imageButtonPlayback.setClickable(true);
                pb_video.setVisibility(View.GONE);
                break;
            case 3:
                imageButtonMic.setClickable(false);
                imageButtonPhoto.setClickable(false);
                imageButtonRecord.setClickable(false);
                imageButtonPlayback.setClickable(false);
                pb_video.setVisibility(View.VISIBLE);
                break;

            case 4://接收分辨率
                int width = msg.arg1;
                // Only 1280 and 1920 update the selector and the stored default (index 0 and 1);
                // 640 and any other width change nothing.
                if (width == 640) {
                } else if (width == 1280) {
                    mVideoFormatSwitcher.updateSelectItem(0);
                    DataUtils.setDefaultVideoResolution(this, 0);
                } else if (width == 1920) {
                    mVideoFormatSwitcher.updateSelectItem(1);
                    DataUtils.setDefaultVideoResolution(this, 1);
                }
                break;


            case 5://同步录像状态
                int status = Constent.GET_VIDEO_RECORDING_STATUS_RESPONSE(data.getString("result"));
                // A status of 1 marks recording active and starts the local timer; any other value
                // clears it. Because startRecord only resets the start time when not already
                // recording, a repeated report of 1 keeps the elapsed time running.
                if (status == 1) {
                    imageButtonRecord.setSelected(true);
                    startRecord();
                } else {
                    imageButtonRecord.setSelected(false);
                    stopRecord();
                }
                break;
            case 6:
                status = Constent.GET_MUTE_RESPONSE(data.getString("result"));
                // When the mute reply returns 1, a non-cancellable dialog is shown whose only
                // button closes this screen.
                if (status == 1) {
                    muteNotificationDialog();
                }
                break;
            case 7:
                Toast.makeText(this, getString(R.string.Hugo_not_turn_battery_mode), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Cancel is disabled so the user can only leave through OK, which clears needWindowView before
     * finishing so no floating window follows.
     */
    private void muteNotificationDialog() {
        AlertDialog.Builder muteNotificationDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        muteNotificationDialogBuilder.setCancelable(false);
        muteNotificationDialogBuilder.setTitle(getString(R.string.Note));
        muteNotificationDialogBuilder.setMessage(getString(R.string.mute_tips));
        muteNotificationDialogBuilder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                needWindowView = 0;
                finish();
            }
        });
        muteNotificationDialogBuilder.show();
    }

    /**
     * 每次触发操作，控制小车的移动
     * 拖拽画面
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Measures each gesture from ACTION_DOWN to ACTION_UP or ACTION_CANCEL, sends the dominant
        // axis to the motor as a per-mille share of the screen size, and treats a gesture that
        // moved less than 5 pixels on both axes as a tap that toggles the toolbar. The event is
        // always reported as consumed.
        super.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isMoveing = false;
                prev_x = (int) event.getX();
                prev_y = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int x = (int) event.getX() - prev_x;
                int y = (int) event.getY() - prev_y;
                // A MOVE event alone does not make the gesture a drag; total displacement under 5
                // pixels on both axes still counts as a tap.
                if (Math.abs(x) < 5 && Math.abs(y) < 5) isMoveing = false;

                // Per-mille of the screen: on a 1080-pixel-wide screen, a 270-pixel drag to the
                // right gives 270 / 1080 * 1000 = 250.
                int scaledX = (int) ((event.getX() - prev_x) / total_x * 1000.0f);
                int scaledY = (int) ((event.getY() - prev_y) / total_y * 1000.0f);


               // Axis 0 is horizontal and 1 is vertical; when both magnitudes are equal the
               // vertical axis is used. A motor command is sent on every release, taps included,
               // carrying whatever small value the tap produced.
               if (Math.abs(scaledX) > Math.abs(scaledY)) {
                   mClient.motorMotion(scaledX, (byte) 0);
               } else {
                   mClient.motorMotion(scaledY, (byte) 1);
               }
                if (!isMoveing) {
                    showOrHideController();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Has an effect only in landscape. Hiding the toolbar by hand cancels the pending auto-hide
     * timer, and showing it starts a new 10-second one.
     */
    private void showOrHideController() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (toolbar.getVisibility() == View.VISIBLE) {
                toolbar.setVisibility(View.GONE);
                if (Timerdisposable !=null) {
                    Timerdisposable.dispose();
                }
            } else {
                toolbar.setVisibility(View.VISIBLE);
                timerCancelToorBar();
            }
        }
    }

    /**
     * Position of the last ACTION_DOWN, in view coordinates, used as the origin of the next drag.
     */
    private int prev_x;
    private int prev_y;


    //解绑EventBus
    @Override
    protected void onPause() {
        // Besides unregistering EventBus and cancelling a pending status request, this finishes
        // the activity, so leaving the foreground always ends the screen and leads to onDestroy
        // and the floating-window check there.
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        handler.removeCallbacks(synchronizedRecord);
        finish();
    }


    /**
     * 是否允许小视频录像
     *
     * @param enable true(enable),false(disable)
     * @return boolean
     */
    private boolean enableRecord(boolean enable) {
        shootRecord();
        if (enable) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String fileName;
            if (DataUtils.getDefaultVideoResolution(this) == 0) {
                fileName = sdf.format(new Date()) + "_720P" + String.format("[%d].mp4", new Random().nextInt(10000));
            } else {
                fileName = sdf.format(new Date()) + "_1080P" + String.format("[%d].mp4", new Random().nextInt(10000));
            }

            if (mView.mp4Record(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid)
                    + "/" +  fileName)) {
                imageButtonRecord.setSelected(true);
                startRecord();

                return true;
            } else {
                imageButtonRecord.setSelected(false);
                stopRecord();

                return false;
            }
        } else {
            mView.mp4RecorderClose();
            imageButtonRecord.setSelected(false);
            stopRecord();


            return true;
        }
    }

    /**
     * The start time is only taken on the transition from not recording, so calling this again
     * keeps the elapsed time. Removing any queued recordRunnable before posting ensures only one
     * timer loop runs.
     */
    public void startRecord() {
        if (!beginRecord) mRecordStartTime = SystemClock.uptimeMillis();
        beginRecord = true;
        mRecordingInfoTextView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(recordRunnable);
        handler.post(recordRunnable);
    }

    /**
     * Only clears the flag and hides the label; the running recordRunnable notices the flag on its
     * next tick and stops rescheduling.
     */
    public void stopRecord() {
        beginRecord = false;
        mRecordingInfoTextView.setVisibility(View.GONE);
    }

    /**
     * 是否允许小视频录像
     *
     * @param enable true(enable),false(disable)
     * @return boolean
     */
    private boolean enableRecordMoorebot(boolean enable) {
        // Recording happens on the device: only a start or stop command is sent, and the local
        // button and timer switch at once without waiting for a reply. The method returns true in
        // both branches.
        shootRecord();
        if (enable) {
            mClient.sendCommand(SSUDPConst.TAGID_VD_RD_START); //开启录像


            imageButtonRecord.setSelected(true);
            startRecord();

            return true;

        } else {
            mClient.sendCommand(SSUDPConst.TAGID_VD_RD_STOP); //停止录像

            imageButtonRecord.setSelected(false);
            stopRecord();


            return true;
        }
    }

    /**
     * Reuses the single shootMP player. reset() is called first so that setDataSource is accepted
     * whatever state an earlier sound left the player in; prepare() runs synchronously. An
     * IOException is only printed, so the sound is simply skipped.
     */
    public void shootRecord() {
        try {
            shootMP.reset();
            shootMP.setDataSource(this,
                    Uri.parse("file:///system/media/audio/ui/VideoRecord.ogg"));
            shootMP.setVolume(1.0f, 1.0f);
            shootMP.prepare();
            shootMP.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Formats whole seconds as MM:SS under one hour and HH:MM:SS from one hour on, and caps at
     * "99:59:59" once the hours exceed 99. For example, 125 gives "02:05", 3725 gives 62 minutes,
     * so hour 1, minute 2 and second 3725 - 3600 - 120 = 5, which is "01:02:05". Zero or negative
     * input gives "00:00".
     */
    public String duration2time(int duration) {
        if (duration <= 0) return "00:00";
        else {
            String timeStr = null;
            int hour = 0;
            int minute = 0;
            int second = 0;

            int minuteCount = duration / 60;

            if (minuteCount < 60) {
                second = duration % 60;
                timeStr = unitFormat(minuteCount) + ":" + unitFormat(second);
            } else {
                hour = minuteCount / 60;
                if (hour > 99) return "99:59:59";
                minute = minuteCount % 60;
                second = duration - hour * 3600 - minute * 60;

                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
            return timeStr;
        }
    }

    /**
     * Pads 0 to 9 with a leading zero; 10 and above, and negative values, are returned unpadded.
     */
    public String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * 切换分辨率
     */
    private EasySwitcher.EasySwitcherCallbackImpl mFormatSwitcherCallback =
            new EasySwitcher.EasySwitcherCallbackImpl() {
                // Reacts only to an index different from the stored default. The new index is
                // saved before the size is sent: 0 sends 1280x720, and 1 or any other index sends
                // 1920x1080.
                @Override
                public void onShowList() {

                }

                @Override
                public void onSelectItem(int itemIndex, String itemValue) {
                    if (DataUtils.getDefaultVideoResolution(Monitor2Activity.this) == itemIndex) {
                        return;
                    }
                    DataUtils.setDefaultVideoResolution(Monitor2Activity.this, itemIndex);

                    if (itemIndex == 0) {
                        mClient.setVideoResolution(1280, 720);
                    } else if (itemIndex == 1) {
                        mClient.setVideoResolution(1920, 1080);
                    } else {
                        mClient.setVideoResolution(1920, 1080);
                    }
                }
            };

    /**
     * 获取录像状态
     */
    Runnable synchronizedRecord = new Runnable() {

        // Posted from onResume and removed in onPause. Case 5 of messageProcess parses a reply
        // with the matching Constent response helper and updates the record button.
        public void run() {
            mClient.sendJSon(SSUDPConst.TAGID_VD_RD_STATUS_GET, Constent.GET_VIDEO_RECORDING_STATUS_REQUEST());
        }
    };

    /**
     * Updates the elapsed-time label, truncated to whole seconds, and reposts itself every 500 ms
     * while beginRecord is true, so the shown second changes within half a second of the real one.
     * The view passed to postAtTime is only the message token; startRecord's
     * removeCallbacks(recordRunnable) removes these posts whatever their token.
     */
    Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            if (beginRecord) {
                long currentMillis = SystemClock.uptimeMillis() - mRecordStartTime;

                mRecordingInfoTextView.setText(duration2time((int) (currentMillis / 1000)));
                handler.postAtTime(this, mRecordingInfoTextView,
                        SystemClock.uptimeMillis() + 500);
            } else {
                mRecordingInfoTextView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Record, microphone and speaker buttons keep their on/off state in the view's selected
        // flag, and the microphone and speaker flags are read again in onDestroy to build the
        // floating-window intent.
        switch (v.getId()) {
            case R.id.img_right:
                //更多设置
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MoniterSetDialogFragment fragment = new MoniterSetDialogFragment();
                    fragment.show(getSupportFragmentManager(), "dialogFragment");
                }
                else {
                    RecordSetDialogFragment fragment = new RecordSetDialogFragment();
                    fragment.show(getSupportFragmentManager(), "dialogFragment");
                }
                break;

            case R.id.layout_left:
                needWindowView = 0;
                finish();
                break;
            case R.id.hugo_monitor_on_off_switch_container:
                // The check state before the click decides the call, and toggle() flips it
                // afterwards, so once the click is handled the switch is checked exactly when
                // setSwitch_off(true) was the last call.
                if (hugo_monitor_on_off_switch.isChecked()) {
                    mView.setSwitch_off(false);
                } else {
                    mView.setSwitch_off(true);
                }
                hugo_monitor_on_off_switch.toggle();
                break;
            case R.id.imageButtonFile:
                // Leaving for the file list clears needWindowView, so no floating window starts
                // when this screen is destroyed.
                needWindowView = 0;
                Intent mIntent = new Intent();
                mIntent.setClass(this, FileChoiseActivity.class);
                startActivity(mIntent);
                finish();
                break;
            case R.id.imageButtonRecord:
                if (v.isSelected())
                    enableRecordMoorebot(false);
                else
                    enableRecordMoorebot(true);

                break;
            case R.id.imageButtonMic:
                if (v.isSelected()) {
                    v.setSelected(false);
                    mView.enableMicrophone(false);
                } else {
                    v.setSelected(true);
                    mView.enableMicrophone(true);
                }
                break;
            case R.id.imageButtonPhoto:
                takephoto();
                break;
            case R.id.imageButtonPlayback:
                if (v.isSelected()) {
                    v.setSelected(false);
                    mView.enableVoice(false);
                } else {
                    v.setSelected(true);
                    mView.enableVoice(true);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 拍照
     */
    private void takephoto() {
        // Names the photo after the current time to the second, plus a random number from 0 to
        // 9999, and stores it in the photo folder of the connected camera's cid. A quick 300 ms
        // fade-in of the video, a shutter sound and a 50 ms vibration confirm the shot.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = sdf.format(new Date()) + String.format("[%d].jpg", new Random().nextInt(10000));
        String path =  FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + fileName;
        mView.SaveImage(path);
        AlphaAnimation anima = new AlphaAnimation(0.1f, 1.0f);
        anima.setDuration(300);
        mView.startAnimation(anima);
        shootSound();
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Pattern {0, 50} starts at once and vibrates for 50 ms; -1 means no repeat.
        vibrator.vibrate(new long[]{0, 50}, -1);
    }

    /**
     * Shares shootMP with shootRecord, so a new sound cuts off whichever sound was still playing.
     */
    public void shootSound() {
        try {
            shootMP.reset();
            shootMP.setDataSource(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            shootMP.setVolume(1.0f, 1.0f);
            shootMP.prepare();
            shootMP.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseSleep() {
        wakeLock.release();
    }

    @SuppressLint("InvalidWakeLockTag")
    private void CloseSleep() {
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    /**
     * Hides the toolbar after 10 seconds on the main thread. Only the most recent subscription is
     * kept in Timerdisposable, which is what manual hiding, rotation to portrait and onDestroy
     * cancel.
     */
    private void timerCancelToorBar() {
        Observable.timer(10, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Timerdisposable = d;
                    }

                    @Override
                    public void onNext(Long value) {
                        toolbar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }


    //屏幕方向改变时的回调
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the orientation layout without rebuilding the video view: the screen size for
        // drag scaling is read again, and viewAdjust resizes the existing mView to full screen in
        // landscape or to screen width by 210 dp in portrait. Portrait also cancels the auto-hide
        // timer, so the toolbar stays visible there.
        super.onConfigurationChanged(newConfig);
        total_x = DensityUtil.getWidthInPx(this);
        total_y = DensityUtil.getHeightInPx(this);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            hideStatusBar();
            ry_backgroud.setBackgroundResource(R.color.black);
            hugo_monitor_title.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            videoLayout.setBackgroundColor(getResources().getColor(R.color.half_transparent));
            videoLayout.setDividerDrawable(null);
            videoLayout.setPadding(DensityUtil.dip2px(this, 30), 0, DensityUtil.dip2px(this, 30), 0);

            mView.viewAdjust(DensityUtil.getWidthInPx(this),DensityUtil.getHeightInPx(this));
            timerCancelToorBar();
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

              showStatusBar();
            ry_backgroud.setBackgroundResource(R.drawable.hugo_monitor_back_gradient);
            hugo_monitor_title.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            videoLayout.setBackgroundColor(getResources().getColor(R.color.videoview_bottomtool_bg));
            videoLayout.setPadding(0, 0, 0, 0);
            videoLayout.setDividerDrawable(getDrawable(R.drawable.list_divider_horizontal));

            mView.viewAdjust(DensityUtil.getWidthInPx(this),DensityUtil.dip2px(this,210));
            if (Timerdisposable !=null) {
                Timerdisposable.dispose();
            }
        }
        System.out.println("MonitorActivity on ConfigurationChanged!");
    }

    private void showStatusBar() {
        // Below KitKat only the window flag is cleared; from KitKat on the system UI flags are
        // also reset to visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        } else {
        //关掉  全屏选项
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);


        }
    }

    private void hideStatusBar() {
        // From KitKat on this uses sticky immersive mode, so swiped-in system bars hide again by
        // themselves. Below KitKat only the no-limits layout flag is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        } else {
            // 设置全屏
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //-隐藏底部导航栏
                | View.SYSTEM_UI_FLAG_FULLSCREEN     //-隐藏状态栏
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        }
    }


//监听物理返回按键
    @Override
    public void onBackPressed() {
        // Clears needWindowView right after super starts finishing; onDestroy runs afterwards, so
        // backing out never starts the floating window.
        super.onBackPressed();
        needWindowView = 0;
    }

    @Override
    public void onFragmentInteraction(int needWindowView) {
        // Receives the floating-window choice made in the settings fragment; onDestroy acts on
        // whatever value is last stored here.
        this.needWindowView = needWindowView ;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Setting isDestroy also stops the bit-rate ticker by itself on its next tick, besides the
        // direct dispose below.
        isDestroy = true;
        if (headsetReceiver!=null) {
            unregisterReceiver(headsetReceiver);
        }

        if (Bitdisposable != null) {
            Bitdisposable.dispose();
        }
        if (Timerdisposable !=null) {
            Timerdisposable.dispose();
        }
        if (shootMP != null){
            if (shootMP.isPlaying()) shootMP.stop();   // an idle player (no photo or recording yet) refuses stop()
            shootMP.release();
        }

        System.out.println("MonitorActivity on Destroy");

        //开启悬浮窗口服务
        if (needWindowView==1 && android.provider.Settings.canDrawOverlays(this)) {
            // The "voice" and "mic" extras carry the current speaker and microphone states as 1 or
            // 0, the same keys and values that initData reads from this activity's own intent.
            Intent mIntent = new Intent(this,FloatingWindowService.class);
            if (imageButtonPlayback.isSelected()) {
                mIntent.putExtra("voice",1);
            }else {
                mIntent.putExtra("voice",0);
            }

            if (imageButtonMic.isSelected()) {
                mIntent.putExtra("mic",1);
            }else {
                mIntent.putExtra("mic",0);
            }
            startService(mIntent);
        }

    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }
}
