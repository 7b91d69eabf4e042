package standin.robot;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the robot's microphone and loudspeaker: what it hears goes to the app, the app's
 * voice comes to it.
 *
 * What the robot hears is of its own making, sample by sample as time goes: a chime, two notes
 * (C5 then E5, 0.4 s each) and 1.2 s of quiet, over and over, with a peak of {@link #loudness()}
 * (10000 at first; 0 is a quiet room). It hears at 16000 Hz, at 8000 Hz when its soft version is
 * below 30312 (the app plays those robots at that rate).
 *
 * Frames (stream, [type][24-bit LE length][payload]) and datagrams (byte 0 the channel, bytes 1-12
 * a header, data from byte 13):
 *   0x19 [codec LE32]  listen: every 20 ms what it heard goes to this link as a datagram on channel
 *                      0, coded in the voice codec of the library stand-in (G.711 mu-law, one byte a
 *                      sample, whatever codec is asked: stubs/ssudp/voip.c); answered with 0x1A
 *   0x1B               stops listening; 0x1C
 *   0xC6 [codec LE32]  VOX listening: the sound goes as AAC on channel 1 (AacEncoder, 32 kbit/s), but
 *                      only while what it hears is loud enough for its VOX level (Robot.vox(): level
 *                      0 passes peaks from 16000, each level up half of that, level 4 from 1000) and
 *                      for a second after. Each ADTS frame (1024 samples) goes in two datagrams,
 *                      [index LE32][0][first half] and [index + 1 LE32][1][second half], the index
 *                      counting this link's datagrams. Another 0xC6 starts it again (re-arms).
 *   0xC7               stops VOX listening
 *   0x13 [0 LE32][token LE32]  the app's voice follows: its datagrams on channel 0 (mu-law, 8000 Hz)
 *                      are decoded and kept ({@link #heard()}); before a token they are dropped
 */
public final class Voice {
	static final int TOKEN = 0x13, LISTEN = 0x19, LISTEN_ACK = 0x1A, LISTEN_STOP = 0x1B, LISTEN_STOP_ACK = 0x1C,
			VOX = 0xC6, VOX_STOP = 0xC7;
	/** Samples of the app's voice kept: the last minute. */
	static final int KEPT = 60 * 8000;
	private static final String LISTENING = "voice.listen", VOXING = "voice.vox", TALK = "voice.token",
			DROPPED = "voice.dropped", TALKING = "voice.talking";
	private static final int HEADER = 13;
	private static final Map<Robot, Voice> VOICES = new WeakHashMap<>();

	private final Robot robot;
	private int loudness = 10000;
	private short[] heard = new short[8000];
	private int heardLength;
	private int frames;

	private Voice(Robot robot) {
		this.robot = robot;
	}

	static void install(final Robot r) {
		final Voice v = new Voice(r);
		synchronized (VOICES) {
			VOICES.put(r, v);
		}
		r.quiet(LISTEN_ACK);
		r.quiet(LISTEN_STOP_ACK);
		r.onFrame(LISTEN, (link, type, payload) -> {
			r.log("listen on (codec " + codec(payload) + ", " + v.rate() + " Hz)");
			v.start(link, LISTENING, false);
			link.sendFrame(LISTEN_ACK, new byte[4]);
		});
		r.onFrame(LISTEN_STOP, (link, type, payload) -> {
			if (link.attrs.remove(LISTENING) != null)
				r.log("listen off");
			link.sendFrame(LISTEN_STOP_ACK, new byte[4]);
		});
		r.onFrame(VOX, (link, type, payload) -> {
			r.log("vox on (level " + r.vox() + ")");
			v.start(link, VOXING, true);
		});
		r.onFrame(VOX_STOP, (link, type, payload) -> {
			if (link.attrs.remove(VOXING) != null)
				r.log("vox off");
		});
		r.onFrame(TOKEN, (link, type, payload) -> {
			int token = payload.length >= 8 ? le32(payload, 4) : 0;
			link.attrs.put(TALK, token);
			link.attrs.remove(TALKING);
			r.log("talk token " + token);
		});
		r.onDatagram(0, (link, packet) -> v.voiceFromThePhone(link, packet));
	}

	/** The voice of a robot of the stand-in. */
	public static Voice of(Robot r) {
		synchronized (VOICES) {
			return VOICES.get(r);
		}
	}

	/** Peak of the chime the robot hears (0 for a quiet room). */
	public synchronized int loudness() {
		return loudness;
	}

	public synchronized void setLoudness(int loudness) {
		this.loudness = Math.max(0, Math.min(32767, loudness));
	}

	/** The app's voice as the robot received it (8000 Hz), the last {@link #KEPT} samples. */
	public synchronized short[] heard() {
		return Arrays.copyOfRange(heard, Math.max(0, heardLength - KEPT), heardLength);
	}

	/** Voice frames received from the app. */
	public synchronized int framesHeard() {
		return frames;
	}

	/** The rate the robot hears at. */
	public int rate() {
		return robot.softVersion() >= 30312 ? 16000 : 8000;
	}

	/** The peak a sound needs for VOX level 0..4. */
	static int threshold(int level) {
		return 16000 >> Math.max(0, Math.min(4, level));
	}

	/** What the robot hears from sample n on (at rate), into out. */
	void hear(long n, int rate, short[] out) {
		int peak = loudness();
		for (int i = 0; i < out.length; i++) {
			double t = (double) (n + i) / rate % 2.0;
			double f = t < 0.4 ? 523.25 : t < 0.8 ? 659.25 : 0;
			double edge = Math.min(t % 0.4, 0.4 - t % 0.4);   // 10 ms fades at each note's ends
			out[i] = f == 0 ? 0 : (short) (peak * Math.min(1, edge / 0.01) * Math.sin(2 * Math.PI * f * (n + i) / rate));
		}
	}

	// ------------------------------------------------------------------ the robot's sound to the app

	private void start(final Link link, final String key, final boolean vox) {
		Object running = link.attrs.get(key);
		if (!vox && running instanceof Thread && ((Thread) running).isAlive())
			return;
		Thread t = new Thread(() -> {
			try {
				if (vox)
					vox(link, key);
				else
					listen(link, key);
			} catch (IOException | InterruptedException e) {
				if (link.isOpen())
					robot.log((vox ? "vox" : "listen") + " failed: " + e);
			}
		}, "robot " + robot.cid() + " " + key);
		t.setDaemon(true);
		link.attrs.put(key, t);
		t.start();
	}

	private static boolean running(Link link, String key) {
		return link.isOpen() && link.attrs.get(key) == Thread.currentThread();
	}

	/** Sleeps until sample n of a sound that began at start (ms) is due. */
	private static void until(long start, long n, int rate) throws InterruptedException {
		long wait = start + n * 1000 / rate - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
	}

	private void listen(Link link, String key) throws IOException, InterruptedException {
		int rate = rate();
		short[] pcm = new short[rate / 50];
		long start = System.currentTimeMillis();
		for (long n = 0; running(link, key); n += pcm.length) {
			hear(n, rate, pcm);
			link.sendDatagram(0, ulaw(pcm));
			until(start, n + pcm.length, rate);
		}
	}

	private void vox(Link link, String key) throws IOException, InterruptedException {
		int rate = rate();
		short[] pcm = new short[AacEncoder.FRAME];
		long start = System.currentTimeMillis(), loudUntil = -1;
		int index = 0;
		boolean sending = false;
		try (AacEncoder aac = new AacEncoder(rate, 1, 32000)) {
			for (long n = 0; running(link, key); n += pcm.length) {
				hear(n, rate, pcm);
				byte[] frame = aac.encode(pcm);
				int peak = 0;
				for (short s : pcm)
					peak = Math.max(peak, Math.abs(s));
				if (peak >= threshold(robot.vox()))
					loudUntil = n + pcm.length + rate;   // and a second after
				if (n < loudUntil) {
					if (!sending)
						robot.log("vox: a sound, sending");
					int half = frame.length / 2;
					link.sendDatagram(1, aacHalf(index++, 0, frame, 0, half));
					link.sendDatagram(1, aacHalf(index++, 1, frame, half, frame.length));
				}
				sending = n < loudUntil;
				until(start, n + pcm.length, rate);
			}
		}
	}

	private static byte[] aacHalf(int index, int half, byte[] frame, int from, int to) {
		byte[] d = new byte[5 + to - from];
		for (int i = 0; i < 4; i++)
			d[i] = (byte) (index >> (8 * i));
		d[4] = (byte) half;
		System.arraycopy(frame, from, d, 5, to - from);
		return d;
	}

	// ------------------------------------------------------------------ the app's voice to the robot

	private void voiceFromThePhone(Link link, byte[] packet) {
		if (!link.attrs.containsKey(TALK)) {
			if (link.attrs.putIfAbsent(DROPPED, Boolean.TRUE) == null)
				robot.log("voice before a talk token: dropped");
			return;
		}
		if (packet.length <= HEADER)
			return;
		short[] pcm = new short[packet.length - HEADER];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = ulaw(packet[HEADER + i]);
		int n;
		synchronized (this) {
			if (heardLength + pcm.length > heard.length) {
				if (heardLength + pcm.length > 2 * KEPT) {   // drop the oldest
					int keep = KEPT - pcm.length;
					System.arraycopy(heard, heardLength - keep, heard, 0, keep);
					heardLength = keep;
				} else
					heard = Arrays.copyOf(heard, Math.max(2 * heard.length, heardLength + pcm.length));
			}
			System.arraycopy(pcm, 0, heard, heardLength, pcm.length);
			heardLength += pcm.length;
			n = ++frames;
		}
		if (link.attrs.put(TALKING, Boolean.TRUE) == null)
			robot.log("voice from the phone");
		else if (n % 100 == 0)
			robot.log("voice from the phone: " + n + " frames so far");
	}

	// ------------------------------------------------------------------ G.711 mu-law

	static byte[] ulaw(short[] pcm) {
		byte[] b = new byte[pcm.length];
		for (int i = 0; i < pcm.length; i++) {
			int s = pcm[i], sign = s < 0 ? 0x80 : 0, exponent = 7;
			s = Math.min(32635, Math.abs(s)) + 0x84;
			for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1)
				exponent--;
			b[i] = (byte) ~(sign | exponent << 4 | (s >> (exponent + 3)) & 0x0f);
		}
		return b;
	}

	static short ulaw(byte coded) {
		int u = ~coded & 0xff;
		int s = ((((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
		return (short) ((u & 0x80) != 0 ? -s : s);
	}

	private static int codec(byte[] payload) {
		return payload.length >= 4 ? le32(payload, 0) : -1;
	}

	private static int le32(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}
}
