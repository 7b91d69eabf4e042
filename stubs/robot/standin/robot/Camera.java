package standin.robot;

import org.jcodec.common.Codec;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the robot's camera and head: live video to the app, the video resolution, recordings
 * on the robot's storage, the head motor, and the mute notice.
 *
 * The camera's picture is of its own making: a sky-to-ground gradient that shifts with the head's
 * pan and tilt, a ball that bounces across it and a bar that sweeps down, at the current resolution
 * (1280x720 at first). Each picture is a JPEG (the JDK's ImageIO); the app's decoder stand-in
 * (stubs/ssudp/ffmpeg.c) decodes it.
 *
 * Frames (stream, [type][24-bit LE length][payload]):
 *   0x15 start video   streams FPS pictures a second on this link: 0x0E (key frame) first, after a
 *                      size change and every KEY_EVERY frames, 0x0F otherwise; answered with 0x16
 *   0x17 stop video    stops this link's stream; 0x18
 *   0xAD resolution?   0xAE [width LE32][height LE32]
 *   0xAB [w][h]        sets the resolution (1280x720, 1920x1080 or 640x360); 0xAC [0 ok | 1 not supported]
 *   0xC2 JSON          0xC3 {"status":1 recording | 0}
 *   0xB5 / 0xB7        starts / stops a recording; 0xB6 / 0xB8 [0 ok | 1 not done]. A recording is an
 *                      .mp4 (JPEG samples, FPS a second) named yyyyMMddHHmmss.mp4 in the robot's
 *                      recordings folder (Robot.recordingsDir); it ends by itself after the
 *                      recording length, and then 0xC3 {"status":0} goes to every link
 *   0xB9 JSON          0xB0 {"duration": recording length in seconds}
 *   0xC0 {"duration":N} sets the recording length; 0xC1 {"result":1 | 0}
 *   0x1D [value LE32][axis]  turns the head: value in thousandths of a sweep, axis 0 pan, 1 tilt
 *                      (also [x LE32][y LE32]); logged as "motor pan 250"
 * The mute notice 0xC4 {"status":1|0} goes out through {@link #sendMuteNotice}.
 */
public final class Camera {
	static final int KEY = 0x0E, FRAME = 0x0F, VIDEO_START = 0x15, VIDEO_START_ACK = 0x16, VIDEO_STOP = 0x17,
			VIDEO_STOP_ACK = 0x18, MOTOR = 0x1D, SET_RES = 0xAB, SET_RES_ACK = 0xAC, GET_RES = 0xAD, GET_RES_ACK = 0xAE,
			REC_LEN_ACK = 0xB0, REC_START = 0xB5, REC_START_ACK = 0xB6, REC_STOP = 0xB7, REC_STOP_ACK = 0xB8,
			REC_LEN_GET = 0xB9, REC_LEN_SET = 0xC0, REC_LEN_SET_ACK = 0xC1, REC_STATUS_GET = 0xC2, REC_STATUS = 0xC3,
			MUTE = 0xC4;
	public static final int FPS = 5;
	static final int KEY_EVERY = 10;
	private static final int[][] RESOLUTIONS = {{1280, 720}, {1920, 1080}, {640, 360}};
	private static final String STREAM = "camera.stream";
	private static final Map<Robot, Camera> CAMERAS = new WeakHashMap<>();

	private final Robot robot;
	private int width = 1280, height = 720;
	private int pan, tilt;                 // head position, -1000..1000
	private long shot;                     // pictures taken, the picture's clock
	private Recording recording;
	private File lastRecording;

	private Camera(Robot robot) {
		this.robot = robot;
	}

	static void install(final Robot r) {
		final Camera c = new Camera(r);
		synchronized (CAMERAS) {
			CAMERAS.put(r, c);
		}
		r.quiet(KEY);
		r.quiet(FRAME);
		r.onFrame(VIDEO_START, (link, type, payload) -> {
			c.stream(link);
			link.sendFrame(VIDEO_START_ACK, le32(0));
		});
		r.onFrame(VIDEO_STOP, (link, type, payload) -> {
			if (link.attrs.remove(STREAM) != null)
				r.log("video stopped");
			link.sendFrame(VIDEO_STOP_ACK, le32(0));
		});
		r.onFrame(GET_RES, (link, type, payload) -> {
			int[] size = c.size();
			link.sendFrame(GET_RES_ACK, concat(le32(size[0]), le32(size[1])));
		});
		r.onFrame(SET_RES, (link, type, payload) -> {
			boolean ok = payload.length >= 8 && c.setSize(le32(payload, 0), le32(payload, 4));
			link.sendFrame(SET_RES_ACK, le32(ok ? 0 : 1));
		});
		r.onFrame(REC_STATUS_GET, (link, type, payload) -> link.sendText(REC_STATUS, c.status()));
		r.onFrame(REC_START, (link, type, payload) -> link.sendFrame(REC_START_ACK, le32(c.startRecording() ? 0 : 1)));
		r.onFrame(REC_STOP, (link, type, payload) -> link.sendFrame(REC_STOP_ACK, le32(c.stopRecording() ? 0 : 1)));
		r.onFrame(REC_LEN_GET, (link, type, payload) ->
				link.sendText(REC_LEN_ACK, json("vdrd_time_get_response", "duration", r.recordSeconds())));
		r.onFrame(REC_LEN_SET, (link, type, payload) -> {
			int seconds = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optInt("duration", -1);
			if (seconds > 0) {
				r.setRecordSeconds(seconds);
				r.log("recording length " + seconds + " s");
			}
			link.sendText(REC_LEN_SET_ACK, json("vdrd_time_set_response", "result", seconds > 0 ? 1 : 0));
		});
		r.onFrame(MOTOR, (link, type, payload) -> {
			if (payload.length == 5)
				c.turn(payload[4] == 0 ? "pan" : "tilt", le32(payload, 0));
			else if (payload.length == 8) {
				c.turn("pan", le32(payload, 0));
				c.turn("tilt", le32(payload, 4));
			} else
				r.log("motor: bad command of " + payload.length + " bytes");
		});
	}

	/** The camera of a robot of the stand-in. */
	public static Camera of(Robot r) {
		synchronized (CAMERAS) {
			return CAMERAS.get(r);
		}
	}

	/** {width, height} of the pictures the camera takes now. */
	public synchronized int[] size() {
		return new int[] {width, height};
	}

	/** Sets the camera's resolution (one it supports); false for any other size. */
	public synchronized boolean setSize(int w, int h) {
		for (int[] s : RESOLUTIONS) {
			if (s[0] == w && s[1] == h) {
				width = w;
				height = h;
				robot.log("resolution " + w + "x" + h);
				return true;
			}
		}
		robot.log("resolution " + w + "x" + h + " not supported");
		return false;
	}

	/** The head's position, {pan, tilt}, each -1000..1000. */
	public synchronized int[] head() {
		return new int[] {pan, tilt};
	}

	private void turn(String axis, int value) {
		synchronized (this) {
			if (axis.equals("pan"))
				pan = Math.max(-1000, Math.min(1000, pan + value));
			else
				tilt = Math.max(-1000, Math.min(1000, tilt + value));
		}
		robot.setLastMotion(axis + " " + value);
		robot.log("motor " + axis + " " + value);
	}

	/** Sets the robot's mute and tells every linked app (0xC4). */
	public void sendMuteNotice(boolean mute) {
		robot.setMute(mute);
		robot.pushFrame(MUTE, json("mute_notification", "status", mute ? 1 : 0).getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ the picture

	/** The next picture at the current size, as a JPEG; size gets {width, height}. */
	byte[] takePicture(int[] size) throws IOException {
		int w, h, p, t;
		long n;
		synchronized (this) {
			w = width;
			h = height;
			p = pan;
			t = tilt;
			n = shot++;
		}
		size[0] = w;
		size[1] = h;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int horizon = h / 2 + t * h / 2000;
		g.setPaint(new GradientPaint(0, 0, new Color(0x3A7BD5), 0, horizon, new Color(0xBFE3FF)));
		g.fillRect(0, 0, w, Math.max(0, horizon));
		g.setPaint(new GradientPaint(0, horizon, new Color(0x6DBE45), 0, h, new Color(0x2E5E1E)));
		g.fillRect(0, horizon, w, h - horizon);
		// posts on the ground: they slide when the head pans
		g.setColor(new Color(0x8B5A2B));
		int step = w / 6, shift = Math.floorMod(-p * w / 1000, step);
		for (int x = shift - step; x < w + step; x += step)
			g.fillRect(x, horizon - h / 10, w / 60 + 1, h / 5);
		// a ball bouncing across, a bar sweeping down
		int d = h / 5;
		long span = 2L * (w - d);
		long bx = (n * w / 40) % span;
		int ballX = (int) (bx < w - d ? bx : span - bx);
		int ballY = horizon - d - (int) (Math.abs(Math.sin(n * Math.PI / 10)) * h / 4);
		g.setColor(new Color(0xE53935));
		g.fillOval(ballX, ballY, d, d);
		g.setColor(new Color(255, 255, 255, 160));
		g.setStroke(new BasicStroke(Math.max(2, h / 90)));
		int barY = (int) ((n * h / 30) % h);
		g.drawLine(0, barY, w, barY);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream(w * h / 8);
		if (!ImageIO.write(img, "jpg", out))
			throw new IOException("no JPEG writer");
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ live video

	private void stream(final Link link) {
		Object running = link.attrs.get(STREAM);
		if (running instanceof Thread && ((Thread) running).isAlive())
			return;
		Thread t = new Thread(() -> {
			int[] size = new int[2];
			int sent = 0, w = 0, h = 0;
			try {
				while (link.isOpen() && link.attrs.get(STREAM) == Thread.currentThread()) {
					long at = System.currentTimeMillis();
					byte[] jpeg = takePicture(size);
					boolean key = sent % KEY_EVERY == 0 || size[0] != w || size[1] != h;
					if (key)
						sent = 0;
					w = size[0];
					h = size[1];
					link.sendFrame(key ? KEY : FRAME, jpeg);
					sent++;
					Thread.sleep(Math.max(1, 1000 / FPS - (System.currentTimeMillis() - at)));
				}
			} catch (IOException | InterruptedException e) {
				// the link closed
			}
		}, "robot " + robot.cid() + " video");
		t.setDaemon(true);
		link.attrs.put(STREAM, t);
		robot.log("video started " + size()[0] + "x" + size()[1]);
		t.start();
	}

	// ------------------------------------------------------------------ recordings

	/** Whether the robot is recording now. */
	public synchronized boolean recording() {
		return recording != null;
	}

	/** The last recording the robot made (or is making), null if none. */
	public synchronized File lastRecording() {
		return lastRecording;
	}

	private synchronized String status() {
		return json("vdrd_get_status_response", "status", recording != null ? 1 : 0);
	}

	synchronized boolean startRecording() throws IOException {
		if (recording != null)
			return false;
		File f = new File(robot.recordingsDir(), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".mp4");
		recording = new Recording(f, robot.recordSeconds());
		lastRecording = f;
		robot.log("recording " + f.getName() + " for " + robot.recordSeconds() + " s");
		recording.start();
		return true;
	}

	synchronized boolean stopRecording() {
		if (recording == null)
			return false;
		recording.stopAsked = true;
		return true;
	}

	private synchronized void ended(Recording r, String how) {
		if (recording == r)
			recording = null;
		robot.log("recorded " + r.file.getName() + " (" + r.frames + " frames, " + how + ")");
		if (how.equals("length reached"))
			robot.pushFrame(REC_STATUS, status().getBytes(StandardCharsets.UTF_8));
	}

	/** One recording: the camera's pictures, FPS a second, into an .mp4 of JPEG samples. */
	private final class Recording extends Thread {
		final File file;
		final long seconds;
		volatile boolean stopAsked;
		int frames;

		Recording(File file, int seconds) {
			super("robot " + robot.cid() + " recording");
			setDaemon(true);
			this.file = file;
			this.seconds = seconds;
		}

		@Override
		public void run() {
			String how = "stopped";
			SeekableByteChannel ch = null;
			try {
				ch = NIOUtils.writableChannel(file);
				MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(ch);
				CodecMP4MuxerTrack track = muxer.addTrack(new CodecMP4MuxerTrack(muxer.getNextTrackId(),
						MP4TrackType.VIDEO, Codec.JPEG));
				int[] size = new int[2];
				boolean entry = false;
				long start = System.currentTimeMillis();
				while (!stopAsked) {
					if (frames >= seconds * FPS) {
						how = "length reached";
						break;
					}
					byte[] jpeg = takePicture(size);
					if (!entry) {
						track.addSampleEntry(VideoSampleEntry.videoSampleEntry("jpeg", new Size(size[0], size[1]), "Robot"));
						entry = true;
					}
					track.addFrame(Packet.createPacket(ByteBuffer.wrap(jpeg), frames, FPS, 1, frames,
							Packet.FrameType.KEY, null));
					frames++;
					long next = start + frames * 1000L / FPS;
					Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
				}
				muxer.finish();
			} catch (IOException | InterruptedException | RuntimeException e) {
				how = "failed: " + e;
			} finally {
				NIOUtils.closeQuietly(ch);
				if (frames == 0)
					file.delete();
				ended(this, how);
			}
		}
	}

	// ------------------------------------------------------------------ bytes

	/** {"cmd":cmd,"cmd_id":123,key:value}, as the robot answers the app's JSON. */
	private static String json(String cmd, String key, int value) {
		return "{\"cmd\":\"" + cmd + "\",\"cmd_id\":123,\"" + key + "\":" + value + "}";
	}

	static byte[] le32(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	static int le32(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
