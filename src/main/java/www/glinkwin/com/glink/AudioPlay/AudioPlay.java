/*
 * Plays mono 16-bit PCM through an AudioTrack and keeps a running loudness level of what is
 * played. open builds the track and leaves it paused: it uses the voice-call stream tied to the
 * recorder's audio session when the platform has an echo canceller, and the music stream
 * otherwise. play starts output, sendAudio queues samples, and pause or close stop it. The static
 * audioPlayVol is shared with the recorder, which reads it for every captured frame.
 */
package www.glinkwin.com.glink.AudioPlay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.tutk.webrtc.AEC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;

public class AudioPlay {

	private boolean isEchoEnable = false;
	private AEC mAec;
	/**
	 * Loudness of recent playback. play resets it to 30000, pause resets it to 1, and
	 * sendAudio(short[]) raises or lowers it.
	 */
	public static int audioPlayVol = 30000;

	/**
	 * The recorder must already be opened, because open may read its audio session id.
	 */
	public AudioPlay(SYWAudioRecord record) {
		this.audioRecord = record;

		if (AcousticEchoCanceler.isAvailable()) {
			//系统支持时使用系统的回音消除
			isEchoEnable = true;
		} else {
			isEchoEnable = false;
		}
	}

	private NoiseSuppressor noiseSuppressor;
	private SYWAudioRecord audioRecord;
	private AudioTrack mAudioTrack;
	private int mOutBufferSize;

	/**
	 * Any earlier track is released first, so calling open again rebuilds the track for a new
	 * sample rate. The track starts paused until play is called.
	 */
	public boolean open(int sample) {
		if (mAudioTrack != null)
			close();

		mOutBufferSize = AudioTrack.getMinBufferSize(sample,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		if (isEchoEnable)
			mAudioTrack = new AudioTrack(
					AudioManager.STREAM_VOICE_CALL,
					sample, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, mOutBufferSize,
					AudioTrack.MODE_STREAM,audioRecord.getRecorder().getAudioSessionId());
		else
			mAudioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					sample, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, mOutBufferSize,
					AudioTrack.MODE_STREAM);

		if (mAudioTrack == null)
			return false;

		mAudioTrack.pause();

		return true;
	}

	public void sendAudio(byte[] data, int size) {
		if (mAudioTrack != null) {
			mAudioTrack.write(data, 0, size);
		}
	}

	private void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sum of the absolute sample values over the first size samples.
	 */
	int pcmLoudness(short[] pcm, int size) {
		int sSum = 0;
		for (int i = 0; i < size; i++) {
			sSum += Math.abs(pcm[i]);
		}
		return sSum;
	}

	/**
	 * size is taken as a byte count, so size/2 samples are measured and written. Example: with
	 * audioPlayVol at 30000, a frame summing to 10000 gives 30000 - 20000/5 = 26000, while a frame
	 * summing to 40000 sets it straight to 40000.
	 */
	public void sendAudio(short[] data, int size) {

		if (mAudioTrack != null) {
			// 跟踪播放音量：变大时立即跟上，变小时逐步回落
			int powerpcm = pcmLoudness(data,size/2);
			if(audioPlayVol <powerpcm )
			{
				audioPlayVol = powerpcm;
			}else{
				if(audioPlayVol >(powerpcm+1000) )
				{
					audioPlayVol = (audioPlayVol)- (audioPlayVol-powerpcm)/5;
				}
			}
			mAudioTrack.write(data, 0, size/2);
		}
	}

	/**
	 * Flushing drops the queued samples, so resumed playback starts with fresh data.
	 */
	public void pause() {
		if (mAudioTrack != null &&mAudioTrack.getState()==AudioTrack.STATE_INITIALIZED) {
			System.out.println("mAudioTrack stop flush");
			mAudioTrack.pause();
			mAudioTrack.flush();
			audioPlayVol = 1;
		}
	}

	public void play() {
		if (mAudioTrack != null&& mAudioTrack.getState()!=AudioTrack.STATE_UNINITIALIZED) {
			mAudioTrack.play();
			audioPlayVol = 30000;
		}
	}

	public void close() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	public void destroy() {
		close();
	}


	public void setAec(AEC pAec) {
	}

	/**
	 * Plays a raw PCM file in 512-byte chunks and then releases the track. A path that is not a
	 * file still opens and closes the track, and read errors end playback silently.
	 */
	public void playPcmFile(String path, int sample) {
		byte[] data = new byte[512];
		if (!open(sample))
			return;
		int result = 0;
		File file = new File(path);
		play();
		if (file.isFile()) {
			try (FileInputStream fis = new FileInputStream(file)) {

				while ((result = fis.read(data)) > 0) {
					sendAudio(data, result);
				}

			} catch (IOException e) {
			}
		}
		destroy();
	}

}
