/*
 * Plays a video file from disk on a GL surface. The constructor opens the file and counts its
 * video chunks with readStream, then creates the GL renderer and the FFmpeg decoder. play() starts
 * a thread that feeds each video chunk to decoderFrame, which decodes it, hands the planes to the
 * renderer through a local handler and paces output to vfps. The file pointer, stream buffer and
 * framePos are shared by counting, seeking and playback. Status goes to an outside handler as
 * MSG_* codes, and isPlaying and isExit tell the thread when to stop.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;

public class SYWAviFileVideoView extends GLSurfaceView {
    public final static int MSG_PLAYING     = 1;
    public final static int MSG_PAUSE       = 2;
    public final static int MSG_STOP        = 3;
    public final static int MSG_ERR         = 4;
    public final static int MSG_NEW_FRAME   = 5;
    public final static int MSG_VIDEO_SIZE_CHANGE = 6;
    public final static int MSG_REPLAY    = 7;

    boolean isExit = false;
    private Stream stream;
    private int vfps = 25;
    private boolean resetDecoder = true;
    private int video_w = 0, video_h = 0;
    boolean findKeyFrame = true;
    private RandomAccessFile fp = null;
    private int frameCnt = 0, framePos = 0;
    private boolean isDecodering = false;
    private boolean isPlaying = false;
    long currentTime=0;
    private SYWGLFrameRenderer glRender;

    FFmpeg mDecoder;
    public int mScreenWidth,mScreenHeight;
    private Rect mRectSrc;
    private Rect mRectDes;

    SurfaceHolder holder;
    private Handler handler;


    private Handler mHandler;
    public void setHandler(Handler mHandler){
        this.mHandler = mHandler;
    }


    /**
     * Sends the decoder's size and current planes to the renderer and stores the screen size, then
     * scales the video to fit: by height on a landscape screen, by width otherwise. For a
     * 1920x1080 screen and 1280x720 video, r is 1.5, so MSG_VIDEO_SIZE_CHANGE carries 1920 and
     * 1080.
     */
    public void viewAdjust(int w,int h){
        if(isExit)
            return;

        glRender.update(mDecoder.videow, mDecoder.videoh);
        glRender.update(mDecoder.y_frame, mDecoder.u_frame, mDecoder.v_frame);

        this.mScreenWidth = w;
        this.mScreenHeight = h;

        double r;
        if(w>h){
            r=(double)h/(double)mDecoder.videoh;
        }else{
            r=(double)w/(double)mDecoder.videow;
        }

        int vw,vh;
        vw=(int)(mDecoder.videow*r);
        vh=(int)(mDecoder.videoh*r);
        if(mHandler!= null){
            Message m;
            m = Message.obtain();
            m.what = MSG_VIDEO_SIZE_CHANGE;
            m.arg1 = vw;
            m.arg2 = vh;
            mHandler.sendMessage(m);
        }
    }

    public SYWAviFileVideoView(Context context, String filename, DisplayMetrics dm) {
        super(context);

        // A filename containing "1080P" paces at 18 fps, which also changes every
        // frame-to-milliseconds conversion below.
        if (filename.contains("1080P")) {
            vfps = 18;
        }
        // If opening fails, fp stays null, so play(), pause() and the frame counters report -1 or
        // zero.
        fileInit(filename);

        setEGLContextClientVersion(2);
        int width = 1280;
        int height = 720;
        glRender = new SYWGLFrameRenderer(this,dm.widthPixels, dm.heightPixels);
        glRender.update(width,height);
        setRenderer(glRender);
        // The decoder starts at the same 1280x720 size given to the renderer, and mRectSrc is
        // taken from it.
        mDecoder = new FFmpeg(width,height);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mRectSrc = new Rect(0,0,mDecoder.videow, mDecoder.videoh);
        mRectDes = new Rect();

        // This has to come after glRender and mDecoder exist, because viewAdjust reads both.
        viewAdjust(mScreenWidth, mScreenHeight);

        holder = getHolder();
        holder.addCallback(this);

        // Bound to the looper of the constructing thread. Message 0, sent by decoderFrame from the
        // playback thread, copies the decoded planes into the renderer on that thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (!isExit) {
                            synchronized (mDecoder) {
                                glRender.update(mDecoder.y_frame, mDecoder.u_frame, mDecoder.v_frame);
                                glRender.showEnable = true;
                            }

                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    class ViewThread implements Runnable {

        @Override
        public void run() {

            }
        }
    
    /**
     * Setting isExit ends the playback loop and any waiting pause(). The 300 ms sleep gives the
     * thread time to leave readStream before fp is closed.
     */
    public void destroy(){
        isExit = true;
        try{
            Thread.sleep(300);
        }
        catch(InterruptedException e){
            e.printStackTrace();
        }
        try {
            if (fp != null)
                fp.close();
        } catch (IOException e) {
        }
        fp = null;
    }

    public class Stream {
        /**
         * Chunks larger than this buffer are refused by readStream.
         */
        public byte[] buffer = new byte[1024 * 1024];
        public int length = 0;
        /**
         * Set to 2 for an "00db" chunk and 1 for "00dc".
         */
        public byte type;

        private Stream() {
        }
    }

    /**
     * Opens the file read-only, counts frames, and leaves the position just past the 0x200-byte
     * header. It returns 0 even when opening fails.
     */
    private int fileInit(String filename) {
        stream = new Stream();
        try {
            fp = new RandomAccessFile(filename, "r");
            countTotalFrames();
            fp.seek(0x200);  //skip head
        } catch (FileNotFoundException e) {
            fp = null;
        } catch (IOException e) {
            fp = null;
        }
        return 0;
    }

    public int getTotalFrame() {
        return frameCnt;
    }

    /**
     * Scans every chunk from after the header to the end and counts only those that carry video
     * payload. Skipped chunks return 0 and are not counted. framePos is reset and the file rewound
     * because readStream advanced both.
     */
    public int countTotalFrames() {
        int len = 0;
        frameCnt = 0;

        if (fp == null) {
            return -1;
        }

        try {
            fp.seek(0x200);  //skip head
            while (true) {
                len = readStream();
                if (len > 0) {
                    frameCnt++;
                } else if (len == -1) {
                    break;
                }
            }
            framePos = 0;
            if (fp != null)
                fp.seek(0x200);  //skip head
        } catch (IOException e) {
        }
        return frameCnt;
    }

    /**
     * Seeks by rescanning from the start until pos video chunks have been read. For example, pos 3
     * stops right after the third video chunk, so the next read is the fourth. A pos of zero or
     * less still consumes the first chunk. It returns -1 if the file ends first.
     */
    int seekToFrame(int pos) {
        int retFrame = 0;
        int len = 0;

        findKeyFrame = true;
        if (fp == null) {
            return -1;
        }

        try {
            fp.seek(0x200);  //skip head
        } catch (IOException e) {
        }

        while (true) {
            len = readStream();
            if (len > 0) {
                retFrame++;
            } else if (len == -1) {
                return -1;
            }
            if (retFrame >= pos)
                break;
        }
        framePos = retFrame;
        return retFrame;
    }

    /**
     * Reads an 8-byte chunk header, a four-byte id followed by the payload length at offset 4. It
     * returns the length for a video chunk, 0 for any other chunk (skipped), and -1 for a short
     * header, an oversized length or a short payload.
     */
    private int readStream() {
        int frameLength = 0;
        int num = 0;
        byte[] header = new byte[8];

        stream.length = 0;
        if (fp == null)
            return -1;

        try {
            num = fp.read(header);
            if (8 != num) {
                return -1;
            }

            frameLength = JCType.byte2int(header, 4);
            // A length above the buffer size is treated like end of data.
            if (frameLength > 1024 * 1024)
                return -1;

            // video chunk id "00db" or "00dc"
            if (header[0] == 0x30 && header[1] == 0x30 && header[2] == 0x64 && (header[3] == 0x62 || header[3] == 0x63)) {

                stream.length = frameLength;
                num = fp.read(stream.buffer, 0, frameLength);
                if (num != frameLength) {
                    return -1;
                }
                if (header[3] == 0x62) {
                    stream.type = 2;
                } else {
                    stream.type = 1;
                }
                // framePos counts video chunks read, which drives getPlayTimeMs.
                framePos++;
                return frameLength;
            } else if (0 != frameLength) {
                fp.skipBytes(frameLength);
            }

        } catch (IOException e) {
        }
        return 0;
    }

    public int getCurrentFramePos() {
        return framePos;
    }

    /**
     * Integer milliseconds at the pacing rate: frame 50 at 25 fps gives 2000.
     */
    public int framePosToMs(int pos) {
        return pos * 1000 / vfps;
    }

    public int getPlayTimeMs() {
        return framePos * 1000 / vfps;
    }

    public int getTotalTimeMs() {
        return frameCnt * 1000 / vfps;
    }

    void decoderInit() {
        video_w = 0;
        video_h = 0;
        findKeyFrame = true;
    }

    void decoderDeinit() {
    }

    void resetDecoder() {
        resetDecoder = true;
    }

    private void sendmsg(int msg) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(msg);
        }
    }

    /**
     * Playback resumes from the current file position, with no rewind. The thread stops at end of
     * data, when isPlaying is cleared or on exit. It sends MSG_REPLAY only when the data ran out
     * while still playing, and MSG_STOP otherwise.
     */
    int play() {
        if (fp == null) {
            return -1;
        }

        sendmsg(MSG_PLAYING);

        Thread t = new Thread() {
            public void run() {
                isDecodering = true;
                isPlaying = true;
                // A skipped chunk leaves stream.length at 0; it is neither decoded nor paced.
                while (!isExit && isPlaying && readStream() >= 0) {
                    if (stream.length > 0)
                        decoderFrame(stream.buffer, stream.length);
                }
                isDecodering = false;
                if(isPlaying && !isExit){
                    sendmsg(MSG_REPLAY);
                    System.out.println("SYWAviFileVideoView\uff1aMSG_REPLAY");
                }else {
                    sendmsg(MSG_STOP);
                    System.out.println("SYWAviFileVideoView\uff1aMSG_STOP");
                }
            }
        };
        t.start();
        return 0;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Blocks the caller. It clears isPlaying first so the thread leaves its loop, then polls every
     * 100 ms until the thread clears isDecodering.
     */
    int pause() {
        isPlaying = false;

        if (fp == null) {
            return -1;
        }

        while (isDecodering && !isExit) {
            delayms(100);
        }
        sendmsg(MSG_PAUSE);
        return 0;
    }

    /**
     * mDecoder.decoder returns -1 on failure or a packed value: the low 24 bits are the next
     * offset, and the top byte is a status. 0x01000400 means a new frame is ready and 1024 bytes
     * are consumed. The loop repeats until the whole chunk is used.
     */
    private int decoderFrame(byte[] frameData, int frameLen) {
        int ret = 0;
        int offset = 0;

        while (offset != frameLen) {
            ret = mDecoder.decoder(frameData, offset, frameLen);
            if (ret == -1) {// decode failed
                findKeyFrame = true;
                break;
            }
            offset = ret & 0x00FFFFFF;
            ret = ret & 0xFF000000;

            if (ret == 0x02000000)// video size changed
                viewAdjust(mScreenWidth, mScreenHeight);
            else if (ret == 0x01000000) {
                if ( handler != null) {
                    handler.sendEmptyMessage(0);
                    sendmsg(MSG_NEW_FRAME);
                }
            }
        }
        
        long now = System.currentTimeMillis();

        long elapsed = now - currentTime;
        // Sleeps off the rest of the frame period. At 25 fps, 15 ms since the last frame was let go
        // means sleeping 25 ms.
        if (elapsed < 1000 / vfps) {
            delayms((int) (1000 / vfps - elapsed));
        }
        // Taken after the sleep, so the next frame's period is measured from when this one was
        // released.
        currentTime = System.currentTimeMillis();

        return 0;
    }

    /**
     * An interrupt cuts the sleep short and is only logged.
     */
    private void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
