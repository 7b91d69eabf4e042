/*
 * Runs a live listening screen for the device behind the global SSUDP client. The playback button
 * switches remote VOX on or off through SSUDPVoip. Packets on channel 1 arrive in two halves,
 * which are joined into AAC frames and queued on the AudioDecoder that feeds AudioPlay. A seek bar
 * sends a VOX level through the shared PrivateUdpQueue. Two RxJava timers run alongside: one hides
 * the settings panel after 10 seconds, and a 10-second watchdog re-enables VOX when no audio
 * arrived in the last window. Stream packets tagged TAGID_MUTE_NOTIFICATION_ACK go through the
 * Handler, and a reply of 1 shows a dialog that closes the activity.
 */
package com.evrino.hugo.look;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrino.hugo.BaseAppCompatActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.look.view.WaveView;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;
import com.evrino.hugo.view.HubbleAlertDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import www.glinkwin.com.glink.AAC.AudioDecoder;
import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.PrivateUdpQueue;
import www.glinkwin.com.glink.ssudp.PrivateUdpRecv;
import www.glinkwin.com.glink.ssudp.PrivateUdpSend;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class VoiceActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private LinearLayout layout_left, ly_vad;
    private ImageView left_img;
    private TextView back_title, center_title;
    private TextView hugo_gallery_date;
    private ImageButton imageButtonPlayback;
    private ImageView img_right;
    private WaveView waveView;

    private SSUDPVoip voip;
    private SYWAudioRecord audioRecord;
    private AudioDecoder audioDecoder;
    private AudioPlay audioPlay;

    /**
     * Shared singleton queue; both the VOX read in initVOX and the VOX write from the seek bar go
     * through it, and their replies come back through PrivateUdpSend.RequestListener callbacks.
     */
    PrivateUdpQueue privateQueueModel;
    private Disposable mDisposable, mCheckDisposable;
    private HubbleAlertDialog mAlertDialog;
    private Handler handler;
    private SeekBar vad_seekbar;
    /**
     * data and dataInfo are per-packet scratch buffers. aacTempData holds the first half of a
     * frame until a matching second half arrives, and aacData is the joined frame handed to the
     * decoder queue.
     */
    private byte[] data, dataInfo, aacData, aacTempData;
    /**
     * Set to true by every channel 1 packet handled while the decoder runs, and cleared on each
     * watchdog tick, so it means "audio was seen in the last 10 seconds".
     */
    private boolean audioFlag = false;
    /**
     * Index read from the pending first half; the second half must carry currentIndex + 1.
     */
    private long currentIndex;
    /**
     * Maps seek bar position to the VOX value sent to the device; getKey does the reverse lookup
     * on replies.
     */
    private Map<Integer, Integer> valueMap = new HashMap<Integer, Integer>();

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }

    @Override
    protected void setUpContentView() {
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setContentView(R.layout.look_voice_activity);
    }

    @Override
    protected void setUpView() {
        // Listener callbacks only post to this Handler. Dialogs are built in messageProcess on the
        // Handler's thread, not inside the callback.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };

        // Order matters: initView must create mAlertDialog and vad_seekbar before initVOX uses
        // them, and initView must find imageButtonPlayback before initEvent and initAudioRecord
        // touch it.
        initGlink();
        initTitle();
        initView();
        initEvent();
        initAudioRecord();

        initValue();
        initVOX();//VOX初始化
        initCloseConfig();
        initCheckFlag();

        isFirst();
    }

    /**
     * Shows the VOX tip only when DataUtils reports a first start; the dialog can be closed only
     * with OK.
     */
    private void isFirst() {
        //首次进入
        if (DataUtils.isFirstStartVOX(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(VoiceActivity.this, R.style.MyAlertDialogStyle);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.Note));
            builder.setMessage(getString(R.string.look_vox_tips));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void messageProcess(Message msg) {
        Bundle bundle = msg.getData();
        // The value 6 is set only by mOnStreamRecvedListener; any other what is ignored.
        if (msg.what == 6) {
            String result = bundle.getString("result");
            // Only a parsed response of 1 shows the dialog; every other value is ignored.
            switch (Constent.GET_MUTE_RESPONSE(result)) {
                case 1:
                    muteNotificationDialog();
                    break;
            }
        }
    }

    private void muteNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(getString(R.string.mute_tips));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Closing the dialog also ends the activity, so onDestroy releases the audio
                // chain.
                finish();
            }
        });
        builder.show();
    }

    private void initValue(){
        // Positions run 0..2 and the sent value falls as the slider moves right: position 0 sends
        // 4, 1 sends 2, 2 sends 0.
        valueMap.put(0, 4);
        valueMap.put(1, 2);
        valueMap.put(2, 0);
    }

    private void initCheckFlag(){
        // First tick comes after 10 s, then one every 10 s, on the main thread. If the button is
        // selected and audioFlag stayed false through the window, VOX enable is sent again. The
        // flag is then cleared, so each window is judged on its own.
        Observable.interval(10, 10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        mCheckDisposable = disposable;
                    }

                    @Override
                    public void onNext(Long value) {
                        if (imageButtonPlayback.isSelected()){
                            if (!audioFlag){
                                voip.setRemoteVOXEnable(true);
                            }
                        }
                        audioFlag = false;
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initCloseConfig(){
        // One-shot: fires once after 10 s and hides the panel. Each call replaces mDisposable, so
        // only the newest timer can be cancelled.
        Observable.timer(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        mDisposable = disposable;
                    }

                    @Override
                    public void onNext(Long value) {
                        ly_vad.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onComplete() {}
                });
    }

    private void initVOX(){
        // The wait dialog stays up until the reply callback dismisses it.
        mAlertDialog.show();
        PrivateUdpSend send = new PrivateUdpSend(this, Constent.GET_VOX_REQUEST(), new PrivateUdpSend.RequestListener() {
            @Override
            public void onComplete(PrivateUdpRecv clientRecv) {
                if (mAlertDialog != null) mAlertDialog.dismiss();
                String msg = clientRecv.getMsg();
                // Error replies and values outside 0..4 leave the slider where it is.
                if (msg.contains("Error")) return;
                int value = Constent.GET_VOX_RESPONSE(msg);
                if (value > 4 || value < 0) return;
                // Reply 2 gives key 1 and moves the slider to the middle. Replies 1 and 3 have no
                // key in valueMap, so getKey returns its default of 0.
                vad_seekbar.setProgress(getKey(valueMap, value));
            }
        });
        privateQueueModel.addRequest(send);
    }

    /**
     * Reverse lookup by value: it scans every key and keeps the last match in iteration order,
     * returning 0 if none matches. The == compares an unboxed Integer with an int.
     */
    public int getKey(Map<Integer, Integer> map, int value) {
        int key = 0;
        //Map,HashMap并没有实现Iteratable接口.不能用于增强for循环.
        for (int candidate : map.keySet()) {
            if (map.get(candidate) == value) {
                key = candidate;
            }
        }
        return key;
    }

    private void initAudioRecord() {
        voip = new SSUDPVoip(Global.getInstance().getSsudpClient());
        audioRecord = new SYWAudioRecord(8000);
        // The recorder is attached to voip and then paused at once.
        audioRecord.startVoip(voip);
        audioRecord.pause(true);
        audioPlay = new AudioPlay(audioRecord);
        audioPlay.open(16000);
        // The player takes the AEC object held statically by SYWAudioRecord.
        audioPlay.setAec(SYWAudioRecord.mAec);
        audioDecoder = new AudioDecoder(this, audioPlay);


        // Both listeners sit on a process-wide singleton and hold this activity, so onDestroy must
        // remove them.
        SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener);
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);


        // The screen opens in listening mode. Both onClick and the watchdog read this selected
        // state as the on/off flag.
        imageButtonPlayback.setSelected(true);
        enableVoice(true);
    }

    /**
     * Keeps three things in step: remote VOX, decoder playback and the wave animation.
     */
    public void enableVoice(boolean enable) {
        voip.setRemoteVOXEnable(enable);
        if (enable) {
            audioDecoder.startPlay();
            waveView.open();
        } else {
            audioDecoder.stop();
            waveView.close();
        }
    }

    private void releaseVoice() {
        // Disables remote VOX, then blocks the calling thread for 100 ms before the decoder,
        // recorder, player and voip are torn down in that order.
        voip.setRemoteVOXEnable(false);//停止对讲
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        audioDecoder.stop();
        audioDecoder.release();
        audioRecord.destroy();
        audioPlay.destroy();
        voip.destroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timers are disposed and listeners removed before releaseVoice, so no tick or packet
        // reaches views or a released decoder afterwards.
        if (mDisposable != null) mDisposable.dispose();
        if (mCheckDisposable != null) mCheckDisposable.dispose();
        SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        if (handler != null) handler.removeCallbacksAndMessages(null);
        releaseVoice();
    }

    /**
     * 初始化Glink
     */
    private void initGlink() {
        privateQueueModel = PrivateUdpQueue.getInstance();
    }

    /**
     * 自定义标题
     */
    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        back_title = (TextView) findViewById(R.id.back_title);
        img_right = (ImageView) findViewById(R.id.img_right);
        hugo_gallery_date = (TextView) findViewById(R.id.hugo_gallery_date);

        left_img.setVisibility(View.VISIBLE);
        back_title.setVisibility(View.INVISIBLE);
        img_right.setVisibility(View.VISIBLE);

        // The text is set even though back_title was made invisible just above.
        back_title.setText(getResources().getString(R.string.back));
        hugo_gallery_date.setText(Global.getInstance().getRobotTime());
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        imageButtonPlayback.setOnClickListener(this);
        img_right.setOnClickListener(this);
        vad_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels the auto-hide so the panel stays open while the user drags.
                if (mDisposable != null) mDisposable.dispose();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts the 10 s auto-hide. Position 1 sends SET_VOX_REQUEST(2). The reply only
                // dismisses the wait dialog, and the slider is not reverted on error.
                initCloseConfig();
                PrivateUdpSend send = new PrivateUdpSend(VoiceActivity.this, Constent.SET_VOX_REQUEST(valueMap.get(seekBar.getProgress())), new PrivateUdpSend.RequestListener() {
                    @Override
                    public void onComplete(PrivateUdpRecv clientRecv) {
                        if (mAlertDialog != null) mAlertDialog.dismiss();
                        if (clientRecv.getMsg().contains("Error")) return;
                    }
                });
                privateQueueModel.addRequest(send);
                mAlertDialog.show();
            }
        });
    }

    private void initView() {
        imageButtonPlayback = (ImageButton) findViewById(R.id.imageButtonPlayback);
        mAlertDialog = new HubbleAlertDialog(this, getString(R.string.Please_wait));
        ly_vad = (LinearLayout) findViewById(R.id.ly_vad);
        waveView = (WaveView) findViewById(R.id.waveView);
        vad_seekbar = (SeekBar) findViewById(R.id.vad_seekbar);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.img_right:
                // Opening the panel restarts the auto-hide timer; closing it cancels any pending
                // one.
                if (ly_vad.getVisibility() == View.GONE) {
                    if (mDisposable != null) mDisposable.dispose();
                    ly_vad.setVisibility(View.VISIBLE);
                    initCloseConfig();
                } else {
                    if (mDisposable != null) mDisposable.dispose();
                    ly_vad.setVisibility(View.GONE);
                }
                break;
            case R.id.imageButtonPlayback:
                // Flips the selection and the voice state together, so the watchdog sees the new
                // choice.
                if (view.isSelected()) {
                    view.setSelected(false);
                    enableVoice(false);
                } else {
                    view.setSelected(true);
                    enableVoice(true);
                }
                break;
        }
    }

    //静音状态监听
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient sender) {
            // Packets from any other client in the group are ignored.
            if (sender != Global.getInstance().getSsudpClient()) return;
            switch (sender.stream.type) {
                case SSUDPConst.TAGID_MUTE_NOTIFICATION_ACK:
                    Message message = Message.obtain();
                    message.what = 6;
                    Bundle bundle = new Bundle();
                    message.setData(bundle);
                    // Text starts at byte 4. Its length is the int read from bytes 0..3 shifted
                    // right by 8: a header int of 0x0100 gives 1 byte. It is decoded with the
                    // platform default charset.
                    String mute = new String(sender.stream.buffer, 4, JCType.byte2int(sender.stream.buffer, 0) >> 8);
                    bundle.putString("result", mute);
                    handler.sendMessage(message);
                    break;
            }
        }
    };

    private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener() {
        @Override
        public void OnChannelRecved(SSUDPClient sender) {
            if (sender != Global.getInstance().getSsudpClient()) return;
            switch (sender.packet.channel) {
                case 1:
                    // While the decoder is stopped, packets are dropped and audioFlag stays false.
                    if (audioDecoder.isStop) return;
                    audioFlag = true;
                    // The first 13 bytes are skipped. The first 5 payload bytes are a header: the
                    // index read from offset 0 and a part marker in byte 4. A 113-byte packet
                    // gives 100 payload bytes and 95 audio bytes.
                    data = new byte[sender.packet.length - 13];
                    dataInfo = new byte[5];
                    System.arraycopy(sender.packet.buffer, 13, data, 0, sender.packet.length - 13);
                    System.arraycopy(data, 0, dataInfo, 0, 5);
                    long index = JCType.byte2uint2long(dataInfo,0);
                    // Marker 0x00 stores the first half and its index. A new first half replaces
                    // any unpaired one.
                    if (dataInfo[4] == (byte) 0x00) {
                        aacTempData = new byte[data.length - 5];
                        System.arraycopy(data, 5, aacTempData, 0, data.length - 5);
                        currentIndex = index;
                    } else if (dataInfo[4] == (byte) 0x01) {
                        if (aacTempData == null) return;
                        // Marker 0x01 is joined only if it directly follows the stored half: first
                        // 41, second 42 is accepted, second 43 is dropped and the stored half is
                        // kept.
                        if (index != currentIndex + 1) return;
                        aacData = new byte[aacTempData.length + data.length - 5];
                        System.arraycopy(aacTempData, 0, aacData, 0, aacTempData.length);
                        System.arraycopy(data, 5, aacData, aacTempData.length, data.length - 5);

                        try {
                            // Above MAX, the 10 oldest queued frames are polled off to bound the
                            // backlog. Below MIN, needBuffer is set on the decoder before the new
                            // frame is offered.
                            if (audioDecoder.getmPrivateQueue().size() > AudioDecoder.MAX) {
                                for (int i = 0; i < 10; i++) {
                                    audioDecoder.getmPrivateQueue().poll();
                                }
                            }
                            if (audioDecoder.getmPrivateQueue().size() < AudioDecoder.MIN) {
                                audioDecoder.needBuffer = true;
                            }
                            audioDecoder.getmPrivateQueue().offer(aacData);
                            // Clearing both means a later second half with no new first half fails
                            // the null check.
                            aacData = null;
                            aacTempData = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    data = null;
                    dataInfo = null;
                    break;
            }
        }
    };
}
