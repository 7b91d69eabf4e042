/*
 * Shows a live video stream from a shared remote client in a GL view and adds controls for
 * microphone, audio playback, photos, remote recording, resolution and picture-in-picture.
 * setUpView creates a Handler that routes the video view's messages to messageProcess, then finds
 * the views, wires the listeners, loads settings, and starts the headset receiver and a
 * once-a-second bit-rate display. Touch releases are turned into motor motion commands scaled to
 * the screen size, and a tap in landscape shows or hides the toolbar. Recording state lives in
 * beginRecord and mRecordStartTime and is shown by a runnable that reposts itself on the same
 * handler. needWindowView decides whether leaving the activity enters picture-in-picture or
 * finishes it.
 */
package com.evrino.hugo.look;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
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
import android.os.Binder;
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

public class MonitorActivity extends BaseActivity implements View.OnClickListener, MoniterSetDialogFragment.OnFragmentInteractionListener {
    //region **********************　param　**********************
    //region **********************　private　**********************
    Handler   handler;
    /**
     * Filled in setUpContentView, so it holds the display size at creation. It gives the first
     * values of total_x and total_y.
     */
    DisplayMetrics dm;

    /**
     * Created in initView with a size that depends on orientation. Its public bitRate field is
     * read and zeroed once a second by initBitRate.
     */
    SYWRealVideoViewGL mView;
    /**
     * Shared client taken from Global. Every remote command (resolution, motor, record start/stop,
     * status queries) goes through it.
     */
    SSUDPClient mClient;
    FFmpeg decoder;
    SYWMediaRecord fileRecord;
    RelativeLayout layoutVideoView;
    private ImageButton imageButtonFile;
    /**
     * Set on ACTION_MOVE. It is cleared on ACTION_DOWN, and again on release when the finger moved
     * less than 5 px on both axes, so a short jitter still counts as a tap.
     */
    private boolean isMoveing;
    /**
     * Position of the last ACTION_DOWN, used as the origin of the gesture measured on release.
     */
    private int prev_x;
    private int prev_y;
    /**
     * Screen size in pixels, used to turn a swipe into a per-mille value. onConfigurationChanged
     * refreshes it after rotation.
     */
    int total_x;
    int total_y;
    private IntentFilter mIntentFilter;
    private HeadsetReceiver headsetReceiver;
    private EasySwitcher mVideoFormatSwitcher;
    private TextView mRecordingInfoTextView;
    /**
     * Uptime in ms when the current recording began. It is only set when beginRecord was false, so
     * repeated startRecord calls keep the elapsed time running.
     */
    private long mRecordStartTime;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * True while the recording indicator is active. recordRunnable keeps reposting itself only
     * while this is true.
     */
    private boolean beginRecord;
    //region **********************　控件　**********************
    private ImageView left_img;
    private LinearLayout layout_left;
    private ImageView img_right;
    private TextView back_title;
    private TextView hugo_monitor_date;
    private Switch hugo_monitor_on_off_switch;
    private RelativeLayout ry_backgroud;
    private RelativeLayout hugo_monitor_on_off_switch_container;
    private RelativeLayout toolbar;
    private RelativeLayout ry_bitRate;
    private LinearLayout videoLayout;
    private RelativeLayout hugo_monitor_title;

    private ProgressBar pb_video;
    private ImageButton imageButtonRecord;
    private ImageButton imageButtonPhoto;
    private ImageButton imageButtonPlayback;
    private ImageButton imageButtonMic;

    private TextView tv_bitRate;

    private MediaPlayer shootMP;
    /**
     * Subscription of the one-second bit-rate ticker, disposed in onDestroy or on the first tick
     * after destruction.
     */
    private Disposable Bitdisposable;
    /**
     * Subscription of the latest 10-second toolbar auto-hide timer. It is disposed when the
     * toolbar is hidden by hand, on portrait, on a PiP change and in onDestroy.
     */
    private Disposable Timerdisposable;
    private Disposable Avgdisposable;

