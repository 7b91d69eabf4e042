package standin.robot;

import java.io.IOException;

/**
 * Stand-in for the robot's AAC encoder (its firmware can't be had): Debian's libvo-aacenc through
 * the small JNI library librobotaac (stubs/robot/native/aacenc.c). Takes 1024 samples a channel at
 * a time and gives one ADTS frame for each.
 */
final class AacEncoder implements AutoCloseable {
	static final int FRAME = 1024;

	static {
		System.loadLibrary("robotaac");
	}

	private final int channels;
	private long handle;

	AacEncoder(int rate, int channels, int bitRate) throws IOException {
		this.channels = channels;
		handle = open(rate, channels, bitRate);
		if (handle == 0)
			throw new IOException("no AAC encoder for " + rate + " Hz, " + channels + " channels, " + bitRate + " bit/s");
	}

	/** One ADTS frame of FRAME samples a channel (interleaved). */
	synchronized byte[] encode(short[] pcm) throws IOException {
		if (handle == 0 || pcm.length != FRAME * channels)
			throw new IOException("encoder closed, or not " + FRAME + " samples a channel");
		byte[] frame = encode(handle, pcm);
		if (frame == null)
			throw new IOException("the AAC encoder failed");
		return frame;
	}

	@Override
	public synchronized void close() {
		if (handle != 0)
			close(handle);
		handle = 0;
	}

	private static native long open(int rate, int channels, int bitRate);

	private static native byte[] encode(long handle, short[] pcm);

	private static native void close(long handle);
}
