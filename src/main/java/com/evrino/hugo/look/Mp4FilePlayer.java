/*
 * Plays one video file, whose path comes in through the launching intent, on a surface sized to
 * 16:9, with an auto-hiding control bar, a seek bar and Play, Pause and Replay buttons. onResume
 * builds a preview frame and a prepared MediaPlayer, and onPause stops and releases them, so every
 * return to the screen starts again from a fresh player. Playback begins only through play(),
 * which attaches the surface, hides the preview and starts a progress loop. A single Handler
 * carries two self-timed messages: 273 hides the controls after delay_time, and 272 repeats every
 * 10 ms to move the seek bar while playing. Landscape rotation switches the window to full screen
 * and resizes the surface.
 */
package com.evrino.hugo.look;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrino.hugo.R;

import java.io.IOException;

public class Mp4FilePlayer extends Activity implements View.OnClickListener {

    /**
     * Path passed to both MediaMetadataRetriever and MediaPlayer; it is read once in onCreate, so
     * a new intent on a running instance is not picked up.
     */
    String Mp4FileName="";
    private MediaPlayer player;
    private RelativeLayout videoview_bottomtool_layout;
    private SurfaceView surfaceView;
    private TextView currentPlayerSeconds, totalPlayerSeconds;
    private SeekBar seekBar;
    private int currentPosition;
    ImageButton imageButtonPause, imageButtonPlay, imageButtonReplay;
    /**
     * Created in initHandler on the main thread, so its messages may touch views; stop() must
     * remove both message codes before the player is released.
     */
    private Handler mHandler;
    LinearLayout toobar;
    /**
     * Last seek-bar target in milliseconds, since the bar's max is set to the duration.
     */
    int position;
    int duration;
    ImageView image;
    private boolean portrait;
    ViewGroup.LayoutParams params;
    private DisplayMetrics displayMetrics;
    /**
     * While false, each 272 tick schedules the next one.
     */
    private boolean isExit = false;
    LinearLayout layout_back;
    /**
     * Set when playback completes and cleared by play(); on a tap on the player area it decides
     * whether Replay or Play is shown.
     */
    private boolean playFinish = false;
    private RelativeLayout playerArea;

