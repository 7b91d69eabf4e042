package standin.robot;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the robot's end of one link from the app (a P2P session of the maker's library):
 * splits the app's stream into frames [type][24-bit LE length][payload] and hands them to its
 * {@link Robot}; sends the robot's frames and datagrams back. Handlers keep per-link state in
 * {@link #attrs} and stop their own work through {@link #onClose}.
 */
public final class Link {
	private final Robot robot;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private final String phoneIp;
	private volatile String uuid;
	private boolean open = true;
	private final List<Runnable> closeListeners = new CopyOnWriteArrayList<>();
	/** State that command handlers keep for this link (e.g. a running transfer). */
	public final Map<String, Object> attrs = new ConcurrentHashMap<>();

	Link(Robot robot, Socket socket, DataInputStream in, String uuid, String phoneIp) throws IOException {
		this.robot = robot;
		this.socket = socket;
		this.in = in;
		this.out = socket.getOutputStream();
		this.uuid = uuid;
		this.phoneIp = phoneIp;
	}

	public Robot robot() {
		return robot;
	}

	/** The app's connect uuid: from its hello, then from its 0x01 frame. */
	public String uuid() {
		return uuid;
	}

	void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/** The phone's address as its library gave it (ClientConfig.self_addr_ip). */
	public String phoneIp() {
		return phoneIp;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	/** Runs r when the link closes (at once if it is closed already). */
	public void onClose(Runnable r) {
		synchronized (this) {
			if (open) {
				closeListeners.add(r);
				return;
			}
		}
		r.run();
	}

	/** Sends one stream frame [type][24-bit LE length][payload] to the app. */
	public void sendFrame(int type, byte[] payload) throws IOException {
		int len = payload == null ? 0 : payload.length;
		if (len > 0xffffff)
			throw new IOException("frame too long: " + len);
		byte[] f = new byte[9 + len];
		f[0] = RobotStandIn.K_STREAM;
		putLe32(f, 1, 4 + len);
		f[5] = (byte) type;
		f[6] = (byte) len;
		f[7] = (byte) (len >> 8);
		f[8] = (byte) (len >> 16);
		if (len > 0)
			System.arraycopy(payload, 0, f, 9, len);
		write(f);
		robot.noteFrame("sent", type, payload);
	}

	/** Sends a text reply (stream type 0xAA). */
	public void sendText(String text) throws IOException {
		sendFrame(0xAA, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends UTF-8 text (e.g. JSON) as a frame of the given type. */
	public void sendText(int type, String text) throws IOException {
		sendFrame(type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends one datagram of the UDP side channel: byte 0 = channel, bytes 1-12 zero, payload from 13. */
	public void sendDatagram(int channel, byte[] payload) throws IOException {
		byte[] f = new byte[5 + 13 + payload.length];
		f[0] = RobotStandIn.K_DGRAM;
		putLe32(f, 1, 13 + payload.length);
		f[5] = (byte) channel;
		System.arraycopy(payload, 0, f, 18, payload.length);
		write(f);
	}

	private void write(byte[] f) throws IOException {
		if (!isOpen())
			throw new IOException("link closed");
		synchronized (out) {
			out.write(f);
			out.flush();
		}
	}

	public void close() {
		synchronized (this) {
			if (!open)
				return;
			open = false;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		robot.detach(this);
		for (Runnable r : closeListeners) {
			try {
				r.run();
			} catch (RuntimeException e) {
				robot.log("close listener failed: " + e);
			}
		}
	}

	/** Reads link frames until the link closes, handing each whole stream frame to the robot. */
	void run() {
		byte[] buf = new byte[64 * 1024];
		int have = 0;
		try {
			while (true) {
				int kind = in.readUnsignedByte();
				byte[] data = new byte[RobotStandIn.readLength(in)];
				in.readFully(data);
				if (kind == RobotStandIn.K_DGRAM) {
					robot.dispatchDatagram(this, data);
					continue;
				}
				if (kind != RobotStandIn.K_STREAM)
					continue;
				if (have + data.length > buf.length)
					buf = Arrays.copyOf(buf, Math.max(buf.length * 2, have + data.length));
				System.arraycopy(data, 0, buf, have, data.length);
				have += data.length;
				int pos = 0;
				while (have - pos >= 4) {
					int type = buf[pos] & 0xff;
					int len = (buf[pos + 1] & 0xff) | (buf[pos + 2] & 0xff) << 8 | (buf[pos + 3] & 0xff) << 16;
					if (have - pos - 4 < len)
						break;
					byte[] payload = Arrays.copyOfRange(buf, pos + 4, pos + 4 + len);
					pos += 4 + len;
					robot.dispatchFrame(this, type, payload);
				}
				System.arraycopy(buf, pos, buf, 0, have - pos);
				have -= pos;
			}
		} catch (IOException e) {
			// the app disconnected, or the link was closed here
		} finally {
			close();
		}
	}

	private static void putLe32(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}
}