    private boolean isExit = false;
    /**
     * Set in onDestroy so the bit-rate ticker stops touching views.
     */
    private boolean isDestroy = false;
    /**
     * 1 means a leave hint enters picture-in-picture; any other value makes it finish the
     * activity. It comes from stored settings in initView or from the settings fragment, and
     * explicit exits reset it to 0.
     */
    private int needWindowView = 0;
    //endregion
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setContentView(R.layout.activity_hugo_cam);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
    }

    @Override
    protected void setUpView() {
        // The no-argument Handler constructor binds to the Looper of the thread running setUpView,
        // so messageProcess runs on that thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // Order matters. mClient must be set before initView builds mView, the buttons must exist
        // before initEvent disables them, and initData needs both mView and the format switcher.
        initTitle();
        initGlink();
        initView();
        initEvent();
        initData();
        initMediaPlayer();
        initBroadCast();
        initBitRate();
    }

    private void initBitRate() {
        // Emits once a second on a new thread and delivers each tick on the main thread, where the
        // TextView is updated.
        Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Bitdisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // After onDestroy the next tick disposes the subscription instead of
                        // touching views that may be gone.
                        if (isDestroy&&Bitdisposable!=null) {
                            Bitdisposable.dispose();
                        } else {
                            // Rounds to one decimal. For example 12.34 becomes 123.4, rounds to
                            // 123, and shows as 12.3. Zeroing afterwards means the next tick shows
                            // only what was added since this one.
                            tv_bitRate.setText(Math.round(mView.bitRate * 10) / 10.0f + "");
                            mView.bitRate = 0.0f;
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
     * Registered here and unregistered in onDestroy, so the receiver lives exactly as long as the
     * activity.
     */
    private void initBroadCast() {
        headsetReceiver = new HeadsetReceiver(); //实例化广播对象
        //构建一个接收Intent，这里直接含麦克风，所以监听该监听事件
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        //注册广播接收
        registerReceiver(headsetReceiver, mIntentFilter);
    }

    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //intent.hasExtra检测当前广播接受者所接收到的广播是否存在"state"
            if (intent.hasExtra("state")) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (intent.getIntExtra("state", 0) == 0) {
                    //打开扬声器
                    audioManager.setSpeakerphoneOn(true);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    //关闭扬声器
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    }

    /**
     * Only acts on API 26 and above. The aspect ratio is taken from the current video view size,
     * so a 1920x1080 view gives 16:9; older devices do nothing.
     */
    private void enterPicInPic() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams.Builder mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
            mPictureInPictureParamsBuilder.setAspectRatio(new Rational(mView.getWidth(), mView.getHeight()));
            enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // A pending auto-hide timer is cancelled on either transition, so it cannot hide the
        // toolbar after the mode has changed.
        if (Timerdisposable!=null)
            Timerdisposable.dispose();
        // In picture-in-picture only the video stays visible; the bottom controls, the bit-rate
        // panel and the resolution switcher are hidden until the mode ends.
        if (isInPictureInPictureMode) {
            videoLayout.setVisibility(View.GONE);
            ry_bitRate.setVisibility(View.GONE);
            mVideoFormatSwitcher.setVisibility(View.GONE);
        } else {
            videoLayout.setVisibility(View.VISIBLE);
            ry_bitRate.setVisibility(View.VISIBLE);
            mVideoFormatSwitcher.setVisibility(View.VISIBLE);
        }
    }

    //初始化标题控件
    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        img_right = (ImageView) findViewById(R.id.img_right);
        back_title = (TextView) findViewById(R.id.back_title);
        hugo_monitor_date = (TextView) findViewById(R.id.hugo_monitor_date);
        // Shows the time string held by Global; it is set once here and not refreshed.
        hugo_monitor_date.setText(Global.getInstance().getRobotTime());

        back_title.setText(getString(R.string.back));
        // Only the icons show in the title bar; the "back" text is set but kept invisible.
        back_title.setVisibility(View.INVISIBLE);
        left_img.setVisibility(View.VISIBLE);
        img_right.setVisibility(View.VISIBLE);
    }

    private void initGlink() {
        mClient = Global.getInstance().getSsudpClient();
    }

    private void initView() {

        ry_backgroud = (RelativeLayout) findViewById(R.id.ry_backgroud);
        ry_bitRate = (RelativeLayout) findViewById(R.id.ry_bitRate);
        videoLayout = (LinearLayout) findViewById(R.id.videoview_bottomtool_layout);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);
        hugo_monitor_title = (RelativeLayout) findViewById(R.id.hugo_monitor_title);
        hugo_monitor_on_off_switch_container = (RelativeLayout) findViewById(R.id.hugo_monitor_on_off_switch_container);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        // needWindowView comes from stored settings only on API 26 and above, and only when the
        // picture-in-picture app-op is allowed. Otherwise it stays 0, and leaving the activity
        // finishes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//判断是否支持画中画
            if (canEnterPiPMode())
                needWindowView = DataUtils.getPictureInPictureMode(this);
        }