    /**
     * Milliseconds the controls stay visible after an interaction before message 273 hides them.
     */
    private int delay_time = 5000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mp4_file_player);
        Mp4FileName = getIntent().getStringExtra("fileName");
        initView();
        initHandler();
        initSurfaceView();
        initEvent();
    }
    private int vWidth, vHeight;
    private void initSurfaceView() {
        surfaceView = (SurfaceView) findViewById(R.id.videoview);
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        vWidth = displayMetrics.widthPixels;
        // Height is derived from the screen width for a 16:9 frame, e.g. 1080 px wide gives
        // 1080*9/16 = 607 px after integer division.
        vHeight = vWidth * 9 / 16;
        params = surfaceView.getLayoutParams();
        params.height = vHeight;
        surfaceView.setLayoutParams(params);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() { // 为SurfaceView添加状态监听

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview is built before the player so the image is set even when initPlayer finishes
        // the activity on a bad file.
        initThumb();
        initPlayer();
    }

    /**
     * Pending ticks are removed first, because a 272 tick arriving after player is set to null
     * would call isPlaying on null.
     */
    private void stop() {
        mHandler.removeMessages(273);
        mHandler.removeMessages(272);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
    private void initPlayer() {
        player = new MediaPlayer();

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(Mp4FileName);
            // Synchronous prepare, so the duration and position read below are already valid.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file leaves nothing to play: the screen closes.
            player.release();
            player = null;
            finish();
            return;
        }
        // Milliseconds become minutes and seconds, e.g. 125000 ms gives 125 s, shown as "  02:05
        // ".
        String CurrentTime=String.format("  %02d:%02d  ", player.getCurrentPosition() / 1000/60,player.getCurrentPosition() / 1000%60);
        String TotalTime=String.format("  %02d:%02d  ", player.getDuration() / 1000/60,player.getDuration() / 1000%60);
        currentPlayerSeconds.setText(CurrentTime);
        totalPlayerSeconds.setText(TotalTime);
        // The seek bar works in milliseconds, so its progress maps straight to seekTo.
        seekBar.setMax(player.getDuration());
        seekBar.setProgress(0);
        videoview_bottomtool_layout.setVisibility(View.VISIBLE);
        toobar.setVisibility(View.VISIBLE);
        layout_back.setVisibility(View.VISIBLE);
        // A fresh player shows only Play; the controls stay up until the first timed hide is
        // scheduled.
        imageButtonPause.setVisibility(View.GONE);
        imageButtonPlay.setVisibility(View.VISIBLE);
        imageButtonReplay.setVisibility(View.GONE);
        // On completion the controls come back with Replay and stay up, because the hide timer is
        // cancelled, and the bar is pinned to its end.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoview_bottomtool_layout.setVisibility(View.VISIBLE);
                toobar.setVisibility(View.VISIBLE);
                layout_back.setVisibility(View.VISIBLE);
                playFinish = true;
                imageButtonPause.setVisibility(View.GONE);
                imageButtonPlay.setVisibility(View.GONE);
                imageButtonReplay.setVisibility(View.VISIBLE);
                mHandler.removeMessages(273);
                seekBar.setProgress(seekBar.getMax());
            }
        });
    }


    private void initThumb() {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            media.setDataSource(Mp4FileName);
            // getFrameAtTime takes microseconds, so this asks for the frame nearest the very
            // start.
            bitmap = media.getFrameAtTime(1);
            media.release();
        } catch (IOException | RuntimeException e) {
            // A missing or unreadable file gives no preview; initPlayer then closes the screen.
            e.printStackTrace();
        }
        // The preview sits over the surface until play() hides it; the seek handler uses its
        // visibility to tell whether playback has ever started.
        image = (ImageView) findViewById(R.id.previewImage);
        image.setImageBitmap(bitmap);
        image.setVisibility(View.VISIBLE);
    }


    private void initView() {
        imageButtonPlay = (ImageButton) findViewById(R.id.imageButtonPlay);
        imageButtonReplay = (ImageButton) findViewById(R.id.imageButtonRePlay);
        imageButtonPause = (ImageButton) findViewById(R.id.imageButtonPause);
        seekBar = (SeekBar) findViewById(R.id.playerSeekBar);
        toobar = (LinearLayout) findViewById(R.id.toolbar);
        layout_back = (LinearLayout) findViewById(R.id.layout_back);
        currentPlayerSeconds = (TextView) findViewById(R.id.currentPlayerSeconds);
        totalPlayerSeconds = (TextView) findViewById(R.id.totalPlayerSeconds);
        videoview_bottomtool_layout = (RelativeLayout) findViewById(R.id.videoview_bottomtool_layout);
        playerArea = (RelativeLayout) findViewById(R.id.lol);
    }


    /**
     * The activity itself handles clicks for the three buttons, the player area and the back area;
     * the seek bar has its own listener.
     */
    private void initEvent(){
        imageButtonReplay.setOnClickListener(this);
        imageButtonPlay.setOnClickListener(this);
        imageButtonPause.setOnClickListener(this);
        playerArea.setOnClickListener(this);
        layout_back.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            // 停止拖动时调回到相应位置播放 主要调用player.seekTo的这个方法
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is already in milliseconds, so it is passed to seekTo unchanged.
                position=seekBar.getProgress();
                player.seekTo(position);
                // Playback resumes after every drag, even if it was paused before the drag began.
                // Before the first play the display is attached and the progress loop started.
                if (image.getVisibility() == View.VISIBLE) play(); else player.start();
                imageButtonPause.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(273,delay_time);
            }
            @Override
            // 开始拖动时，暂停播放，同时隐去播放按钮
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback is paused only if running, and all three buttons are hidden for the
                // drag; the one cancelled hide timer is rescheduled when the drag ends.
                if (player.isPlaying()) player.pause();
                imageButtonPause.setVisibility(View.GONE);
                imageButtonReplay.setVisibility(View.GONE);
                imageButtonPlay.setVisibility(View.GONE);
                mHandler.removeMessages(273);
            }
            // 拖动条拖动中调用此方法
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromuser) {
            }
        });
    }
    private void initHandler() {

        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                switch (msg.what)
                {
                    // Timed hide of the bottom bar, toolbar and back area; it leaves the buttons'
                    // own visibility as it is.
                    case 273:             //处理定时handler
                        System.out.println("111111111111111111");
                        videoview_bottomtool_layout.setVisibility(View.INVISIBLE);
                        toobar.setVisibility(View.INVISIBLE);
                        layout_back.setVisibility(View.INVISIBLE);
                        break;
                    // Progress tick, first sent by play(); it keeps rescheduling itself while
                    // paused and updates the bar and time only while playing.
                    case 272:
                        if (isExit) {

                        } else {
                            if (player.isPlaying()) {
                                seekBar.setProgress(player.getCurrentPosition());
                                String CurrentTime = String.format("  %02d:%02d  ", player.getCurrentPosition() / 1000 / 60, player.getCurrentPosition() / 1000 % 60);
                                currentPlayerSeconds.setText(CurrentTime);

                            }
                            mHandler.sendEmptyMessageDelayed(272, 10);   //每10ms刷新一次进度条

                        }

                        break;

                    default:
                        break;
                }
            }
        };

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonPause:
                mHandler.removeMessages(273);
                imageButtonPlay.setVisibility(View.VISIBLE);
                imageButtonPause.setVisibility(View.GONE);
                imageButtonReplay.setVisibility(View.GONE);
                player.pause();
                mHandler.sendEmptyMessageDelayed(273, delay_time);
                break;
            case R.id.imageButtonPlay:
                imageButtonPlay.setVisibility(View.GONE);
                imageButtonReplay.setVisibility(View.GONE);
                imageButtonPause.setVisibility(View.VISIBLE);
                mHandler.removeMessages(273);
                // A position above zero means playback has been started before, so start()
                // resumes; at zero play() is still needed to attach the surface and hide the
                // preview.
                if (player.getCurrentPosition() > 0) {
                    player.start();
                } else {
                    play();
                }
                mHandler.sendEmptyMessageDelayed(273, delay_time);
                break;
            case R.id.imageButtonRePlay:
                mHandler.removeMessages(273);
                imageButtonPlay.setVisibility(View.GONE);
                imageButtonReplay.setVisibility(View.GONE);
                imageButtonPause.setVisibility(View.VISIBLE);
                // After completion start() restarts the player from the beginning, and play() also
                // clears playFinish.
                play();
                mHandler.sendEmptyMessageDelayed(273, delay_time);
                break;
            case R.id.layout_back:
                finish();
                break;
            // Tapping the player area toggles the controls; hiding them also cancels the pending
            // timed hide.
            case R.id.lol:
                if(videoview_bottomtool_layout.getVisibility()== View.VISIBLE)
                {
                    videoview_bottomtool_layout.setVisibility(View.INVISIBLE);
                    toobar.setVisibility(View.INVISIBLE);
                    layout_back.setVisibility(View.INVISIBLE);
                    mHandler.removeMessages(273);
                }else{
                    videoview_bottomtool_layout.setVisibility(View.VISIBLE);
                    toobar.setVisibility(View.VISIBLE);
                    layout_back.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(273, delay_time);
                    // All three buttons are hidden first, then exactly one is shown: Pause if
                    // playing, Replay if finished, otherwise Play.
                    imageButtonPause.setVisibility(View.GONE);
                    imageButtonPlay.setVisibility(View.GONE);
                    imageButtonReplay.setVisibility(View.GONE);
                    if (player.isPlaying()) {
                        imageButtonPause.setVisibility(View.VISIBLE);
                    } else if (playFinish) {
                        imageButtonReplay.setVisibility(View.VISIBLE);
                    }
                    else {
                        imageButtonPlay.setVisibility(View.VISIBLE);
                    }

                }
                break;
        }
    }
    /**
     * Every start from the preview or from completion goes through here, so the surface is
     * attached and the progress loop sent each time.
     */
    public void play() {
        playFinish = false;
        try {
            player.setDisplay(surfaceView.getHolder());
            player.start();         //好了，可以开始播放了吧
            image.setVisibility(View.GONE);
            mHandler.sendEmptyMessage(272);

        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true;
        } else {
            portrait = false;
        }

        // Any orientation other than portrait is treated as full screen.
        setFullScreen(!portrait);
    }
    private void setFullScreen(boolean fullScreen) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
            /*
            如果视频，图谱播放变模糊，或者有一条黑边，这里要注意如果景象翻转导致的屏幕的宽度高度值变化，重新设定更新宽高。
            * */
        if (fullScreen) {
            // This local shadows the params field.
            ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
            vHeight = displayMetrics.heightPixels;
            vWidth = displayMetrics.widthPixels;
            // displayMetrics is not refreshed in this branch, so it still holds the metrics from
            // its last refresh; with a 1080 px wide portrait reading the surface becomes 1080 px
            // high and 1080*16/9 = 1920 px wide.
            params.height = vWidth;
            params.width=vWidth*16/9;
            surfaceView.setLayoutParams(params);
            // The window flag and the immersive system UI flags together hide the status and
            // navigation bars; sticky immersive lets them return only briefly on a swipe.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            surfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            surfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            // Metrics are read again here so the height follows the current width by the same 16:9
            // rule as initSurfaceView.
            params = surfaceView.getLayoutParams();
            displayMetrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            vWidth = displayMetrics.widthPixels;
            vHeight = vWidth * 9 / 16;
            params.height = vHeight;
            surfaceView.setLayoutParams(params);
        }
    }
}
