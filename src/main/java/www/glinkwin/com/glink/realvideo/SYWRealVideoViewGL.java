/*
 * Shows a device's live video in an OpenGL surface and carries its audio both ways over one
 * SSUDPClient. init builds the renderer and FFmpeg decoder, sets up voice recording, playback and
 * AAC decoding, registers a stream listener and a channel listener with SSUDPClientGroup, asks for
 * real video and starts a watchdog timer. Stream packets from this client are filtered, optionally
 * written to an AVI-style or MP4 recorder, and decoded; each decoded picture is posted to
 * uiHandler, which copies the YUV planes into the renderer. Channel 0 packets carry voip audio and
 * channel 1 packets carry AAC audio split in two parts. Status replies are forwarded to the parent
 * handler as numbered messages, and destroy releases everything once when the surface goes away.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.evrino.hugo.database.DeviceHelper;
import com.evrino.hugo.look.util.MP4Record;
import com.evrino.hugo.util.Constent;
import com.evrino.hugo.util.DataUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import www.glinkwin.com.glink.AAC.AudioDecoder;
import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWRealVideoViewGL extends GLSurfaceView
{
    /**
     * Holds the decoded y/u/v planes and the videow/videoh size that the renderer, layout,
     * recorders and snapshots all read; it is created in initRender, so it must exist before init
     * reads its size.
     */
    FFmpeg mDecoder;
    boolean isExit = false;
    RelativeLayout mLayout;
    SurfaceHolder holder;
    private TimerTask mTimerTask;
    private Timer timer;
    private SSUDPVoip voip;
    private SYWAudioRecord audioRecord;
    private AudioPlay audioPlay;
    private byte[] pcmbuf = new byte[1024];
    /**
     * Reused as the PCM output of every channel 0 voip decode.
     */
    private short[] spcmbuf = new short[3072];
    /**
     * Set by the first video packet so message 2 is sent once; the watchdog clears it after a
     * stall so the next frame announces video again.
     */
    private boolean videoBegin = false;
    /**
     * Set by every video packet and cleared on every watchdog tick, so a false value at a tick
     * means no video arrived during the last period.
     */
    private boolean videoFlag = false;
    private ReentrantLock lock = new ReentrantLock();
    private Handler mParentHandler;
    private Handler uiHandler;
    private Context parentContext;
    /**
     * Accumulates received video payload in kilobytes (length / 1000); nothing here resets it.
     */
    public float bitRate = 0;
    public float avgRate = 0;
    private int enable_voice = 0;
    private int enable_mic = 0;

    /**
     * One gate shared by both recorders: the stream listener writes to whichever of fileRecord and
     * mp4Record is non-null while this is true.
     */
    private boolean isrecord = false;
    private SYWMediaRecord fileRecord = null;
    private MP4Record mp4Record = null;
    int total_frame = 1;
    int total_i_frame = 1;
    public  int mScreenWidth;
    public  int mScreenHeight;
    private Rect mRectSrc;     // 源图片大小
    /**
     * Centered destination rectangle, recomputed by viewAdjust from the screen and video sizes.
     */
    private Rect mRectDes;
    private AudioDecoder audioDecoder;
    private SSUDPClient mClient;
    public SYWGLFrameRenderer glRender;
    private int decoderFrameCnt;
    private int showFrameCnt;
    private boolean showVideo;
    private boolean switch_off;
    /**
     * Set to the joined AAC frame from a part 0x00 and a following part 0x01 packet, then queued
     * to the decoder.
     */
    private byte[] aacData;
    /**
     * Payload of the last part 0x00 AAC packet, waiting for its matching part 0x01.
     */
    private byte[] aacTempData;
    /**
     * Index of the stored part 0x00 packet; a part 0x01 is joined only when its index is this plus
     * one.
     */
    private long currentIndex;
    /**
     * True while only keyframes are accepted; set at start and whenever the decoder reports an
     * error.
     */
    private Boolean findidr;
    private boolean isProtrait;
    /**
     * Uses the default landscape layout rules, since isProtrait keeps its default false.
     */
    public SYWRealVideoViewGL(Context context, Handler handler, SSUDPClient client, int screenW, int screenH)
    {
        super(context);
        parentContext = context;
        mParentHandler = handler;
        this.client = client;
        this.screen_w = screenW;
        this.screen_h = screenH;
        init(client, screen_w, this.screen_h);
    }
    private SSUDPClient client;
    private int screen_w,screen_h;

    /**
     * Same setup as the first constructor; isProtrait keeps its default false here.
     */
    public SYWRealVideoViewGL(Context context, Handler handler, SSUDPClient client, int screenW, int screenH, int isProtrait)
    {
        super(context);
        parentContext = context;
        mParentHandler = handler;
        this.client = client;
        this.screen_w = screenW;
        this.screen_h = screenH;
        init(client, screen_w, this.screen_h);
    }

    /**
     * Stores the orientation before init so the first viewAdjust already uses the portrait scaling
     * rule.
     */
    public SYWRealVideoViewGL(Context context, Handler handler, SSUDPClient client, int screenW, int screenH, boolean isProtrait)
    {
        super(context);
        parentContext = context;
        mParentHandler = handler;
        this.isProtrait = isProtrait;
        this.client = client;
        this.screen_w = screenW;
        this.screen_h = screenH;
        init(client, screen_w, this.screen_h);
    }

    /**
     * Replaces the target of all status messages.
     */
    public void setHandler(Handler handler)
    {
        mParentHandler = handler;
    }

    /**
     * Order matters: initRender creates mDecoder, which mRectSrc and viewAdjust read, and both
     * rectangles must exist before the first viewAdjust; listeners are registered before
     * realVideoStart so the first stream packets are seen.
     */
    private void init(SSUDPClient client, int screenW, int  screenH)
    {
        isExit = false;
        initRender(screenW, screenH);
        videoBegin = false;
        videoFlag = false;
        isrecord = false;
        fileRecord = null;
        decoderFrameCnt = 0;
        showFrameCnt = 0;
        showVideo = false;

        voip = new SSUDPVoip(client); //音频通道的建立
        // Recording starts at 8000 Hz and is bound to the voip channel, then paused until
        // enableMicrophone(true).
        audioRecord = new SYWAudioRecord(8000);
        audioRecord.startVoip(voip);
        audioRecord.pause(true);

        audioPlay = new AudioPlay(audioRecord);

         // Devices whose stored software version is below the constant get 8000 Hz playback, all
         // others 16000 Hz.
         if (new DeviceHelper(getContext()).getSoftVersion(DataUtils.get_DefaultCamStrcid(getContext())) < Constent.ROBOT_VERSION_030312) {
            audioPlay.open(8000);
        }else{
            audioPlay.open(16000);
        }

        // Binds the recorder's echo canceller to the player so outgoing audio can be cleaned of
        // what is played.
        audioPlay.setAec(SYWAudioRecord.mAec); //音频播放器绑定音频录制

        audioDecoder = new AudioDecoder(parentContext, audioPlay);

        AudioManager mAudioMan = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioMan.getStreamMaxVolume (AudioManager.STREAM_VOICE_CALL);
        
        mAudioMan.setMode(AudioManager.MODE_NORMAL);
        mAudioMan.setSpeakerphoneOn(true);

        mClient = client;
        mScreenWidth = screenW;
        mScreenHeight = screenH;
        mRectSrc = new Rect(0, 0, mDecoder.videow, mDecoder.videoh);
        mRectDes = new Rect();

        viewAdjust(screenW, screenH);
        holder = getHolder();
        holder.addCallback(this);
        // Decoding must begin at a keyframe.
        findidr = true;
        viewAdjust(screenW, screenH);
        // A no-argument Handler binds to the looper of the thread running init; message 0 arrives
        // once per decoded picture and copies the planes into the renderer, and the isExit check
        // stops this after destroy has freed the decoder.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                	if(msg.what == 0) {
                        if(!isExit) {
                            glRender.update(mDecoder.y_frame, mDecoder.u_frame, mDecoder.v_frame);
                            glRender.showEnable = true;
                            decoderFrameCnt++;
                            showVideo = true;
                        }
                	}
                super.handleMessage(msg);
            }
        };
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
        SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener);
        mClient.realVideoStart();
        timer = new  Timer();
        synchronized (timer)
	    {
	    	// Watchdog: first tick after 5 s, then every 4 s, on the Timer's own thread.
	    	timer.schedule(new TimerTask() {
				
				@Override
				public void run()
				{
					VideoTimerOut();
				}
			}, 5000, 4000);
	    	
	    }
        
    }
    /**
     * Uses OpenGL ES 2; renderer and decoder are both sized 1280x720 when the saved resolution
     * setting is 0 and 1920x1080 otherwise, and setRenderer comes last because a GLSurfaceView
     * accepts it only once.
     */
    private void initRender(int w, int h)
    {
        setEGLContextClientVersion(2);
        glRender = new SYWGLFrameRenderer(this, w, h);
        if(DataUtils.getDefaultVideoResolution(parentContext)==0) {
            glRender.update(1280, 720);
            mDecoder = new FFmpeg(1280, 720);
        }
        else {
            glRender.update(1920, 1080);
            mDecoder = new FFmpeg(1920, 1080);
        }

        setRenderer(glRender);
    }

    /**
     * Returns true only when initMP4 returns 0, using the decoder's current size; success sets
     * isrecord, which also resumes writes to a non-null fileRecord.
     */
    public boolean mp4Record(String fileName)
    {
        isrecord = false;
        if (mp4Record != null && isrecord == true)
        {
            mp4Record.closeRecord();
        }
        mp4Record = new MP4Record();
        if (mp4Record.initMP4(fileName, mDecoder.videow, mDecoder.videoh) == 0)
        {
            isrecord = true;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Stops both recorders from receiving frames, since they share isrecord, and closes the MP4
     * file if any; always returns true.
     */
    public boolean mp4RecorderClose()
    {
        isrecord = false;
        if (mp4Record != null)
            mp4Record.closeRecord();
        return true;
    }

    /**
     * Opens the file recorder and writes a 512-byte zeroed header; a non-zero result returns false
     * and leaves isrecord false.
     */
    public boolean fileRecorder(String filename)
    {
        byte[] buf = new byte[512];
        isrecord = false;
        if(fileRecord != null && isrecord == true)
            fileRecord.Close();
        fileRecord = new SYWMediaRecord(filename);
        if(fileRecord.writeHeader(buf, 0, 512) != 0)
            return  false;
        else
        {
            isrecord = true;
            return true;
        }
    }

    /**
     * Clearing isrecord stops MP4 writes as well.
     */
    public boolean fileRecorderClose()
    {
        isrecord = false;
        if(fileRecord != null)
            fileRecord.Close();
        return true;
    }

    public boolean isFileRecord(){
        return isrecord;
    }

    /**
     * When true, video packets are still counted and recorded but not decoded.
     */
    public boolean isSwitch_off() {
        return switch_off;
    }

    public void setSwitch_off(boolean switch_off) {
        this.switch_off = switch_off;
    }

    /**
     * Stream payload starts after a 4-byte header at offset 4, and stream.length counts payload
     * bytes only; packets from any other client or arriving after destroy are ignored.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            if(client != mClient)
                return;

            if (isExit)
                return;

            switch (client.stream.type) {
                case SSUDPConst.TAGID_TRANSMIT:    //   门锁状态
                    if (mParentHandler != null) {
                        // Copies at most 19 bytes from offset 4, no more than length - 1 and what
                        // the buffer holds; with length 10 the first 9 bytes are filled and the
                        // rest stay zero.
                        byte[] result = new byte[19];
                        System.arraycopy(client.stream.buffer, 4, result, 0,
                                boundedLength(client.stream.buffer, 4, client.stream.length - 1, result.length));
                        Message message = Message.obtain();
                        message.what = 0;

                        Bundle bundle = new Bundle();
                        bundle.putByteArray("DOOR_READ", result);
                        message.setData(bundle);

                        mParentHandler.sendMessage(message);
                    }
                    break;
                case SSUDPConst.TAGID_VIDEO_KEYFRAME:
                case SSUDPConst.TAGID_VIDEO_FRAME:
                case SSUDPConst.TAGID_VIDEO:
                    // A keyframe passes even while waiting, and findidr is cleared below only when
                    // it also passes the length check.
                    if (findidr) {
                        // findidr 为真时丢弃类型 15、16 的帧
                        if (client.stream.type == SSUDPConst.TAGID_VIDEO_FRAME || client.stream.type == SSUDPConst.TAGID_VIDEO){
                            return;
                        }
                    }
                    if (!videoBegin) {
                        videoBegin = true;

                        Message message = Message.obtain();
                        message.what = 2;
                        mParentHandler.sendMessage(message);
                    }
                    videoFlag = true;
                    // Counted before the length check, so rejected packets still add to the bit
                    // rate.
                    bitRate += client.stream.length/1000.0f;

                    // The payload must fit after the 4-byte header: with a 1000-byte buffer,
                    // lengths from 1 to 996 are accepted and anything else is skipped entirely.
                    if(client.stream.length > 0 && client.stream.length <= client.stream.buffer.length - 4) {
                        if (fileRecord != null && isrecord == true) {
                            int type = 0;
                            // TAGID_VIDEO packets keep type 0.
                            if (client.stream.type == SSUDPConst.TAGID_VIDEO_KEYFRAME)
                                type = SYWMediaRecord.AVI_FRAME_TYPE_VKEYFRAME;
                            else if (client.stream.type == SSUDPConst.TAGID_VIDEO_FRAME)
                                type = SYWMediaRecord.AVI_FRAME_TYPE_VFRAME;

                            // A failed write closes and drops only the file recorder; isrecord
                            // stays true so MP4 writing continues.
                            if (-1 == fileRecord.writeFrame(client.stream.buffer, 4, client.stream.length, type)) {
                                fileRecord.Close();
                                fileRecord = null;
                            }
                        }

                        if (mp4Record != null && isrecord == true) {
                            int type = 0;
                            if (client.stream.type == SSUDPConst.TAGID_VIDEO_KEYFRAME)
                                type = 3;
                            else if (client.stream.type == SSUDPConst.TAGID_VIDEO_FRAME)
                                type = 4;
                            // mp4WriteFrame takes data from index 0, so the payload is copied out
                            // of the header-prefixed buffer.
                            byte[] buffer = new byte[client.stream.length];
                            System.arraycopy(client.stream.buffer, 4, buffer, 0, client.stream.length);
                            if (-1 == mp4Record.mp4WriteFrame(buffer, client.stream.length, type)) {
                                mp4Record.closeRecord();
                                mp4Record = null;
                            }
                        }
                        findidr = false;
                        if(!switch_off) {
                            // The end offset passed is length + 4, because decoderFrame starts
                            // reading at offset 4.
                            decoderFrame(client.stream.buffer, client.stream.length + 4);
                        }
                    }
                    break;
                case SSUDPConst.TAGID_CMD_GET_RESOLUTIONACK:
                    byte[] value = new byte[8];

                    // Width and height are two ints from the first 8 payload bytes; a shorter
                    // payload leaves the missing bytes zero.
                    System.arraycopy(client.stream.buffer, 4, value, 0,
                            boundedLength(client.stream.buffer, 4, client.stream.length - 1, value.length));
                    int width = JCType.byte2int(value, 0);
                    int height = JCType.byte2int(value, 4);

                    Message message = Message.obtain();
                    message.what = 4;
                    message.arg1 = width;
                    message.arg2 = height;
                    mParentHandler.sendMessage(message);
                    break;
                case SSUDPConst.TAGID_VD_RD_STATUS_GET_ACK:
                    Message message2 = Message.obtain();
                    message2.what = 5;
                    Bundle bundle = new Bundle();
                    message2.setData(bundle);
                    // The header int shifted right by 8 gives the text length: a value of 0x0A05
                    // yields 10 bytes, clipped to what the buffer holds, decoded with the platform
                    // charset.
                    int length = JCType.byte2int(client.stream.buffer, 0);
                    bundle.putString("result", new String(client.stream.buffer, 4,
                            boundedLength(client.stream.buffer, 4, length >> 8, Integer.MAX_VALUE)));
                    mParentHandler.sendMessage(message2);

                    break;
                case SSUDPConst.TAGID_MUTE_NOTIFICATION_ACK:
                    Message message3 = Message.obtain();
                    message3.what = 6;
                    Bundle bundle2 = new Bundle();
                    message3.setData(bundle2);
                    int length2 = JCType.byte2int(client.stream.buffer, 0);
                    bundle2.putString("result", new String(client.stream.buffer, 4,
                            boundedLength(client.stream.buffer, 4, length2 >> 8, Integer.MAX_VALUE)));
                    mParentHandler.sendMessage(message3);

                    // Stops the watchdog, so no further restart requests are made; the later
                    // cancel in destroy has no further effect.
                    timer.cancel( );
                    break;
                case SSUDPConst.TAGID_CMD_MOTOR_BATTERY_ACK:
                    Message message4 = Message.obtain();
                    message4.what =7;
                    mParentHandler.sendMessage(message4);
                    break;
                case SSUDPConst.TAGID_CMD_FACE_MANAGE: //   人脸识别完成获取人脸识别数据
                    System.out.println("收到人脸识别的消息");
                    Message message5 = Message.obtain();
                    message5.what =291;
                    int length5 = JCType.byte2int(client.stream.buffer, 0);
                    Bundle bundle5 = new Bundle();
                    message5.setData(bundle5);
                    bundle5.putString("result", new String(client.stream.buffer, 4,
                            boundedLength(client.stream.buffer, 4, length5 >> 8, Integer.MAX_VALUE)));
                    mParentHandler.sendMessage(message5);
                    break;

            }
        }
    };

    /**
     * Smallest of the requested length, the cap and the bytes left after srcPos, floored at 0: src
     * length 20, srcPos 4, len 30, max 19 gives min(30, min(19, 16)) = 16, and a negative len
     * gives 0.
     */
    private static int boundedLength(byte[] src, int srcPos, int len, int max)
    {
        return Math.max(0, Math.min(len, Math.min(max, src.length - srcPos)));
    }

    /**
     * Receives packet data by channel number for this view's client only.
     */
    private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener()
    {

        @Override
        public void OnChannelRecved(SSUDPClient client)
        {
            if(client != mClient)
                return;
            switch(client.packet.channel) {
                case 0:
                    // Only a positive decoded sample count is passed to the player.
                    int spcmSize = voip.Decoder(client.packet.buffer, client.packet.length, spcmbuf);
                    if (spcmSize > 0) {
                        audioPlay.sendAudio(spcmbuf, spcmSize);
                    }

                    break;
                case 1:
                    // The first 13 bytes are skipped and a 5-byte index block follows, so 18 is
                    // the smallest usable length; a length beyond the buffer is also dropped.
                    if (client.packet.length < 18 || client.packet.length > client.packet.buffer.length) {
                        break;
                    }

                    byte[] aac = new byte[client.packet.length - 13];
                    byte[] index = new byte[5];

                    System.arraycopy(client.packet.buffer, 13, aac, 0, client.packet.length - 13);
                    System.arraycopy(aac, 0, index, 0, 5);
                    // The index block's value identifies the packet and its last byte marks which
                    // part it is.
                    long packetIndex = JCType.byte2uint2long(index, 0);

                    // For example a part 0x00 with index 41 is stored, a following part 0x01 with
                    // index 42 is joined and queued, and a part 0x01 with any other index is
                    // ignored.
                    if (index[4] == (byte) 0x00) {
                        aacTempData = new byte[aac.length - 5];

                        System.arraycopy(aac, 5, aacTempData, 0, aac.length - 5);
                        currentIndex = packetIndex;
                    } else if (index[4] == (byte) 0x01) {
                        if (aacTempData != null && packetIndex == currentIndex + 1) {
                            aacData = new byte[aacTempData.length + aac.length - 5];

                            System.arraycopy(aacTempData, 0, aacData, 0, aacTempData.length);
                            System.arraycopy(aac, 5, aacData, aacTempData.length, aac.length - 5);

                            try {
                                // Above MAX queued frames the 10 oldest are dropped to limit
                                // delay; below MIN the decoder is flagged to buffer before
                                // playing; queue errors are only printed.
                                if (audioDecoder.getmPrivateQueue().size() > AudioDecoder.MAX) {
                                    for (int i = 0; i < 10; i++) {
                                        audioDecoder.getmPrivateQueue().poll();
                                    }
                                }
                                if (audioDecoder.getmPrivateQueue().size() < AudioDecoder.MIN) {
                                    audioDecoder.needBuffer = true;
                                }
                                audioDecoder.getmPrivateQueue().offer(aacData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Runs on the Timer thread: if no video packet arrived since the previous tick it sends
     * message 3, clears videoBegin so the next frame sends message 2 again, and asks the client
     * for video again; videoFlag is then cleared for the next period.
     */
    private void VideoTimerOut()
    {
    	lock.lock();
    	try {
    		if(!videoFlag)
    		{
    			videoBegin = false;

                Message message = Message.obtain();
                message.what = 3;
                mParentHandler.sendMessage(message);
                mClient.realVideoStart();

                System.out.println("发送打开视频的消息");
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			lock.unlock();
		}
    	videoFlag = false;
    }

    /**
     * Changes only the renderer's size; the decoder and layout rectangles keep theirs.
     */
    public void setVideoResolution(int width, int height)
    {
        glRender.update(width, height);
    }

    /**
     * 判断用户是否开启声音
     */
    public int getEnable_voice() {
        return enable_voice;
    }

    /**
     * 设置用户是否开启声音
     */
    public void setEnable_voice(int enable_voice) {
        this.enable_voice = enable_voice;
    }

    /**
     * 判断用户是否开启mic
     */
    public int getEnable_mic() {
        return enable_mic;
    }

    /**
     * 设置用户是否开启mic
     */
    public void setEnable_mic(int enable_mic) {
        this.enable_mic = enable_mic;
    }


    /**
     * The voip token is synced before recording resumes so sent audio uses the current token.
     */
    public void enableMicrophone(boolean enabled) {
        if (enabled) {
            voip.syncVoipTokenid();
            audioRecord.pause(false);

            setEnable_mic(1);
        } else {
            audioRecord.pause(true);
            setEnable_mic(0);
        }
    }

    /**
     * Tells the remote side whether to send audio and starts or stops local AAC playback to match.
     */
    public void enableVoice(boolean enabled) {
        voip.setRemoteAudioEnable(enabled);
        if (enabled) {
            audioDecoder.startPlay();
            setEnable_voice(1);
        } else {
            audioDecoder.stop();
            setEnable_voice(0);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // The teardown runs once: a later surface of the same view finds everything released.
        if (!isExit)
            destroy();
    }

    /**
     * showEnable and isExit are set first so uiHandler and the stream listener stop touching the
     * decoder; listeners are removed before video is stopped, and the 100 ms pause comes before
     * the decoder and audio objects are freed.
     */
    private void destroy(){
    	glRender.showEnable = false;
        isExit = true;
        timer.cancel();

        voip.setRemoteAudioEnable(false);
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
        SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);

        mClient.realVideoStop();
        audioRecord.destroy();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mDecoder.destroy();
        voip.destroy();
        audioDecoder.stop();
        audioDecoder.release();
        audioPlay.destroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        super.surfaceCreated(holder);
    }

    /**
     * Does nothing after destroy. Landscape on a wide screen scales by height, otherwise by width:
     * video 1280x720 on a 1080x1920 screen gives scale 0.84375, size 1080x607 and top (1920 - 607)
     * / 2 = 656.
     */
    public void viewAdjust(int iWidth, int iHeight) {

        if (isExit) {
            return;
        }
        mRectSrc.right = mDecoder.videow;
        mRectSrc.bottom = mDecoder.videoh;
        mScreenWidth = iWidth;
        mScreenHeight = iHeight;
        System.out.println("viewAdjust w:"+iWidth+"  viewAdjust h:"+iHeight);
        Log.e("mDecoder.videow:"+mDecoder.videow, "mDecoder.videoh:"+mDecoder.videoh);
        double scale;

        if (isProtrait) {
            scale = (double) mScreenWidth / (double) mDecoder.videow;
        } else {
            if (mScreenWidth > mScreenHeight) {
                scale = (double) mScreenHeight / (double) mDecoder.videoh;
            } else {
                scale = (double) mScreenWidth / (double) mDecoder.videow;
            }
        }
        System.out.println(scale);
        int neww = (int) ((double) mDecoder.videow * scale);
        int newh = (int) ((double) mDecoder.videoh * scale);
        mRectDes.left = (mScreenWidth - neww) / 2;
        mRectDes.top = (mScreenHeight - newh) / 2;
        mRectDes.right = mRectDes.left + neww;
        mRectDes.bottom = mRectDes.top + newh;

        // Pushes the decoder's size and current planes to the renderer so it matches the new
        // layout.
        glRender.update(mDecoder.videow, mDecoder.videoh);
        glRender.update(mDecoder.y_frame, mDecoder.u_frame, mDecoder.v_frame);

        // Message 1 carries the scaled size, message 4 the decoded size.
        if (mParentHandler != null) {
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = neww;
            message.arg2 = newh;
            System.out.println("neww:" + neww + "  newh:" + newh);
            mParentHandler.sendMessage(message);

            // Message 4 is also sent on the robot's TAGID_CMD_GET_RESOLUTIONACK, with its width and height.
            Message message2 = Message.obtain();
            message2.what = 4;
            message2.arg1 = mDecoder.videow;
            message2.arg2 = mDecoder.videoh;
            System.out.println("resolution:" + mDecoder.videow);
            mParentHandler.sendMessage(message2);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.i("onConfigurationChanged", "w:" + mScreenWidth + "h:" + mScreenHeight);
    }

    /**
     * Feeds the buffer to the decoder in steps, each state's low 24 bits giving the next offset,
     * until the offset equals len; always returns 0.
     */
    private int decoderFrame(byte[] buffer, int len) {
        int offset = 4;
        int state;
        while (offset != len) {
            state = mDecoder.decoder(buffer, offset, len);
            if (state == -1) {
                // After a decode error the rest of the packet is dropped and only keyframes are
                // accepted again.
                findidr = true;
                break;
            }

            // 高 8 位为解码状态，低 24 位为下一次解码的偏移
            if ((state & 0xff000000) == 0x02000000) {
                // Status 0x02 recomputes the layout for the decoder's new size.
                viewAdjust(mScreenWidth, mScreenHeight);
            } else if ((state & 0xff000000) == 0x01000000) {
                // Status 0x01 is a finished picture: the first one also lays out the view, and
                // each one is posted to uiHandler for display.
                if(!firstAdj) {
                    firstAdj = true;
                    viewAdjust(mScreenWidth, mScreenHeight);
                }
                if (uiHandler!=null){
                    uiHandler.sendEmptyMessage(0);
                }
            }
            offset = state & 0xffffff;
        }
        return 0;
    }
    /**
     * Set by the first decoded picture and never reset, so that layout happens once per view.
     */
    private boolean firstAdj = false;

    /**
     * Builds an NV21 buffer, the Y plane followed by interleaved V and U bytes, of size w*h*3/2:
     * for 1280x720 that is 921600 Y bytes and 230400 V/U pairs, reading indexes 0 to 230399 of
     * each chroma plane.
     */
    public byte[] decoderYUV2NV21(FFmpeg decoder)
    {
        byte[] buf = new byte[decoder.videoh*decoder.videow + decoder.videoh*decoder.videow/2];
        System.arraycopy( decoder.y_frame, 0, buf, 0, decoder.videoh*decoder.videow);

        int offset = 0;

        for(int i=0; i < decoder.videoh*decoder.videow/2; i+=2, offset++)
        {
            buf[decoder.videoh*decoder.videow + i + 0] = decoder.v_frame[offset];
            buf[decoder.videoh*decoder.videow +i+1] = decoder.u_frame[offset];
        }
        return buf;

    }

    /**
     * Converts the current frame to NV21 the same way and writes it as a full-frame JPEG at
     * quality 100; IO errors are swallowed, so a failed save leaves no sign.
     */
    public void SaveImage(String path)
    {
        int sz = mDecoder.videoh * mDecoder.videow;
        byte[] buf = new byte[sz + sz / 2];
        System.arraycopy(mDecoder.y_frame, 0, buf, 0, sz);

        int offset = 0;

        for (int i = 0; i < sz / 2; i += 2, offset++)
        {
            buf[sz + i + 0] = mDecoder.v_frame[offset];
            buf[sz + i + 1] = mDecoder.u_frame[offset];
        }

        YuvImage image = new YuvImage(buf, ImageFormat.NV21, mDecoder.videow, mDecoder.videoh, null);
        Rect rect = new Rect(0, 0, mDecoder.videow, mDecoder.videoh);
        try {
            File file = new File(path);
            file.createNewFile();
            FileOutputStream outstr = new FileOutputStream(file);
            image.compressToJpeg(rect, 100, outstr);
            outstr.close();
        } catch (IOException e) {
        }
    }


    /**
     * Returns null for a null or empty array; otherwise each byte becomes two lowercase hex digits
     * followed by a space, so {0x0A, 0xFF} gives "0a ff ".
     */
    public static String bytesToHexString(byte[] src)
    {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0)
        {
            return null;
        }
        for (int i = 0; i < src.length; i++)
        {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2)
            {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }


}
