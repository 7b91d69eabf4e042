/*
 * Plays a stream of compressed video frames on an OpenGL surface. The constructor sets up the
 * renderer and a 1280x720 decoder, then starts a background thread that takes frames from the
 * shared frame buffer, drops them until a key frame arrives, decodes each one and keeps frames at
 * least 40 ms apart. When the decoder reports a picture, the thread posts to an internal handler,
 * which hands the YUV planes to the renderer. Size changes go through viewAdjust to the handler
 * given by setHandler. destroy sets the flag that ends the loop, after which the thread destroys
 * the decoder and sends MSG_STOP.
 */
package www.glinkwin.com.glink.SYWMedia;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.RandomAccessFile;

import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.opengles.SYWGLFrameRenderer;

public class SYWVideoView extends GLSurfaceView implements SurfaceHolder.Callback{
	public static final int MSG_PLAYING = 1;
	public static final int MSG_PAUSE = 2;
	public static final int MSG_STOP = 3;
	public static final int MSG_ERR = 4;
	public static final int MSG_NEW_FRAME = 5;
	public static final int MSG_VIDEO_SIZE_CHANGE=6;
	public static final int MSG_SHOW_FRAME=7;
	boolean isExit=false;
	FFmpeg mDecoder;
	public int mScreenWidth,mScreenHeight;
	SurfaceHolder holder;
	private Handler handler;
	/**
	 * Lets the first picture the decoder reports trigger one viewAdjust, even when no size-change
	 * status came first.
	 */
	private boolean firstChange=true;
	public SYWFrameBuffer frameBuffer = new SYWFrameBuffer(163840,6);
	private Handler mHandler;
	private boolean resetDecoder=true;
	private SYWGLFrameRenderer glRender;

	public SYWVideoView(Context context, DisplayMetrics dm) {
		super(context);
		this.setEGLContextClientVersion(2);
		glRender=new SYWGLFrameRenderer(this,dm.widthPixels,dm.heightPixels);
		glRender.update(1280,720);
		this.setRenderer(glRender);

		mDecoder=new FFmpeg(1280,720);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		viewAdjust(mScreenWidth, mScreenHeight);
		holder=this.getHolder();
		holder.addCallback(this);

		handler=new Handler(){
			@Override
			public void handleMessage(Message msg){
				// Holds the decoder's monitor while its three planes are read, and skips the
				// update once destroy has run.
				if(msg.what==0&&!isExit){
					synchronized (mDecoder) {
						glRender.update(mDecoder.y_frame, mDecoder.u_frame, mDecoder.v_frame);
						glRender.showEnable=true;
					}
				}
				super.handleMessage(msg);
			}
		};
		play();
	}

	public void setHandler(Handler mhand)
	{
		mHandler = mhand;
	}
	/**
	 * Fits the video to the screen by its shorter side. Landscape 1920x1080 with 1280x720 video
	 * gives scale 1080/720=1.5, so 1920x1080. Portrait 1080x1920 gives 1080/1280=0.84375, so
	 * 1080x607.
	 */
	public void viewAdjust(int mScreenWidth, int mScreenHeight)
	{

		if(isExit)return;
		glRender.update(mDecoder.videow, mDecoder.videoh);
		this.mScreenWidth = mScreenWidth;
		this.mScreenHeight = mScreenHeight;
		double scale;
		if(mScreenWidth>mScreenHeight)
			scale = (double)mScreenHeight/(double)mDecoder.videoh;
		else
			scale = (double)mScreenWidth/(double)mDecoder.videow;

		int vw = (int)(mDecoder.videow*scale);
		int vh = (int)(mDecoder.videoh*scale);

		if(mHandler != null)
		{
			Message msg = Message.obtain();;
			msg.what = MSG_VIDEO_SIZE_CHANGE;
			msg.arg1 = vw;
			msg.arg2 = vh;
			mHandler.sendMessage(msg);
		}
	}
	public void destroy() {
		glRender.showEnable=false;
		isExit=true;
	}
	private void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {e.printStackTrace();}
	}
	private boolean isDecodering=false;
	private boolean isPlaying=false;
	private int video_w=0;
	private int video_h=0;
	private RandomAccessFile fp=null;
	private int frameCnt=0;
	private int framePos=0;
	
	/**
	 * Clears the stored video size and makes the play loop wait for the next key frame again.
	 */
	void decoderInit()
	{
		video_w=0;
		video_h=0;
		findidr=true;
	}
	void resetDecoder() {
		resetDecoder=true;
	}
	private boolean findidr = false;
	private void sendmsg(int msgid)
	{
		if(mHandler != null)
			mHandler.sendEmptyMessage(msgid);
	}

	public boolean inFrameBUffer(byte[] data, int head, int len, long date, int type)
	{
		return(frameBuffer.in(data, head, len, date, type));
	}
	private int play(){
		findidr = true;
		sendmsg(MSG_PLAYING);
		new Thread(){
			public void run()
			{
				isDecodering=true;
				isPlaying=true;
				// Each frame taken from get is released with free on both the skip path and the
				// decode path before the next get.
				while((isExit == false) && (isPlaying == true)) {
					SYWFrameBuffer.Frame f = frameBuffer.get();
					if(f == null){
						delayms(20);
						continue;
					}
					// skip frames until a key frame arrives
					if(findidr)
					{
						if(f.type == SYWMediaRecord.AVI_FRAME_TYPE_VKEYFRAME)
							findidr = false;
						else {
							frameBuffer.free();
							continue;
						}
					}
					decoderFrame(f.buffer, f.data_lens);
					if(mHandler != null)
					{
						Message msg = Message.obtain();;
						msg.what = MSG_SHOW_FRAME;
						// The frame's long timestamp is cut to an int to fit into arg1.
						msg.arg1 = (int)f.date;
						mHandler.sendMessage(msg);
					}
					frameBuffer.free();
				}
				isDecodering=false;
				mDecoder.destroy();
				sendmsg(MSG_STOP);
			};
		}.start();
		
		return 0;
	}
	
	long currentTime=0;
	
	// the decoder returns a status in the high byte and the next offset in the low 24 bits
	private int decoderFrame(byte[] buf,int len) {
		int offset=0;
		int ret=0;
		while(offset!=len) {
			if((ret=mDecoder.decoder(buf, offset, len))==-1) {
				// A decode failure makes the play loop drop frames until the next key frame.
				findidr=true;
				break;
			}
			if(((~((1<<24)-1))&ret)==0x2000000)
				viewAdjust(mScreenWidth,mScreenHeight);
			else {
				if(((~((1<<24)-1))&ret)==0x1000000) {
					if(firstChange){
						firstChange=false;
						viewAdjust(mScreenWidth,mScreenHeight);
					}
					if(handler!=null) {
						handler.sendEmptyMessage(0);
					}
				}
			}
			offset=((1<<24)-1)&ret;
		}
		long nextTime=System.currentTimeMillis();
		// If the previous call ended 15 ms ago, this sleeps 25 ms. The first call sees a huge gap
		// and does not sleep.
		long timeTmp=nextTime-currentTime;
		currentTime=nextTime;
		if(timeTmp<40)
			delayms((int)(40-timeTmp));
		
		return 0;
	}
}
