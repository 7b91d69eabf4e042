package www.glinkwin.com.glink.AAC;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;

/**
 * Plays the robot's AAC audio. The UDP receive thread queues one AAC unit (an ADTS frame) at a
 * time; while playing, a thread of its own decodes the units with the platform's AAC decoder and
 * writes the PCM to the AudioPlay.
 */
public class AudioDecoder {

	private static final String TAG = "AudioDecoder";
	private static final String MIME = "audio/mp4a-latm";
	private static final long TIMEOUT_US = 10000;

	/** Above this many queued units the receiver drops the oldest ones. */
	public static final int MAX = 25;
	/** Below this many queued units the receiver sets needBuffer. */
	public static final int MIN = 3;

	/** While set, decoding waits until MIN units are queued, then clears it. */
	public volatile boolean needBuffer = true;
	/** True until startPlay() and again after stop(). */
	public volatile boolean isStop = true;

	private final AudioPlay mAudioPlay;
	private final Queue<byte[]> mPrivateQueue = new ConcurrentLinkedQueue<byte[]>();
	private Thread mThread;

	/** The context is not needed for decoding. */
	public AudioDecoder(Context context, AudioPlay audioPlay) {
		mAudioPlay = audioPlay;
	}

	public Queue<byte[]> getmPrivateQueue() {
		return mPrivateQueue;
	}

	public synchronized void startPlay() {
		if (!isStop) return;
		isStop = false;
		needBuffer = true;
		mAudioPlay.play();
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				decodeLoop();
			}
		}, TAG);
		mThread.start();
	}

	/** Ends decoding, pauses the player and drops what is queued. */
	public synchronized void stop() {
		isStop = true;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThread = null;
		}
		mAudioPlay.pause();
		mPrivateQueue.clear();
	}

	public void release() {
		stop();
	}

	private void decodeLoop() {
		MediaCodec codec;
		try {
			codec = MediaCodec.createDecoderByType(MIME);
		} catch (IOException e) {
			Log.e(TAG, "no AAC decoder", e);
			return;
		}
		// The ADTS header of each unit tells the decoder the real rate and channel count.
		MediaFormat format = MediaFormat.createAudioFormat(MIME, 16000, 1);
		format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
		codec.configure(format, null, null, 0);
		codec.start();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		try {
			while (!isStop) {
				if (needBuffer) {
					if (mPrivateQueue.size() < MIN) {
						delayms(10);
						continue;
					}
					needBuffer = false;
				}
				byte[] unit = mPrivateQueue.poll();
				if (unit == null) {
					delayms(10);
					continue;
				}
				int in = codec.dequeueInputBuffer(TIMEOUT_US);
				if (in >= 0) {
					ByteBuffer input = codec.getInputBuffer(in);
					input.clear();
					input.put(unit);
					codec.queueInputBuffer(in, 0, unit.length, 0, 0);
				}
				int out;
				while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
					if (info.size > 0) {
						ByteBuffer output = codec.getOutputBuffer(out);
						output.position(info.offset);
						output.limit(info.offset + info.size);
						short[] pcm = new short[info.size / 2];
						output.order(ByteOrder.nativeOrder()).asShortBuffer().get(pcm);
						mAudioPlay.sendAudio(pcm, pcm.length * 2);
					}
					codec.releaseOutputBuffer(out, false);
				}
			}
		} finally {
			codec.stop();
			codec.release();
		}
	}

	private void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
