/*
 * Runs a live video monitor screen for a remote camera client. The screen takes photos, toggles
 * remote recording, the microphone and playback, and switches the stream between 720P and 1080P. A
 * shared Handler is passed into the video view, and every incoming message runs through
 * messageProcess, which enables the controls, resizes the video area and reacts to resolution,
 * recording-status and mute results. Two RxJava interval timers read and zero the view's bitRate
 * and avgRate fields until isDestroy is set. The record button, the recording-status result and a
 * half-second runnable share beginRecord and mRecordStartTime to show elapsed recording time.
 */
package com.evrino.hugo.look;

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
import android.view.GestureDetector;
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

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.look.fragment.RecordSetDialogFragment;
import com.evrino.hugo.look.view.EasySwitcher;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.util.DensityUtil;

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

import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.common.FilePathManager;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.realvideo.SYWRealVideoViewGL;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

/**
 * Activity that also acts as its own click listener, touch listener on the video view, and gesture
 * listener for the GestureDetector.
 */
public class TestMonitorActivity extends BaseActivity implements
        View.OnClickListener, View.OnTouchListener,
            GestureDetector.OnGestureListener{
    // views
    SYWRealVideoViewGL mView;
    RelativeLayout layoutVideoView;
    FFmpeg decoder;
    SYWMediaRecord fileRecord;
    SSUDPClient mClient;
    DisplayMetrics dm;
    private ImageButton imageButtonMic;
    private ImageButton imageButtonPhoto;
    private ImageButton imageButtonRecord;
    private ImageButton imageButtonFile;
    private ImageButton imageButtonPlayback;

    // broadcast
    private HeadsetReceiver headsetReceiver;
    private IntentFilter mIntentFilter;

    // variables
    int total_x, total_y;// 屏幕的 宽 和 高
    /**
     * True while the elapsed-time label should keep refreshing. recordRunnable reads it on each
     * tick and hides the label once it turns false.
     */
    private boolean beginRecord;
    /**
     * Finger spacing in pixels measured when a second pointer goes down.
     */
    private double nLenStart = 0;
    /**
     * SystemClock.uptimeMillis() value taken when recording started. It is measured on the same
     * clock as recordRunnable's reads.
     */
    private long mRecordStartTime;

    /**
     * Created in setUpView before the video view is built, because initView passes it into the
     * view's constructor.
     */
    Handler handler;

    private ImageView img_right;
    private ImageView left_img;
    private TextView back_title,tv_bitRate;
    private TextView hugo_monitor_date;
    private Switch hugo_monitor_on_off_switch;
    private LinearLayout videoLayout;
    private LinearLayout layout_left;
    private RelativeLayout hugo_monitor_title;
    private RelativeLayout hugo_monitor_on_off_switch_container;
    private RelativeLayout toolbar;


    private ProgressBar pb_video;
    private GestureDetector mGestureDetector;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    private MediaPlayer shootMP;

    private boolean isMoveing;
    private int prev_x;
    private int prev_y;

    private EasySwitcher mVideoFormatSwitcher;
    private TextView mRecordingInfoTextView;

    private final static int VELOCITY = 0;
    private final static int DISTANCE = 50;

    private Disposable Avgdisposable;
    private Disposable Bitdisposable;

    private boolean isExit = false;

    /**
     * Set in onDestroy. Both interval observers check it on their next tick to dispose themselves.
     */
    private boolean isDestroy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 设置屏幕常亮
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setContentView(R.layout.activity_hugo_cam);
    }

    @Override
    protected void setUpView() {
        // Forwards every message to messageProcess, which dispatches on msg.what.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        initTitle();
        initGlink();
        initView();
        initEvent();
        initData();
        initMediaPlayer();
        initBroadCast();

        // Started last, after initView has assigned mView and tv_bitRate, because both timers read
        // them.
        initBitRate();
    }

    private void initBitRate(){
        Observable.interval(1, TimeUnit.SECONDS)                    //参数1是一秒执行一次   参数2是设置时间单位
                .subscribeOn(Schedulers.newThread())     //开个新线程执行
                .observeOn(AndroidSchedulers.mainThread())      //回到主线程更新UI
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Bitdisposable = d;
                    }

                    @Override
                    public void onNext(Long i) {

                        // The interval keeps emitting after the screen closes, so each tick first
                        // checks isDestroy and disposes the subscription instead of touching
                        // views.
                        if(isDestroy && Bitdisposable != null) {
                            Bitdisposable.dispose();
                            return;
                        }

                        // 获取码率数据显示UI
                        float bitRate_show = Math.round(10*mView.bitRate)/10f;
                        // Rounds to one decimal: a bitRate of 12.345 gives Math.round(123.45) =
                        // 123, which becomes 12.3.
                        tv_bitRate.setText(bitRate_show+"");

                        // Zeroing the field after each read means the next shown value covers only
                        // what is added to it in the following second.
                        mView.bitRate=0f;
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // A second, slower timer reads the average rate every ten seconds. It only prints the
        // value and updates no view.
        Observable.interval(10, TimeUnit.SECONDS)                    //参数1是十秒执行一次   参数2是设置时间单位
                .subscribeOn(Schedulers.newThread())     //开个新线程执行
                .observeOn(AndroidSchedulers.mainThread())      //回到主线程更新UI
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Avgdisposable = d;
                    }

                    @Override
                    public void onNext(Long i) {

                        if(isDestroy && Avgdisposable != null) {
                            Avgdisposable.dispose();
                            return;
                        }

                        // 获取平均码率数据输出
                        int avg_bitRate = Math.round(10*(mView.avgRate));
                        // For avgRate 45.67, Math.round(456.7) = 457, printed as 45.7.
                        System.out.println(avg_bitRate/10.0f+"");

                        mView.avgRate =0f;
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initBroadCast() {
        headsetReceiver = new HeadsetReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // This receiver is unregistered in onDestroy. Without that, it would stay registered after
        // the activity is gone.
        registerReceiver(headsetReceiver, mIntentFilter);
    }

    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        img_right = (ImageView) findViewById(R.id.img_right);
        back_title = (TextView) findViewById(R.id.back_title);

        hugo_monitor_date = (TextView) findViewById(R.id.hugo_monitor_date);
        // Shows the time string held by the Global singleton. It is set once and not refreshed
        // here.
        hugo_monitor_date.setText(Global.getInstance().getRobotTime());
        back_title.setText(getString(R.string.back));
        back_title.setVisibility(View.INVISIBLE);

        left_img.setVisibility(View.VISIBLE);
        img_right.setVisibility(View.VISIBLE);

    }


    private void initGlink() {
        // The client comes from the Global singleton, so it is shared with other screens. It must
        // exist before initView and initData use it.
        mClient=  Global.getInstance().getSsudpClient();
    }

    private void initView() {
        videoLayout = (LinearLayout) findViewById(R.id.videoview_bottomtool_layout);
        layoutVideoView = (RelativeLayout) findViewById(R.id.videoview);
        hugo_monitor_title = (RelativeLayout) findViewById(R.id.hugo_monitor_title);
        hugo_monitor_on_off_switch_container = (RelativeLayout) findViewById(R.id.hugo_monitor_on_off_switch_container);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        mGestureDetector = new GestureDetector(this);

        // The view receives the handler and client along with the screen size in pixels. Message
        // what codes 1 to 6 are handled in messageProcess.
        mView = new SYWRealVideoViewGL(this, handler, mClient,
                DensityUtil.getWidthInPx(this),
                DensityUtil.getHeightInPx(this));
        mView.setOnTouchListener(this);
        mView.setFocusable(true);
        mView.setClickable(true);
        mView.setLongClickable(true);

        total_x = dm.widthPixels;// 手机屏幕宽度
        total_y = dm.heightPixels;// 手机屏幕高度
        // Index 0 places the video behind the layout's other children, so the overlays in the
        // layout stay on top of it.
        layoutVideoView.addView(mView, 0);

        hugo_monitor_on_off_switch=(Switch)findViewById(R.id.hugo_monitor_on_off_switch) ;
        mVideoFormatSwitcher = (EasySwitcher) findViewById(R.id.video_format_switcher);
        mRecordingInfoTextView = (TextView) findViewById(R.id.mRecordingInfoTextView);

        // The list order fixes the positions: 0 is 720P and 1 is 1080P. onSelectItem, message 4
        // and enableRecord all rely on this mapping.
        mVideoFormatSwitcher.setEasySwitcherCallback(mFormatSwitcherCallback);
        ArrayList<String> videoFormatList = new ArrayList<String>();
        videoFormatList.add("720P");
        videoFormatList.add("1080P");
        mVideoFormatSwitcher.initData(videoFormatList);

        pb_video = (ProgressBar) findViewById(R.id.pb_video);

        imageButtonRecord=(ImageButton)findViewById(R.id.imageButtonRecord);
        imageButtonMic=(ImageButton)findViewById(R.id.imageButtonMic);
        imageButtonPlayback=(ImageButton)findViewById(R.id.imageButtonPlayback);
        imageButtonPhoto=(ImageButton)findViewById(R.id.imageButtonPhoto);
        tv_bitRate = (TextView) findViewById(R.id.tv_bitRate);

    }

    /**
     * imageButtonFile is looked up only here, because it has no cached field set in initView.
     */
    private void initEvent() {

        findViewById(R.id.layout_left).setOnClickListener(this);
        findViewById(R.id.img_right).setOnClickListener(this);

        findViewById(R.id.imageButtonMic).setOnClickListener(this);
        findViewById(R.id.imageButtonPlayback).setOnClickListener(this);
        findViewById(R.id.imageButtonPhoto).setOnClickListener(this);
        findViewById(R.id.imageButtonRecord).setOnClickListener(this);
        findViewById(R.id.imageButtonFile).setOnClickListener(this);
        findViewById(R.id.hugo_monitor_on_off_switch_container).setOnClickListener(this);
        // View.setOnClickListener makes a view clickable, so these buttons are disabled only after
        // their listeners are set. They stay off until message 2 enables them.
        imageButtonMic.setClickable(false);
        imageButtonPhoto.setClickable(false);
        imageButtonRecord.setClickable(false);//拍摄
        imageButtonPlayback.setClickable(false);
    }

    private void initMediaPlayer() {
        shootMP = new MediaPlayer();
    }

    private void initData() {

        // Asks the client for the current resolution.
        mClient.getVideoResolution();

        // Shows the stored choice right away, before any resolution reply arrives.
        mVideoFormatSwitcher.updateSelectItem( DataUtils.getDefaultVideoResolution(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the recording state each time the screen resumes, so the record button matches
        // what the camera is doing.
        handler.post(synchronizedRecord);
    }

    Runnable synchronizedRecord = new Runnable() {
        @Override
        public void run() {
            // Sends a JSON status request under the recording-status tag.
            mClient.sendJSon(SSUDPConst.TAGID_VD_RD_STATUS_GET,Constent.GET_VIDEO_RECORDING_STATUS_REQUEST());
        }
    };

    // 录制时每半秒刷新一次录制时长
    Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            if (beginRecord) {
                // For example, 125000 ms since the start gives 125 s, shown as "02:05".
                long elapsed = SystemClock.uptimeMillis() - mRecordStartTime;
                mRecordingInfoTextView.setText(duration2time((int) (elapsed / 1000)));
                // Reschedules itself every 500 ms while recording. The label view is passed as the
                // token object of the posted message.
                handler.postAtTime(this, mRecordingInfoTextView, SystemClock.uptimeMillis() + 500);
            } else {
                // The loop ends here: once beginRecord is false, it hides the label and does not
                // post again.
                mRecordingInfoTextView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Runs on the main thread through handler, so it may touch views directly. Unknown what codes
     * are ignored.
     */
    void messageProcess(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 1://视频窗口初始化调整

                Log.e("messageProcess", "messageProcess");
                ViewGroup.LayoutParams layoutParams = layoutVideoView.getLayoutParams();
                // arg1 and arg2 carry the new width and height in pixels for the video container.
                layoutParams.width = msg.arg1;
                layoutParams.height = msg.arg2;
                layoutVideoView.setLayoutParams(layoutParams);
                break;
            case 2://视频显示了
                System.out.println("视频来了！！");
                // Enables the four controls that initEvent disabled, and hides the loading
                // spinner.
                imageButtonMic.setClickable(true);
                imageButtonPhoto.setClickable(true);
                imageButtonRecord.setClickable(true);
                imageButtonPlayback.setClickable(true);
                pb_video.setVisibility(View.GONE);

                break;

            case 3://视频显示结束了！
                imageButtonMic.setClickable(false);
                imageButtonPhoto.setClickable(false);
                imageButtonRecord.setClickable(false);
                imageButtonPlayback.setClickable(false);
                // The reverse of case 2: the controls lock and the spinner returns.
                pb_video.setVisibility(View.VISIBLE);
                break;

            case 4://视频清晰度返回
                int width = msg.arg1;
                // arg1 is the stream width. 1280 selects item 0 and 1920 selects item 1, and both
                // are saved as the default. Other widths change nothing.
                if (width == 640) {
                } else if (width == 1280) {
                    mVideoFormatSwitcher.updateSelectItem(0);
                    DataUtils.setDefaultVideoResolution(this, 0);

                } else if (width == 1920) {
                    mVideoFormatSwitcher.updateSelectItem(1);
                    DataUtils.setDefaultVideoResolution(this, 1);
                }
                break;
            case 5:// MoorebotQueryVideoRecordingInfo
                // The "result" string from the bundle is parsed. A status of 1 means the camera is
                // recording, and any other value is treated as stopped.
                int status= Constent.GET_VIDEO_RECORDING_STATUS_RESPONSE(bundle.getString("result"));
                if(status==1){
                    // is on  recording
                    imageButtonRecord.setSelected(true);
                    // startRecord keeps the existing start time if beginRecord is already true. A
                    // repeated status result therefore does not restart the counter.
                    startRecord();
                }else{
                    imageButtonRecord.setSelected(false);
                    stopRecord();
                }
                break;
            case 6:// MoorebotQueryMute
                // Only a parsed value of 1 opens the dialog.
                int mute= Constent.GET_MUTE_RESPONSE(bundle.getString("result"));
                if(mute == 1){
                    muteNotificationDialog();
                }
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it closes this screen.
     */
    private void muteNotificationDialog(){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle("Notification");
        builder.setMessage("Hugo Mute!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes a status request that has not run yet. Leaving the foreground then closes the
        // activity.
        handler.removeCallbacks(synchronizedRecord);
        finish();
    }

    /**
     * Records locally through the video view, not on the camera. It returns false only when
     * mp4Record fails, and in that case it clears the record state.
     */
    private boolean enableRecord(boolean bEnable) {

        // Plays the recording sound whether recording starts or stops.
        shootRecord();
        if(bEnable){
            //开始录制
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            String videoName="";
            // The file name uses a yyyyMMddHHmmss timestamp, a _720P or _1080P suffix from the
            // stored choice, and a random 0 to 9999 in brackets, for example "..._720P[42].mp4".
            if (DataUtils.getDefaultVideoResolution(this) == 0){
                videoName = simpleDateFormat.format(new Date())+"_720P"+String.format("[%d].mp4",new Random().nextInt(10000));
            }else{
                videoName = simpleDateFormat.format(new Date())+"_1080P"+String.format("[%d].mp4",new Random().nextInt(10000));
            }
            // The save folder is chosen by the client's strcid.
            String savePath=  FilePathManager.getCamVideoPath(mClient.clientCfg.strcid)+"/"+videoName;
            boolean init=  mView.mp4Record(savePath);
            if(!init) {
                imageButtonRecord.setSelected(false);
                stopRecord();
                return false;
            }
            imageButtonRecord.setSelected(true);
            startRecord();

        }else{
            mView.mp4RecorderClose();
            imageButtonRecord.setSelected(false);
            stopRecord();
        }
        return true;
    }


    /**
     * Safe to call again while already recording. Only the first call sets the start time.
     */
    public void startRecord() {
        if (!beginRecord) mRecordStartTime = SystemClock.uptimeMillis();
        beginRecord = true;
        mRecordingInfoTextView.setVisibility(View.VISIBLE);
        // Removing before posting keeps only one refresh loop. Two loops would update the label
        // twice per half second.
        handler.removeCallbacks(recordRunnable);
        handler.post(recordRunnable);
    }
    /**
     * Only clears the flag and hides the label. The next recordRunnable tick sees false and stops
     * rescheduling.
     */
    public void stopRecord(){
        beginRecord = false;
        mRecordingInfoTextView.setVisibility(View.GONE);
    }
    /**
     * Used by the record button. It sends start or stop commands to the camera instead of writing
     * a local file, then updates the button and timer to match.
     */
    private boolean enableRecordMoorebot(boolean isRecordEnable) {
        shootRecord();
        if(isRecordEnable){
            mClient.sendCommand(SSUDPConst.TAGID_VD_RD_START); //StartVideoRecording
            imageButtonRecord.setSelected(true);
            startRecord();
        }else{
            mClient.sendCommand(SSUDPConst.TAGID_VD_RD_STOP); //StopVideoRecording
            imageButtonRecord.setSelected(false);
            stopRecord();
        }
        return true;
    }
    /**
     * Reuses the single shootMP player.
     */
    public void shootRecord() {
        try {
            // reset returns the player to its idle state, which is required before setDataSource
            // can be called again.
            shootMP.reset();
            shootMP.setDataSource(this, Uri.parse("file:///system/media/audio/ui/VideoRecord.ogg"));
            shootMP.setVolume(1f, 1f);
            shootMP.prepare();
            shootMP.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns MM:SS under an hour and HH:MM:SS from one hour up. Zero or negative input gives
     * "00:00".
     */
    public String duration2time(int duration) {
        // 00:00
        String time = "00:00";
        if (duration <= 0) {

        }else if(duration / 60 < 60){
            int minute = duration / 60;
            int second = duration % 60;
            time = unitFormat(minute) + ":" + unitFormat(second);
        }else {
            // For 3725 s: duration/60 = 62, which is 60 or more, so hour = 1, minute = 62 % 60 =
            // 2, second = 3725 − 3600 − 120 = 5, giving "01:02:05".
            int hour = (duration / 60) / 60;
            // Caps the display so the hour field stays two digits. For example, 360000 s is 100
            // hours and shows "99:59:59".
            if (hour > 99){
                return "99:59:59";
            }
            int minute = (duration / 60) % 60;
            int second = duration - hour * 3600 - minute * 60;
            time = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
        }
        return time;
    }

    /**
     * Zero-pads only values from 0 to 9, so 7 becomes "07". Negatives and values of 10 or more
     * pass through unchanged, such as -3 giving "-3".
     */
    public String unitFormat(int time) {
        String timeStr = null;
        if (time >= 0 && time < 10) {
            timeStr = "0" + Integer.toString(time);
        } else {
            timeStr = "" + time;
        }

        return timeStr;
    }

    /**
     * Handles the resolution chooser. Positions follow the list built in initView.
     */
    private EasySwitcher.EasySwitcherCallbackImpl mFormatSwitcherCallback = new EasySwitcher.EasySwitcherCallbackImpl() {

        @Override
        public void onShowList() {
        }

        @Override
        public void onSelectItem(int position, String selectedValue) {
            // Picking the item already saved sends nothing, which avoids a repeated resolution
            // command.
            if (DataUtils.getDefaultVideoResolution(TestMonitorActivity.this) == position) {
                return;
            }

            DataUtils.setDefaultVideoResolution(TestMonitorActivity.this, position);
            // Position 0 asks for 1280x720. Every other position asks for 1920x1080.
            if (position == 0) {
                mClient.setVideoResolution(1280,720);
            } else if (position == 1) {
                mClient.setVideoResolution(1920,1080);
            }else {
                mClient.setVideoResolution(1920,1080);
            }
        }
    };

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.hugo_monitor_on_off_switch_container:
                //cut off the video
                if(hugo_monitor_on_off_switch.isChecked()){
                    mView.setSwitch_off(false);
                }else{
                    mView.setSwitch_off(true);
                }
                hugo_monitor_on_off_switch.toggle();
                break;
            case R.id.imageButtonFile:
                Intent intent=new Intent();
                intent.setClass(this,FileChoiseActivity.class);
                startActivity(intent);
                // Opens the file browser and closes this screen, so going back does not return
                // here.
                finish();
                break;
            case R.id.imageButtonPhoto:
                takephoto();
                break;
            case R.id.imageButtonRecord:
                // The button's selected state tracks whether recording is on, and
                // enableRecordMoorebot sets it to the new state.
                if(view.isSelected()){
                    // 关闭视频录制
                    enableRecordMoorebot(false);
                }else{
                    // 开启视频录制
                    enableRecordMoorebot(true);
                }
                break;
            case R.id.imageButtonMic:
                // The selected state doubles as the on/off flag for both the mic and playback
                // buttons.
                if(view.isSelected()){
                    // 关闭麦克风
                    view.setSelected(false);
                    mView.enableMicrophone(false);
                }else{
                    // 打开麦克风
                    view.setSelected(true);
                    mView.enableMicrophone(true);
                }
                break;
            case R.id.imageButtonPlayback:
                if(view.isSelected()){
                    // 关闭播放
                    view.setSelected(false);
                    mView.enableVoice(false);
                }else{
                    // 开启播放
                    view.setSelected(true);
                    mView.enableVoice(true);
                }
                break;
            case R.id.layout_left:
                finish();
                break;
            case R.id.img_right:

                // Opens the recording settings as a dialog fragment tagged "dialogFragment".
                RecordSetDialogFragment dialogFragment = new RecordSetDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "dialogFragment");
                break;
        }

    }

    /**
     * Saves a JPEG named with a timestamp and a random 0 to 9999 in brackets, then gives feedback
     * with a flash, a shutter sound and a short vibration.
     */
    private void takephoto() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String photoName = simpleDateFormat.format(new Date())+String.format("[%d].jpg",new Random().nextInt(10000));
        String photoPath = FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid)+"/"+photoName;
        mView.SaveImage(photoPath);
        // Fades the video from 10% to full opacity over 300 ms as a flash effect.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1);
        alphaAnimation.setDuration(300);
        mView.startAnimation(alphaAnimation);
        shootSound();
        Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A zero delay then 50 ms on, with repeat index -1, vibrates once with no repeat.
        long[] pattern = {0, 50};
        mVibrator.vibrate(pattern, -1);
    }

    /**
     * Same reset, set source and prepare sequence as shootRecord, but with the camera click sound.
     */
    public void shootSound() {
        try {
            shootMP.reset();
            shootMP.setDataSource(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            shootMP.setVolume(1f, 1f);
            shootMP.prepare();
            shootMP.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs CloseSleep to have run first, because wakeLock is only assigned there.
     */
    private void releaseSleep() {
        wakeLock.release();
    }

    /**
     * Keeps the screen bright until releaseSleep is called.
     */
    private void CloseSleep() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Bklight Lock");
        wakeLock.acquire();
    }



    // 屏幕方向改变时调用
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Takes the size of the new configuration in pixels, replacing the values from
        // setUpContentView.
        total_x =  DensityUtil.getWidthInPx(this);
        total_y =  DensityUtil.getHeightInPx(this);
        // Landscape hides the title and toolbar and gives the video the full screen. Portrait
        // restores them and fixes the video height at 210 dp.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            hugo_monitor_title.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            mView.viewAdjust( DensityUtil.getWidthInPx(this), DensityUtil.getHeightInPx(this));
            hideStatusBar();
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            showStatusBar();
            hugo_monitor_title.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            mView.viewAdjust( DensityUtil.getWidthInPx(this), DensityUtil.dip2px(this,210));
        }
        System.out.println("MonitorActivity on ConfigurationChanged!");
        System.out.println("mView:width :" + mView.getWidth() + "-----mView:height:" + mView.getHeight());
    }

	/**
	 * Setting visibility to 0 removes any fullscreen and hide-navigation flags that hideStatusBar
	 * set.
	 */
	private void showStatusBar() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		final View decorView = getWindow().getDecorView();
		// Below KitKat, only the window flag changes here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		int uiOptions = 0;
		decorView.setSystemUiVisibility(uiOptions);
	}

	/**
	 * Draws the window under the system bars and hides both the status and navigation bars.
	 */
	private void hideStatusBar() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		final View decorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		int uiOptions = 0;  

		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;    
		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;      
		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;    
		uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;    
		// The sticky immersive flag needs KitKat, which is why older versions return early. Bars
		// swiped in by the user hide again on their own.
		uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(uiOptions);
	}


    @Override
    public void onShowPress(MotionEvent e) {
        Log.i("MotionEvent", "onShowPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.i("MotionEvent", "onSingleTapUp");

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        Log.i("MotionEvent", "onScroll" + (e1.getX() - e2.getX()));

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.i("MotionEvent", " onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        Log.i("MotionEvent", "" + (e1.getX() - e2.getX()));

        return false;
    }

    /**
     * Tracks two-finger spacing, then hands every event to the gesture detector and returns its
     * result.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int nCnt = event.getPointerCount();
        System.out.println("nCnt:" + nCnt);

        // ACTION_MASK removes the pointer index bits, so the comparison catches any second pointer
        // going down.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
                && (2 == nCnt)) {
            int nX = Math.abs((int) event.getX(0) - (int) event.getX(1));
            int nY = Math.abs((int) event.getY(0) - (int) event.getY(1));
            // Straight-line distance between the two fingers: a gap of 30 px by 40 px gives 50.
            nLenStart = Math.sqrt((double) nX * nX + (double) nY * nY);

        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP
                && (2 == nCnt)) {
            int nX = Math.abs((int) event.getX(0) - (int) event.getX(1));
            int nY = Math.abs((int) event.getY(0) - (int) event.getY(1));
            double Len = Math.sqrt((double) nX * nX + (double) nY * nY);

        }

        // onDown returns false, so the detector reports false for a down event and the video
        // view's own touch handling still runs.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both interval timers at their next tick.
        isDestroy = true;
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        if (shootMP != null) {
            if (shootMP.isPlaying()) shootMP.stop();   // an idle player (no photo or recording yet) refuses stop()
            shootMP.release();
        }
        System.out.println("MonitorActivity on Destroy");
    }

    /**
     * Routes audio to the speaker when headphones are unplugged.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The headset broadcast's "state" extra is 0 for unplugged and 1 for plugged.
                // Unplugged turns the speakerphone on, and plugged turns it off.
                if (intent.getIntExtra("state", 0) == 0) {
                    am.setSpeakerphoneOn(true);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    am.setSpeakerphoneOn(false);
                }
            }
        }
    }

    /**
     * Returning false here makes the gesture detector return false for down events.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Left empty: all setup happens in setUpContentView and setUpView.
     */
    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }

}