//        获取当前的方向，然后作具体的事务处理
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hugo_monitor_title.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);

            mView = new SYWRealVideoViewGL(this, handler, mClient,
                    DensityUtil.getWidthInPx(this), DensityUtil.getHeightInPx(this), needWindowView);

            hideStatusBar();
            ry_backgroud.setBackgroundResource(R.color.black);
            videoLayout.setBackgroundColor(getResources().getColor(R.color.half_transparent));
            videoLayout.setDividerDrawable(null);
            // Landscape gives the toolbar a half-transparent overlay with 30 dp side padding and
            // no dividers; onConfigurationChanged restores the portrait look.
            videoLayout.setPadding(DensityUtil.dip2px(this,30),0,DensityUtil.dip2px(this,30),0);
//            auto hide toolbar in 10 seconds
            timerCancelToorBar();

        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showStatusBar();//出现状态栏
            hugo_monitor_title.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            mView = new SYWRealVideoViewGL(this, handler, mClient, DensityUtil.getWidthInPx(this),
                    DensityUtil.dip2px(this, 210),needWindowView);
            ry_backgroud.setBackgroundResource(R.drawable.hugo_monitor_back_gradient);
        }

        // Uses the metrics captured in setUpContentView, which match the orientation at creation.
        total_x = dm.widthPixels;
        total_y = dm.heightPixels;
        // Index 0 puts the video under the container's other children, so overlays such as the
        // progress bar draw on top.
        layoutVideoView.addView(mView, 0);

        hugo_monitor_on_off_switch = (Switch) findViewById(R.id.hugo_monitor_on_off_switch);
        mVideoFormatSwitcher = (EasySwitcher) findViewById(R.id.video_format_switcher);
        mRecordingInfoTextView = (TextView) findViewById(R.id.mRecordingInfoTextView);
        mVideoFormatSwitcher.setEasySwitcherCallback(mFormatSwitcherCallback);

        // List order fixes the positions: 0 is 720P and 1 is 1080P. The switcher callback,
        // messageProcess case 4 and enableRecord all rely on this mapping.
        ArrayList<String> mFormatValues = new ArrayList<>();
        mFormatValues.add("720P");
        mFormatValues.add("1080P");
        mVideoFormatSwitcher.initData(mFormatValues);

        pb_video = (ProgressBar) findViewById(R.id.pb_video);
        imageButtonRecord = (ImageButton) findViewById(R.id.imageButtonRecord);
        imageButtonMic = (ImageButton) findViewById(R.id.imageButtonMic);
        imageButtonPlayback = (ImageButton) findViewById(R.id.imageButtonPlayback);
        imageButtonPhoto = (ImageButton) findViewById(R.id.imageButtonPhoto);
        tv_bitRate = (TextView) findViewById(R.id.tv_bitRate);
    }

    /**
     * checkOpNoThrow reports the mode instead of throwing. Outside an incoming binder call,
     * getCallingUid returns this app's own uid, so this checks whether the user allowed
     * picture-in-picture for this package.
     */
    public boolean canEnterPiPMode(){
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                Binder.getCallingUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    private void initEvent() {
        findViewById(R.id.layout_left).setOnClickListener(this);
        findViewById(R.id.img_right).setOnClickListener(this);
        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);
        findViewById(R.id.imageButtonFile).setOnClickListener(this);
        findViewById(R.id.hugo_monitor_on_off_switch_container).setOnClickListener(this);

        // The media buttons stay inert until messageProcess receives message 2, and message 3
        // disables them again.
        imageButtonMic.setClickable(false);
        imageButtonPhoto.setClickable(false);
        imageButtonRecord.setClickable(false);
        imageButtonPlayback.setClickable(false);
    }

    private void initMediaPlayer() {
        shootMP = new MediaPlayer();
    }

    /**
     * Delivered on the main thread by EventBus. Code 1 finishes only when its id matches the
     * shared client's id, and other ids are ignored; code 4 finishes unconditionally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(MessageEvent event) {

        if (event.getMessage().getCode() == 1) {
            if (event.getMessage().getP2Pcid().equals(Global.getInstance().getSsudpClient().clientCfg.strcid)) {
                Toast.makeText(this, getString(R.string.Hugo_disconnected), Toast.LENGTH_SHORT).show();
                // Reset before finishing so a following leave hint cannot switch to
                // picture-in-picture.
                needWindowView = 0;
                finish();
            }
        }else if (event.getMessage().getCode()==4){
            finish();
        }
    }

    /**
     * The switcher first shows the stored position; messageProcess case 4 later updates it when a
     * resolution is reported.
     */
    private void initData() {
        mClient.getVideoResolution();
        mVideoFormatSwitcher.updateSelectItem(DataUtils.getDefaultVideoResolution(this));

        // The launching intent can turn the microphone and audio playback on at start; a missing
        // extra defaults to 0 and leaves them off.
        if (getIntent().getIntExtra("mic", 0) == 1) {
            mView.enableMicrophone(true);
            imageButtonMic.setSelected(true);
        }
        if (getIntent().getIntExtra("voice", 0) == 1) {
            mView.enableVoice(true);
            imageButtonPlayback.setSelected(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dispatches on msg.what. 1 resizes the video container to arg1 x arg2, 2 and 3 enable or
     * disable the media buttons and the spinner, 4 syncs the resolution, 5 syncs recording state,
     * 6 may show the mute dialog, and 7 shows a toast.
     */
    void messageProcess(Message msg) {

        Bundle data = msg.getData();
        switch (msg.what) {
            case 1:
                Log.e("messageProcess", "messageProcess");
                ViewGroup.LayoutParams params = layoutVideoView.getLayoutParams();
                params.width = msg.arg1;
                params.height = msg.arg2;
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
            case 4:
                int resolution = msg.arg1;
                // Maps the reported width to a switcher position: 1280 to 0 and 1920 to 1, stored
                // as the default. 640 and any other width leave both as they are.
                if (resolution == 640) {
                } else if (resolution == 1280) {
                    mVideoFormatSwitcher.updateSelectItem(0);
                    DataUtils.setDefaultVideoResolution(this, 0);
                } else if (resolution == 1920) {
                    mVideoFormatSwitcher.updateSelectItem(1);
                    DataUtils.setDefaultVideoResolution(this, 1);
                }
                break;
            case 5:
                // The status is parsed from the bundle's "result" string. 1 shows recording and
                // starts the timer; any other value clears it.
                int status = Constent.GET_VIDEO_RECORDING_STATUS_RESPONSE(data.getString("result"));
                if (status == 1) {
                    imageButtonRecord.setSelected(true);
                    startRecord();
                } else {
                    imageButtonRecord.setSelected(false);
                    stopRecord();
                }
                break;
            case 6:
                int result = Constent.GET_MUTE_RESPONSE(data.getString("result"));
                if (result == 1) {
                    muteNotificationDialog();
                }
                break;
            case 7:
                Toast.makeText(this, getString(R.string.Hugo_not_turn_battery_mode), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }


    /**
     * 活动静音
     */
    private void muteNotificationDialog() {
        // Not cancelable, so only OK closes it. That also resets needWindowView and finishes the
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(getString(R.string.mute_tips));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                needWindowView = 0;
                finish();
            }
        });
        builder.show();
    }

    /**
     * 分辨率切换的回调
     */
    private EasySwitcher.EasySwitcherCallbackImpl mFormatSwitcherCallback =
            new EasySwitcher.EasySwitcherCallbackImpl() {

                // Returns early when the stored position is picked again, so no duplicate command
                // is sent. The position is stored before the request; 0 asks for 1280x720 and
                // every other position asks for 1920x1080.
                @Override
                public void onSelectItem(int position, String value) {
                    if (DataUtils.getDefaultVideoResolution(MonitorActivity.this) == position) {
                        return;
                    }
                    DataUtils.setDefaultVideoResolution(MonitorActivity.this, position);
                    if (position == 0) {
                        mClient.setVideoResolution(1280, 720);
                    } else if (position == 1) {
                        mClient.setVideoResolution(1920, 1080);
                    } else {
                        mClient.setVideoResolution(1920, 1080);
                    }
                }

                @Override
                public void onShowList() {
                }
            };

    /**
     * Posted in onStart and removed in onStop. It asks the remote side for its recording status,
     * and messageProcess case 5 applies the reply.
     */
    Runnable synchronizedRecord = new Runnable() {
        @Override
        public void run() {
            mClient.sendJSon(SSUDPConst.TAGID_VD_RD_STATUS_GET, Constent.GET_VIDEO_RECORDING_STATUS_REQUEST());
        }
    };

    /**
     * Always returns true, so every gesture is consumed. ACTION_CANCEL is handled like ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoveing = false;
                prev_x = (int) event.getX();
                prev_y = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                isMoveing = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                int x_offset = (int) event.getX() - prev_x;
                int y_offset = (int) event.getY() - prev_y;
                if (Math.abs(x_offset) < 5 && Math.abs(y_offset) < 5)
                    isMoveing = false;
                // The offset becomes per-mille of the screen size. With total_x 1080, a 270 px
                // drag right gives 250; with total_y 1920, a 20 px vertical drift gives 10.
                int x = (int) ((event.getX() - prev_x) / total_x * 1000);
                int y = (int) ((event.getY() - prev_y) / total_y * 1000);

                // The larger axis wins. The example gives motorMotion(250, 0) for horizontal;
                // equal values, including 0 for a plain tap, go to axis 1, so a tap still sends a
                // command.
                if (Math.abs(x) > Math.abs(y)) {
                    mClient.motorMotion(x, (byte) 0);
                } else {
                    mClient.motorMotion(y, (byte) 1);
                }
                // Only a gesture that ends as a tap toggles the controls.
                if (!isMoveing)
                    showOrHideController();
                break;
            default:
                break;
        }
        return true;

    }

    /**
     * Only acts in landscape. Hiding cancels the pending timer and showing starts a new 10-second
     * auto-hide; portrait taps change nothing.
     */
    private void showOrHideController() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (toolbar.getVisibility() == View.VISIBLE) {
                toolbar.setVisibility(View.GONE);
                if (Timerdisposable!=null)
                Timerdisposable.dispose();
            } else {
                toolbar.setVisibility(View.VISIBLE);
                timerCancelToorBar();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The isRegistered check stops a second registration, which EventBus rejects. The recording
     * status is resynced every time the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        handler.post(synchronizedRecord);
    }

    /**
     * Unregisters events, drops a pending status request and finishes, so the activity does not
     * outlive a stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        handler.removeCallbacks(synchronizedRecord);
        System.out.println("-------------onstop-----");
        finish();
    }

    /**
     * Called when the user leaves through Home or similar, but not through Back. With
     * needWindowView 1 it enters picture-in-picture; otherwise the activity finishes.
     */
    @Override
    public void onUserLeaveHint() {  //结合PictureInPictureParams使用。
        System.out.println("onUserLeaveHint");
        if (needWindowView == 1) {
            enterPicInPic();
        }else {
            finish();
        }
    }

    /**
     * true starts a local MP4 file named yyyyMMddHHmmss plus "_720P" or "_1080P" and "[n].mp4",
     * with n from 0 to 9999, in the client's video folder. The UI follows mp4Record's result.
     * false closes the recorder and always returns true.
     */
    private boolean enableRecord(boolean isLocalRecord) {
        shootRecord();
        if (isLocalRecord) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");//视频起名
            String name;
            if (DataUtils.getDefaultVideoResolution(this) == 0) {
                name = format.format(new Date()) + "_720P" + String.format("[%d].mp4", new Random().nextInt(10000));
            } else {
                name = format.format(new Date()) + "_1080P" + String.format("[%d].mp4", new Random().nextInt(10000));
            }
            if (mView.mp4Record(FilePathManager.getCamVideoPath(mClient.clientCfg.strcid) + "/" + name)) {
                imageButtonRecord.setSelected(true);
                startRecord();
                return true;
            }
            imageButtonRecord.setSelected(false);
            stopRecord();
            return false;
        } else {
            mView.mp4RecorderClose();
            imageButtonRecord.setSelected(false);
            stopRecord();
            return true;
        }
    }

    //标记录制状态并显示录制提示
    public void startRecord() {
        if (!beginRecord) mRecordStartTime = SystemClock.uptimeMillis();
        beginRecord = true;
        mRecordingInfoTextView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(recordRunnable);
        handler.post(recordRunnable);
    }
    public void stopRecord() {
        beginRecord = false;
        mRecordingInfoTextView.setVisibility(View.GONE);
    }

    /**
     * Refreshes about every 500 ms with the elapsed whole seconds, so 65 000 ms shows "01:05".
     * Once beginRecord is false it hides the text and stops reposting.
     */
    Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
                if(beginRecord) {
                    long currentTime = SystemClock.uptimeMillis() - mRecordStartTime;
                    mRecordingInfoTextView.setText(duration2time((int) (currentTime / 1000)));
                    handler.postAtTime(this, mRecordingInfoTextView, SystemClock.uptimeMillis() + 500);
                } else {
                    mRecordingInfoTextView.setVisibility(View.GONE);
                }
        }
    };

    //控制视频录制
    private boolean enableRecordMoorebot(boolean isLocalRecord) {
        shootRecord();
        if (isLocalRecord) {
            mClient.sendCommand(SSUDPConst.TAGID_VD_RD_START);
            imageButtonRecord.setSelected(true);
            startRecord();
            return true;
        } else {
            mClient.sendCommand(SSUDPConst.TAGID_VD_RD_STOP);
            imageButtonRecord.setSelected(false);
            stopRecord();
            return true;
        }
    }

    /**
     * reset() returns the shared player to idle, so it can be reused for every sound. Only
     * IOException is caught and logged.
     */
    public void shootRecord() {
        try {
            shootMP.reset();
            shootMP.setDataSource(this, Uri.parse("file:///system/media/audio/ui/VideoRecord.ogg"));
            shootMP.setVolume(1, 1);
            shootMP.prepare();
            shootMP.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Examples: 0 or less gives "00:00", 59 gives "00:59", and 3599 gives "59:59". 3661 has 61
     * minutes, so it uses hours: 1 hour, 1 minute and 3661 - 3600 - 60 = 1 second, which gives
     * "01:01:01". 360000 seconds or more is capped at "99:59:59".
     */
    public String duration2time(int duration) {
        if (duration <= 0)
            return "00:00";
        int minute = duration / 60;
        int second;
        if (minute < 60) {
            second = duration % 60;
            return unitFormat(minute) + ":" + unitFormat(second);
        } else {
            int hour = minute / 60;
            if (hour > 99) {
                return "99:59:59";
            }
            minute = minute % 60;
            second = duration - hour * 3600 - minute * 60;
            return unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
        }
    }

    /**
     * Pads 0 to 9 to two digits, so 7 becomes "07"; negative values and values of 10 or more are
     * printed as they are.
     */
    public String unitFormat(int num) {
        return (num >= 0 && num < 10 ? "0" + Integer.toString(num) : "" + num);
    }

    //专门设计的监听方法
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                needWindowView =0;
                finish();
                break;
            case R.id.img_right:
                // On API 26 and above the fragment that reports the picture-in-picture choice
                // through onFragmentInteraction is shown; older devices get the record settings
                // fragment.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //画中画。
                    new MoniterSetDialogFragment().show(getSupportFragmentManager(),"dialogFragment");
                else
                    new RecordSetDialogFragment().show(getSupportFragmentManager(),"dialogFragment");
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
            case R.id.imageButtonPlayback:
                if (v.isSelected()) {
                    v.setSelected(false);
                    mView.enableVoice(false);
                } else {
                    v.setSelected(true);
                    mView.enableVoice(true);
                }
                break;
            case R.id.imageButtonRecord:
                // The button's selected state is the toggle: selected sends stop and unselected
                // sends start.
                if (v.isSelected()) {
                    enableRecordMoorebot(false);
                } else {
                    enableRecordMoorebot(true);
                }
                break;
            case R.id.imageButtonPhoto:
                takephoto();
                break;
            case R.id.imageButtonFile:
                needWindowView = 0;
                Intent intent = new Intent();
                intent.setClass(this, FileChoiseActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.hugo_monitor_on_off_switch_container:
                // The view gets the opposite of the state read before toggle(). A checked switch
                // sends false and then becomes unchecked.
                if (hugo_monitor_on_off_switch.isChecked())
                    mView.setSwitch_off(false);
                else
                    mView.setSwitch_off(true);

                hugo_monitor_on_off_switch.toggle();
                break;
            default:
                break;
        }
    }

    private void takephoto() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // Name is yyyyMMddHHmmss plus "[n].jpg", with n from 0 to 9999, in the client's photo
        // folder.
        String name = format.format(new Date()) + String.format("[%d].jpg", new Random().nextInt(10000));
        String imageName = FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid) + "/" + name;
        mView.SaveImage(imageName);

        // Fades the view from 0.1 to full alpha over 300 ms as a shutter flash.
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1);
        animation.setDuration(300);
        mView.startAnimation(animation);
        shootSound();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // No delay, then 50 ms on; repeat index -1 plays the pattern once.
        long[] pattern = {0, 50};//delay,on
        vibrator.vibrate(pattern, -1);
    }

    public void shootSound() {
        try {
            shootMP.reset();
            shootMP.setDataSource(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            shootMP.setVolume(1, 1);
            shootMP.prepare();
            shootMP.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs CloseSleep first, because wakeLock stays null until that runs.
     */
    private void releaseSleep() {
        wakeLock.release();
    }

    @SuppressLint("InvalidWakeLockTag")
    private void CloseSleep() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard backlight at full brightness until
        // released.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }

    //视频监控超过十秒不触碰后消去下边变焦菜单栏
    private void timerCancelToorBar() {
        Observable.timer(10, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Timerdisposable = d;
                    }
                    @Override
                    public void onNext(Long aLong) {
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Sizes are read again because width and height swap on rotation, and touch scaling
        // depends on them.
        total_x = DensityUtil.getWidthInPx(this);
        total_y = DensityUtil.getHeightInPx(this);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideStatusBar();

            // The view is resized in place rather than recreated, so the stream carries on across
            // rotation.
            mView.viewAdjust(DensityUtil.getWidthInPx(this), DensityUtil.getHeightInPx(this));
            ry_backgroud.setBackgroundResource(R.color.black);
            hugo_monitor_title.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            videoLayout.setBackgroundColor(getResources().getColor(R.color.half_transparent));
            videoLayout.setDividerDrawable(null);
            videoLayout.setPadding(DensityUtil.dip2px(this,30),0,DensityUtil.dip2px(this,30),0);
            // In picture-in-picture the toolbar is already hidden, so no auto-hide timer is
            // started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//画中模式下，不自动隐藏toolbar。
                if (!isInPictureInPictureMode())
                    timerCancelToorBar();
            } else {
                timerCancelToorBar();
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showStatusBar();
            // Portrait restores the 210 dp video height, gradient background, dividers and zero
            // padding, and cancels auto-hide so the toolbar stays visible.
            mView.viewAdjust(DensityUtil.getWidthInPx(this), DensityUtil.dip2px(this, 210));
            ry_backgroud.setBackgroundResource(R.drawable.hugo_monitor_back_gradient);
            hugo_monitor_title.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            videoLayout.setBackgroundColor(getResources().getColor(R.color.videoview_bottomtool_bg));
            videoLayout.setPadding(0,0,0,0);
            videoLayout.setDividerDrawable(getDrawable(R.drawable.list_divider_horizontal));
            if (Timerdisposable!=null)
            Timerdisposable.dispose();
        }

        System.out.println("MonitorActivity on ConfigurationChanged!");
    }

    private void showStatusBar() {
        // Clears full-screen and any immersive flags that hideStatusBar set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = getWindow().getDecorView();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        }

    }

    private void hideStatusBar() {
        // Hides the status and navigation bars. The immersive sticky flag brings them back briefly
        // on a swipe and then hides them again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = getWindow().getDecorView();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    //将内容布局设计为全屏幕内容布局。内容布局虽然显示在状态栏、导航栏下面，但是并没有隐藏，只是状态栏或导航栏不透明，内容布局可以透过状态栏和导航栏看到
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    //表示短暂显示状态栏或导航栏之后，他们会自动回到隐藏的状态
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    //隐藏状态栏，看起来和，WindowManager.LayoutParams.FLAG_FULLSCREEN一毛一样
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reset after super, so any later leave hint finishes the activity instead of entering
        // picture-in-picture.
        needWindowView = 0;
    }

    @Override
    public void onFragmentInteraction(int pictureInPictureMode) {
        // Stores the fragment's choice; 1 makes the next leave hint enter picture-in-picture.
        needWindowView = pictureInPictureMode;
    }

    @Override
    protected void onDestroy() {
        System.out.println("---------ondestroy-------------");
        super.onDestroy();
        // Set first so a bit-rate tick already on its way stops itself instead of updating views.
        isDestroy=true;
        // The null checks cover teardown before setUpView created these objects.
        if (headsetReceiver!=null)
        unregisterReceiver(headsetReceiver);  //取消注册广播
        if (Bitdisposable!=null)
            Bitdisposable.dispose();
        if (Timerdisposable!=null)
        Timerdisposable.dispose();
        if (shootMP != null) {
            if (shootMP.isPlaying()) shootMP.stop();   // an idle player (no photo or recording yet) refuses stop()
            shootMP.release();
        }
        System.out.println("MonitorActivity on Destroy");
    }
}
