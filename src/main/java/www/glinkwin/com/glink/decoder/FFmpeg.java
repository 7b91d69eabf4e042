/*
 * Wraps a native video decoder from the ssudp library, reached through an int handle that the
 * constructor creates and destroy releases. Both decode methods hand a byte range to native code
 * in a loop. Each native result packs the next read position in its low 24 bits and an event type
 * in its high 8 bits, and -1 means failure, after which the decoder is reset. One method fills the
 * y_frame, u_frame and v_frame buffers; the other draws into bitmap and posts MSG_PICTURE_OK to a
 * Handler.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FFmpeg
{
	//视频宽高
	public int videow;
	public int videoh;
	//bitmap
	public Bitmap bitmap;
	/**
	 * The native decoder handle; 0 means none exists or it has been freed.
	 */
	private int pobj = 0;

	// 产生新图片的消息
	public final static int MSG_PICTURE_OK = 1;

	public byte[] y_frame;
	public byte[] u_frame;
	public byte[] v_frame;

	static {
        // Runs when the class loads, so the native methods are linked before any instance exists.
        System.loadLibrary("ssudp");
    }


	/*
	 * new
	 * @param w 宽
	 * @param h 高 */
	public FFmpeg(int w, int h)
	{
		videow = w;
		videoh = h;
		bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
		pobj = ffmpegNew(videow, videoh);

		// Sized for frames up to 1920x1080 with quarter-size chroma: Y takes 2073600 bytes, U and
		// V 518400 each.
		y_frame = new byte[1920 * 1080];
		u_frame = new byte[1920 * 1080 / 4];
		v_frame = new byte[1920 * 1080 / 4];
	}

	protected void finalize()
	{
		Log.i("ffmpeg", "destroy");
	}

	//-------------------------------------------------------------
	//函数：destroy
	//功能：释放占用的资源
	//-------------------------------------------------------------
	public void destroy()
	{
		// Once the handle is 0, further destroy calls do nothing.
		if (pobj != 0)
		{
			ffmpegFree(pobj);
			pobj = 0;

			if (bitmap != null && !bitmap.isRecycled())
				bitmap = null;
		}
	}

	/**
	 * end is an end offset compared against start. Returns -1 after a reset, next|0x1000000 when
	 * a frame is in the YUV buffers, next|0x2000000 after a size change, and otherwise the final
	 * position.
	 */
	public int decoder(byte[] indata, int start, int end)
	{
		int msg;
		int next;


		while (start < end)
		{
			synchronized (this)
			{
				// The object stays locked while native code writes the three planes.
				msg = ffmpegDecoderYUV(pobj, indata, start, end, this.y_frame, this.u_frame, this.v_frame);
			}
			if (msg == -1)
			{
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}
			else
			{

				// Example: a result of 0x01000400 gives next = 1024 and type 0x01000000, so the
				// method returns 0x1000400.
				next = msg & 0xffffff;//低24位数据
				msg &= 0xff000000;//高8位数据
				start = next;

				switch (msg)
				{
					case 0x00000000:
						break;

					case 0x01000000:
						return next | 0x1000000;

					case 0x02000000:
						//视频的宽、高发生变化，对相关变量初始化
						bitmap.recycle();
						int size = ffmpegGetSize(pobj);
						// The size packs the width in the high 16 bits and the height in the low
						// 16 bits; 0x050002D0 gives 1280x720.
						videow = size >> 16;
						videoh = size & 0x0000ffff;
						return next | 0x2000000;

					default:
						break;
				}
			}
		}
		// Reached only when the input is used up without a frame or size change.
		return start;
	}


	//解码
	public int decoder(byte[] indata, int insize, Handler mHandler)
	{
		//开始位置
		int start = 0;
		int msg;
		int next;

		while (start < insize)
		{
			msg = ffmpegDecoder(pobj, indata, start, insize, bitmap);
			if (msg == -1)
			{
				ffmpegReset(pobj, videow, videoh);
				return -1;
			}
			else
			{
				next = msg & 0xffffff;//低24位数据
				msg &= 0xff000000;//高8位数据
				start = next;

				switch (msg)
				{
					case 0x00000000:
						break;

					case 0x01000000:
						if (mHandler != null)
						{
							//返回数据可以用
							Message message = mHandler.obtainMessage();
							message.what = MSG_PICTURE_OK;
							// arg1 carries the native handle along with the picture-ready message.
							message.arg1 = pobj;
							mHandler.sendMessage(message);
						}
						break;

					case 0x02000000://视频的宽、高发生变化，对相关变量初始化
						bitmap.recycle();
						int size = ffmpegGetSize(pobj);
						videow = size >> 16;//右移16位
						videoh = size & 0x0000ffff;
						bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
						break;

					case 0x03000000://重设视频
						bitmap.recycle();
						bitmap = Bitmap.createBitmap(videow, videoh, Bitmap.Config.ARGB_8888);
						break;

					default:
						Log.i("ffmpeg", "unknow error");
						break;
				}
			}
		}
		// Always returns 0 once all input is consumed; finished pictures are reported only through
		// the Handler.
		return 0;
	}


	private native int ffmpegNew(int w, int h);

	private native int ffmpegFree(int handle);

	private native int ffmpegReset(int handle, int w, int h);

	private native int ffmpegDecoder(int handle, byte[] indata, int start, int end, Bitmap bitmap);

	private native int ffmpegDecoderYUV(int handle, byte[] indata, int start, int end, byte[] yframe, byte[] uframe, byte[] vframe);

	private native int ffmpegGetSize(int handle);
}

/*
msg解码释义
1、低24位代表数据位置
2、高8位为类型
			--- int wh = msg&0xffffff;	//00ffffff
	 		--- int type = msg&0xff000000;//ff000000
	 			--- switch(type)
	 				|-- 0:	// 未获取到图像
	 				|-- 1:	// 截取到图像
	 				|-- 2:	// 宽高变化 
	 				|--	3:	// 重置流
*/
