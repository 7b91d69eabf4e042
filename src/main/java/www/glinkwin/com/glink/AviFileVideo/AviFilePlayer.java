/*
 * Full-screen activity that plays the video file named by the "fileName" intent extra through
 * SYWAviFileVideoView and drives its controls. setUpContentView builds the view, fills in the time
 * labels and sizes the seek bar in frames. It also installs a Handler through which the view
 * reports playing, pause, stop, error, new-frame, size-change and replay events, which update the
 * buttons, seek bar and current time. A background thread calls isPlaying on the view every 300 ms
 * until onPause sets isExit. A full wake lock holds from setup until onPause, which also destroys
 * the view and finishes the activity.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.R;

public class AviFilePlayer extends BaseActivity implements View.OnClickListener{

    SYWAviFileVideoView mView;

    private ImageButton playBtn;
    private SeekBar playerSeekBar;
    private ImageButton imageButtonRePlay;
    RelativeLayout toobar;
    RelativeLayout headbar;
    LinearLayout videoview_tool_layout;
    LinearLayout layout_back;
    /**
     * Written by onPause and read by the polling thread started in setUpContentView.
     */
    private boolean isExit = false;
    /**
     * True from the start to the end of a seek-bar drag, so new-frame events do not move the thumb
     * under the user's finger.
     */
    private boolean isSeekBarDrag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpView() {


    }

    /**
     * The view must exist before the labels and seek bar read its times and frame count. The
     * handler is set before play so the first events reach it.
     */
    @Override
    protected void setUpContentView()//主入口
    {
        hideStatusBar();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        setContentView(R.layout.activity_avi_file_player);


        String fileName = getIntent().getStringExtra("fileName");

        mView = new SYWAviFileVideoView(this, fileName, dm);
        final RelativeLayout realtimeviewLayout = (RelativeLayout) findViewById(R.id.videoview);
        realtimeviewLayout.addView(mView, 0);

        toobar = (RelativeLayout) findViewById(R.id.toolbar);

        headbar = (RelativeLayout)findViewById(R.id.headbar);
        layout_back = (LinearLayout)findViewById(R.id.layout_back);
        videoview_tool_layout = (LinearLayout)findViewById(R.id.videoview_bottomtool_layout);

        layout_back.setOnClickListener(this);
        // Milliseconds become minutes and seconds. For example, 125000 ms gives 125 s and the text
        // "  02:05  ".
        String videoviewTime = String.format("  %02d:%02d  ", (mView.getPlayTimeMs()/ 1000)/60, (mView.getPlayTimeMs()/ 1000)%60);

        TextView currentTextView = (TextView)findViewById(R.id.currentPlayerSeconds);
        currentTextView.setText(videoviewTime);

        videoviewTime = String.format("  %02d:%02d  ", (mView.getTotalTimeMs()/ 1000)/60, (mView.getTotalTimeMs()/ 1000)%60);
        TextView totalTextView = (TextView)findViewById(R.id.totalPlayerSeconds);
        totalTextView.setText(videoviewTime);

        playerSeekBar = (SeekBar)findViewById(R.id.playerSeekBar);
        // Seek-bar units are frames, matching getCurrentFramePos and seekToFrame.
        playerSeekBar.setMax(mView.getTotalFrame());

        playBtn = (ImageButton)findViewById(R.id.imageButtonPlayPause);
        imageButtonRePlay = (ImageButton)findViewById(R.id.imageButtonRePlay);
        playBtn.setOnClickListener(this);
        imageButtonRePlay.setOnClickListener(this);
        RelativeLayout.LayoutParams  videoviews =new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        videoviews.setMargins(0, 0, 0, 0);
        mView.setLayoutParams(videoviews);
        Log.i("realview", "onCreate");

        Log.i("connect", "connect");

        // Acquires the wake lock that onPause releases.
        CloseSleep();


        final Context context = this;
        //视频信号,文件播放开始,停止事件通知。
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Shows the play/pause button with the pause icon and hides the replay button,
                    // which undoes what MSG_REPLAY showed.
                    case SYWAviFileVideoView.MSG_PLAYING:

                        playBtn.setVisibility(View.VISIBLE);
                        imageButtonRePlay.setVisibility(View.GONE);
                        playBtn.setImageBitmap(((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_img_pause_normal_white)).getBitmap());
                        break;

                    // These cases fall through to a single branch that switches the button to the
                    // play icon.
                    case SYWAviFileVideoView.MSG_PAUSE:
                    case SYWAviFileVideoView.MSG_STOP:
                    case SYWAviFileVideoView.MSG_ERR:
                        playBtn.setImageBitmap(((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_img_play_normal_white)).getBitmap());
                        break;
                    case SYWAviFileVideoView.MSG_NEW_FRAME:
                        // During a drag, the frame position is left alone; the final position is
                        // applied in onStopTrackingTouch.
                        if(false == isSeekBarDrag) {
                            playerSeekBar.setProgress(mView.getCurrentFramePos());
                            String time = String.format("  %02d:%02d  ", (mView.getPlayTimeMs() / 1000) / 60, (mView.getPlayTimeMs() / 1000) % 60);

                            TextView currentTextView = (TextView) findViewById(R.id.currentPlayerSeconds);
                            currentTextView.setText(time);
                        }
                        break;
                    case SYWAviFileVideoView.MSG_VIDEO_SIZE_CHANGE:
                        // 按 arg1, arg2 调整视频区域大小
                        ViewGroup.LayoutParams layoutParams = realtimeviewLayout.getLayoutParams();
                        layoutParams.width = msg.arg1;
                        layoutParams.height = msg.arg2;
                        realtimeviewLayout.setLayoutParams(layoutParams);
                        break;

                    case SYWAviFileVideoView.MSG_REPLAY://播放完成，显示重放按钮和工具栏
                        playBtn.setVisibility(View.GONE);
                        imageButtonRePlay.setVisibility(View.VISIBLE);
                        toobar.setVisibility(View.VISIBLE);
                        headbar.setVisibility(View.VISIBLE);
                        videoview_tool_layout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        mView.setHandler(handler);
         mView.play();

         playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             // Playback is paused around the seek, then resumed from the frame under the thumb.
             public void onStopTrackingTouch(SeekBar seekBar) {
                 mView.pause();
                 mView.seekToFrame(seekBar.getProgress());
                 mView.play();
                 isSeekBarDrag = false;
             }

             public void onStartTrackingTouch(SeekBar seekBar) {
                 isSeekBarDrag = true;
             }

             public void onProgressChanged(SeekBar seekBar, int progress,
                                           boolean fromUser) {

             }
         });



        // Polls the view every 300 ms. The thread ends at the first check after onPause sets
        // isExit.
        new Thread(){
            public void run()
            {
                isExit = false;
                while(!isExit){
                    delayms(300);
                    mView.isPlaying();
                }
            }
        }.start();
        // Metrics are read again after setup, so viewAdjust gets the current screen width and
        // height.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mView.viewAdjust(dm.widthPixels,dm.heightPixels);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles according to the view's current state. The icon changes only in the handler,
            // when the view reports the new state.
            case R.id.imageButtonPlayPause: {
                if (mView.isPlaying())
                    mView.pause();
                else
                    mView.play();
            }
            break;
            case R.id.imageButtonRePlay:
            {
                // The buttons are swapped at once rather than waiting for MSG_PLAYING.
                VideReplay();
                playBtn.setVisibility(View.VISIBLE);
                imageButtonRePlay.setVisibility(View.GONE);
            }
                break;
            case R.id.layout_back:
            {
                this.finish();
            }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts from the first frame.
     */
    private void  VideReplay() {
        mView.seekToFrame(0);
        mView.play();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        super.onTouchEvent(event);

        // Any touch-down toggles the three bars together, and the top toolbar's visibility decides
        // which way.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(toobar.getVisibility() == View.VISIBLE) {
                    videoview_tool_layout.setVisibility(View.INVISIBLE);
                    toobar.setVisibility(View.INVISIBLE);
                    headbar.setVisibility(View.INVISIBLE);
                }else {
                    videoview_tool_layout.setVisibility(View.VISIBLE);
                    toobar.setVisibility(View.VISIBLE);
                    headbar.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }

        // Returns true, so every touch counts as consumed.
        return true;
    }


    private PowerManager powerManager;

    /**
     * Must follow CloseSleep, since wakeLock is only set there.
     */
    private void releaseSleep() {
        wakeLock.release();
    }

    /**
     * A full wake lock keeps the screen and backlight on during playback.
     */
    private void CloseSleep() {

        powerManager = (PowerManager) getSystemService ( POWER_SERVICE );
        wakeLock = powerManager.newWakeLock ( PowerManager.FULL_WAKE_LOCK, "Bklight Lock" );
        wakeLock.acquire ();
    }

    private PowerManager.WakeLock wakeLock;

    private void hideStatusBar() {
        View decorView = getWindow().getDecorView();
        // The immersive flags need API level 19, so older systems keep their status bar.
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }

        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }
    /**
     * Re-fits the video to the new screen size, for example after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mView.viewAdjust(dm.widthPixels,dm.heightPixels);
    }

    /**
     * Leaving the screen stops the polling thread, frees the view and the wake lock, and closes
     * the activity, so playback does not continue after the activity is left.
     */
    @Override
    protected void onPause() {
        isExit = true;
        mView.destroy();
        super.onPause();
        releaseSleep();
        finish();

    }
    private void delayms(int ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
