/*
 * Captures mono 16-bit microphone audio in 240-sample frames on a background thread. Each full
 * frame goes to SSUDPVoip.AecEncoder together with a value derived from AudioPlay's playback
 * loudness. The constructor opens the recorder and attaches the platform echo canceller, noise
 * suppressor and gain control when each is available. startVoip starts the capture thread,
 * pause(false) lets frames through, and destroy makes the thread stop and release the recorder.
 */
package www.glinkwin.com.glink.AudioRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.util.Log;

import com.tutk.webrtc.AEC;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWAudioRecord {


	private boolean isEchoEnable = false;


	public SYWAudioRecord(int sampleRate) {
		mSampleRate = sampleRate;
		isRecording = false;
		open(mSampleRate);
	}


	public AudioRecord getRecorder()
	{
		return mAudioRecord;
	}

	/**
	 * These are static, so opening another recorder releases the effects held for the previous one
	 * before creating new ones.
	 */
	private static NoiseSuppressor noiseSuppressor;
	private static AutomaticGainControl automaticGainControl;
	private static AcousticEchoCanceler canceler;
	public static AEC mAec;
	private AudioRecord mAudioRecord;
	private int mSampleRate;
	private int mMinBufferSize;
	private boolean isRecording;
	private boolean isExit;
	private AudioPlay mPlay;

	/**
	 * getMinBufferSize serves only as a check that the rate and format are supported. The size is
	 * then fixed at 960, which gives a recorder buffer of 960*4 = 3840 bytes.
	 */
	private boolean open(int sample) {
		mMinBufferSize = AudioRecord.getMinBufferSize(
				sample,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		if (mMinBufferSize < 0) {
			return false;
		}

		//每帧的单通道采样数。
		mMinBufferSize = 960;
		mAudioRecord = new AudioRecord(

				MediaRecorder.AudioSource.VOICE_COMMUNICATION,
				sample,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				mMinBufferSize*4);
		if (mAudioRecord == null)
			return false;

		//如果系统支持AcousticEchoCanceler ，则使用AcousticEchoCanceler做回音消除
		if (AcousticEchoCanceler.isAvailable()) {
			if (canceler != null)
				canceler.release();
			canceler = AcousticEchoCanceler
					.create(mAudioRecord.getAudioSessionId());
			if (canceler != null) {
				canceler.setEnabled(true);
			}
		}
		//NoiseSuppressor
		if (NoiseSuppressor.isAvailable()) {
			if (noiseSuppressor != null)
				noiseSuppressor.release();
			noiseSuppressor =NoiseSuppressor
					.create(mAudioRecord.getAudioSessionId());
			if (noiseSuppressor != null) {
				noiseSuppressor.setEnabled(true);
			}
		}

		if (AutomaticGainControl.isAvailable()) {
			if (automaticGainControl != null)
				automaticGainControl.release();
			automaticGainControl = AutomaticGainControl
					.create(mAudioRecord.getAudioSessionId());
			if (automaticGainControl != null) {
				automaticGainControl.setEnabled(true);
			}
		}

		return true;
	}

	/**
	 * Returns its argument. Capture keeps running while paused, but the frames are read and
	 * discarded.
	 */
	public boolean pause(boolean pause) {
		isRecording = !pause;
		return pause;
	}


	public boolean destroy() {
		isExit = true;
		return true;
	}
	/**
	 * Counts the frames left during which the loudness value is passed to AecEncoder negated. It
	 * is reloaded to 15 whenever AecEncoder returns 1.
	 */
	private int volticks=0;
	private int volup = volticks;
	/**
	 * Capture starts with isRecording false, so nothing reaches AecEncoder until pause(false) is
	 * called.
	 */
	public void startVoip(final SSUDPVoip pUdpVoip) {
		isExit = false;
		isRecording = false;
		Thread recordThread = new Thread() {
			@Override
			public void run() {

			synchronized (this) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			final int framesize = 240;
			int readsize = framesize;
			int offset = 0;
			short[] inbuff = new short[framesize]; // 16bit
			int len;
			try {
				mAudioRecord.startRecording();
			} catch (IllegalStateException e) {
				isExit = true;
				Log.i("IllegalStateException","ddd");
				return;
			}
			try {
				while (true) {
					if (isExit) break;

					if (isRecording == false) { //如果录音部暂停中，需要读空录音的buff。保证继续录音的正常。
						mAudioRecord.read(inbuff, 0, framesize);
					} else {
						// A read may return fewer samples than asked for. offset adds them up
						// until inbuff holds 240, and readsize asks only for the remainder.
						offset += mAudioRecord.read(inbuff, offset, readsize);
						readsize = framesize - offset;

						if (readsize == 0) {
							//一帧录音完成，下一帧从头开始读
							len = offset;
							offset = 0;
							readsize = framesize;

							if (pUdpVoip == null) continue;

							int aecResult;
							if(volticks >0){
								volticks--;
								// With audioPlayVol at 30000, this passes -110000 while the
								// countdown runs and 110000 otherwise.
								aecResult = pUdpVoip.AecEncoder(inbuff, len,  -(AudioPlay.audioPlayVol+80000));

								//如果返回1，将计数设为15，代表接下来15帧需要强制消除。
								if(aecResult ==1)volticks =15;
							}else {

								aecResult = pUdpVoip.AecEncoder(inbuff, len,  AudioPlay.audioPlayVol+80000);
								if(aecResult ==1)volticks =15;

							}

							// A result of -1 ends capture, and the recorder is stopped and
							// released.
							if (aecResult == -1)
								break;
						}
					}
				}
				close();
			} catch (Exception e) {
				// Any exception is swallowed; the recorder is still stopped and released.
				close();
			}
			}
		}
	};
		recordThread.start();

	}

	private void close() {
		if (mAudioRecord != null) {
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}
}
