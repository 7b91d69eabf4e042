/*
 * Shows live video from one SSUDPClient by drawing decoded bitmaps onto a SurfaceView. The
 * constructor creates an FFmpeg decoder, sizes the source and destination rectangles, registers a
 * stream listener with SSUDPClientGroup and starts real-time video on the client. Stream packets
 * for this client go from the listener to decoderFrame, which runs the decoder over the buffer
 * piece by piece. When a picture is ready it posts message 0 to uiHandler, which draws
 * mDecoder.bitmap scaled into mRectDes. findidr drops non-key video until a keyframe arrives and
 * is set again after a decode error, and isExit stops drawing once the surface is destroyed.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;

public class SYWRealVideoView extends SurfaceView implements SurfaceHolder.Callback{
	FFmpeg mDecoder;
	private SSUDPClient mClient;

	boolean isExit = false;
	
	public int mScreenWidth, mScreenHeight;
	
	private Rect mRectSrc, mRectDes;
	
	private Handler handler;
	private Handler uiHandler;
	SurfaceHolder holder;
	private Boolean findidr;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public SYWRealVideoView(Context context, SSUDPClient client, int w, int h) {
		super(context);
		detectOpenGLES20(context);

		// The source rectangle starts at the decoder's current video size, and viewAdjust
		// refreshes it whenever the decoder reports a size change.
		mDecoder = new FFmpeg(1280, 720);
		mClient = client;

		mScreenWidth = w;
		mScreenHeight = h;
		
		
		mRectSrc = new Rect(0, 0, mDecoder.videow, mDecoder.videoh);
		mRectDes = new Rect();
		viewAdjust(w, h);
		holder = getHolder();
		holder.addCallback(this);
		
		// Start in the waiting state so that ordinary video frames are discarded until the first
		// keyframe arrives.
		findidr = true;

	
		// The no-argument Handler binds to the looper of the constructing thread, so canvas
		// drawing happens there instead of on the thread that delivers stream data.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						if ( !isExit )
						{
							// lockCanvas returns null when the surface is not available, and that
							// frame is then skipped.
							Canvas canvas = holder.lockCanvas(null);
							if ( canvas != null )
							{
								Paint pnt = new Paint();
								pnt.setAntiAlias(true);
								pnt.setStyle(Paint.Style.FILL);
								if ( mDecoder.bitmap != null )
									canvas.drawBitmap(mDecoder.bitmap, mRectSrc, mRectDes,
										pnt);
		
								holder.unlockCanvasAndPost(canvas);
							}
						}
						break;
				}
				super.handleMessage(msg);
			}
		};
		handler = null;
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(
				mOnStreamRecvedListener);
		mClient.realVideoStart();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isExit = false;
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(
				mOnStreamRecvedListener);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Setting isExit first stops uiHandler from locking a canvas on a surface that is being
		// torn down.
		isExit = true;
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(
				mOnStreamRecvedListener);
		if ( handler != null )
			mClient.unregisterMsgHandle(handler);

	}

	/**
	 * Scales the video to fit, using the height on a landscape screen and the width otherwise,
	 * then centres it. Example: on a 1080x1920 screen with 1280x720 video, the ratio is 1080/1280
	 * = 0.84375, the bitmap is 1080x607, and top = (1920-607)/2 = 656, giving a destination of
	 * 0,656 to 1080,1263.
	 */
	public void viewAdjust(int screen_w, int screen_h) {
		mRectSrc.right = mDecoder.videow;
		mRectSrc.bottom = mDecoder.videoh;

		mScreenWidth = screen_w;
		mScreenHeight = screen_h;

		int bitmapWidth = -1;
		int bitmapHeight = -1;
		
		if ( mScreenWidth > mScreenHeight )
		{
			double ratio_h = (double) mScreenHeight
					/ (double) mDecoder.videoh;
			bitmapWidth = (int) (((double) mDecoder.videow) * ratio_h);
			bitmapHeight = (int) (((double) mDecoder.videoh) * ratio_h);
		}
		else
		{
			double ratio_w = (double) mScreenWidth
				/ (double) mDecoder.videow;
		
			bitmapWidth = (int) (((double) mDecoder.videow) * ratio_w);
			bitmapHeight = (int) (((double) mDecoder.videoh) * ratio_w);
		}
		
		mRectDes.left = (mScreenWidth - bitmapWidth) / 2;
		mRectDes.top = (mScreenHeight - bitmapHeight) / 2;
		mRectDes.right = mRectDes.left + bitmapWidth;
		mRectDes.bottom = mRectDes.top + bitmapHeight;

	}

	public static boolean detectOpenGLES20(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		Log.i("detectOpenGLES20", String.format("%x", info.reqGlEsVersion));
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 or more means
		// OpenGL ES 2.0 or later.
		return (info.reqGlEsVersion >= 0x20000);
	}

	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {

		@Override
		public void OnStreamRecved(SSUDPClient client) {
			// The group delivers streams for every client, so packets from other clients are
			// ignored.
			if (client != mClient)
				return;

			switch (client.stream.type) {
			case SSUDPConst.TAGID_VIDEO_FRAME:
			case SSUDPConst.TAGID_VIDEO:
				// While waiting for an idr, drop the frame.
				if ( findidr )
					break;
			// Keyframes arrive here directly, and other video arrives by fall-through once findidr
			// is false. A non-empty keyframe ends the wait for a keyframe.
			case SSUDPConst.TAGID_VIDEO_KEYFRAME:
				if (client.stream.length > 0) {
					findidr = false;
					// The stream length does not count the 4-byte header at the start of the
					// buffer, so the end offset is length + 4 while decoding begins at offset 4.
					decoderFrame(client.stream.buffer, client.stream.length + 4);
				}
				break;
			}
		}
	};

	/**
	 * Takes the "stream" byte array from the message bundle and passes it to decoderStream, which
	 * applies the same keyframe gating as the listener.
	 */
	private void messageProcess(Message msg) {

		Bundle bundle = msg.getData();
		switch (msg.what) {
		case SSUDPConst.SSUDP_MSG_STREAM:
			byte[] data = bundle.getByteArray("stream");
			decoderStream(data);
			break;
		}
	}

	/**
	 * Calls the decoder repeatedly. Each result packs the next offset in its low 24 bits and an
	 * event in its top byte. Example: ret 0x01000120 moves offset to 288 and signals a finished
	 * picture. The loop stops when the offset reaches len, or on -1, which makes the view wait for
	 * the next keyframe. The return value is always 0.
	 */
	private int decoderFrame( byte[] rawFrame, int len )
	{
		int ret = 0;
		int offset = 4;

		while ( offset != len )
		{
			ret = mDecoder.decoder(rawFrame, offset, len);
			if ( ret == -1 )
			{
				// probably decoder error, has to find next idr.
				
				findidr = true;
				break;
			}
			
			// low 24 bits: next offset, high 8 bits: decode result flags
			offset = 0x00FFFFFF & ret;
			if ( (0xFF000000 & ret) == 0x02000000 )
			{
				// VIDEO SIZE CHANGED
				 viewAdjust(mScreenWidth, mScreenHeight);
			}
			else if ( (0xFF000000 & ret) == 0x01000000 )
			{
				// A PICTRUE GENERATED
				if ( uiHandler != null )
				uiHandler.sendEmptyMessage(0);
			}
		}

    	return 0;
	}
	
	
	private int decoderStream(byte[] data) {

		// The first byte of the raw stream is its type tag, and getStreamLength reads the payload
		// length from the same header.
		int type = data[0];
		int len = SSUDPClient.getStreamLength(data);

		switch (type) {
		case SSUDPConst.TAGID_VIDEO_FRAME:
		case SSUDPConst.TAGID_VIDEO:
			// While waiting for an idr, drop the frame.
			if ( findidr )
				break;
		case SSUDPConst.TAGID_VIDEO_KEYFRAME:
			if (len > 0) {
				findidr = false;
				decoderFrame(data, len + 4);
			}

			break;
		}

		return 0;
	}

}
